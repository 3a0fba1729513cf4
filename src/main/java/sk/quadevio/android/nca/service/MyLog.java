/*
 * Writes timestamped log lines to files in a log folder under the app directory, echoes them to
 * the Android log and publishes each line as a local broadcast. Output streams are opened lazily
 * by writeln and closed by close or createNewFile. A new file is started once the characters
 * written pass about 200 KB. The public writeln overloads are synchronized and share one
 * StringBuilder through createHtml, so lines are formatted and written one at a time. saveLogCat
 * separately dumps crash entries from logcat, with a device header, into a file of its own.
 */
package sk.quadevio.android.nca.service;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.messages.MyDateUtils;

public class MyLog {

    /**
     * Type codes for writeln. Only INPUT, OUTPUT and WARNING change the formatting; every other
     * code is written as plain text. DEBUG and NONE share the value 0.
     */
    public static final int DEBUG = 0;

    public static final int INPUT = 1;
    public static final int OUTPUT = 2;

    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static final int WARNING = 5;
    public static final int BUFFER = 6;
    public static final int NOTE = 7;

    public static final int NONE = 0;

    /**
     * Counted in characters of the formatted lines, not in bytes on disk.
     */
    private static final int MAX_FILE_SIZE = 200 * 1024;

    public static final String DATA_MESSAGE = "message";

    /**
     * FastDateFormat is thread-safe, so these static instances can be shared.
     */
    public static final FastDateFormat dateFormatTime = FastDateFormat.getInstance("HH:mm:ss:SSS");
    public static final FastDateFormat dateFormatFile = FastDateFormat.getInstance("dd_MM_yyyy-HH_mm_ss");
    private final File dir;
    private final String fileExt;
    /**
     * Template for the NewLogMessage broadcast; each line sends a copy of it.
     */
    private final Intent intent;
    private final StringBuilder sBuilder;
    private String fileName;
    private File file;
    /**
     * Characters written to the current file since it was created; reset on rotation.
     */
    private int fileSize;
    private FileOutputStream fos;
    private OutputStreamWriter osw;

    public MyLog(final String fileExt) {
        this.intent = new Intent("sk.quadevio.nca.messages.NewLogMessage");
        this.fileSize = 0;
        this.fileExt = fileExt;
        this.sBuilder = new StringBuilder();
        // adresar pre subory
        this.dir = new File(MyApp.PATH_APP_DIR + "log/");
        if (!this.dir.exists()) {
            this.dir.mkdirs();
        }
        // vytvorim novy subor
        createNewFile(fileExt);
        // ak je Extension = html
        if ("html".equals(fileExt)) {
            // An html file starts with a meta tag declaring UTF-8. Only the file opened here gets
            // it, since createNewFile writes no header.
            try {
                this.fos = new FileOutputStream(this.file, true);
                this.osw = new OutputStreamWriter(this.fos);
                // UTF-8
                this.osw.write("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>\n");
                this.osw.flush();
            } catch (FileNotFoundException e) {
                Log.e("NCA", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("NCA", e.getMessage());
                MyToast.makeText(MyApp.mContext, e.getMessage()).show();
                e.printStackTrace();
            }
        }
    }

    private String createHtml(final String msg, final int type, final String note) {
        // The shared builder is cleared on each call. Its callers are the synchronized writeln
        // methods, which keep two lines from mixing in it.
        this.sBuilder.setLength(0);
        this.sBuilder.append(dateFormatTime.format(new java.util.Date()) + " ");
        // Besides formatting, each branch echoes the raw message to the Android log, WARNING at
        // warn level. INPUT and OUTPUT get in/out prefixes, WARNING is bolded, and every line ends
        // in <br>.
        if (type == INPUT) {
            Log.i("NCA", msg);
            this.sBuilder.append("in: ").append(msg);
        } else if (type == OUTPUT) {
            Log.i("NCA", msg);
            this.sBuilder.append("out: ").append(msg);
        } else if (type == WARNING) {
            Log.w("NCA", msg);
            this.sBuilder.append("<b>").append(msg).append("</b>");
        } else {
            Log.i("NCA", msg);
            this.sBuilder.append(msg);
        }
        this.sBuilder.append("<br>");
        return this.sBuilder.toString();
    }

    /* logovanie Debug */
    public synchronized void writeln(final String msg, final boolean bSilent) {
        // Takes the plain-text path, so the line is not wrapped in HTML and createHtml does not
        // log it; the debug echo comes from the next line instead.
        writeln(msg, DEBUG, null, false);
        Log.d("NCA", msg);
    }

    public synchronized void writeln(final String msg, final int type, final String note) {
        this.writeln(msg, type, note, true);
    }

    public synchronized void writeln(final String msg, final int type) {
        // Both public forms that take a type use the HTML path.
        this.writeln(msg, type, null, true);
    }

    private synchronized void writeln(final String msg, final int type, final String note, final boolean html) {
        // A null message is dropped without writing or broadcasting.
        if (msg == null) {
            return;
        }

        String ln;
        if (html) {
            ln = createHtml(msg, type, note);
        } else {
            ln = dateFormatTime.format(new java.util.Date()) + " " + msg + "\n";
        }
        // Counted before the write, so the size grows even when writing fails.
        this.fileSize += ln.length(); // zvacsenie velkosti suboru
        try {
            // The streams are null after close or createNewFile, so they are reopened here in
            // append mode on the current file.
            if (this.fos == null) {
                this.fos = new FileOutputStream(this.file, true);
            }
            if (this.osw == null) {
                this.osw = new OutputStreamWriter(this.fos);
            }
            if (this.osw != null) {
                this.osw.write(ln + "\n");
                this.osw.flush();

                // Each line goes out in its own copy of the Intent: LocalBroadcastManager delivers
                // later, so a shared one would carry only the last line.
                Intent lineIntent = new Intent(this.intent);
                lineIntent.putExtra(DATA_MESSAGE, ln);
                // publikovanie spravy
                LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(lineIntent);
            }
        } catch (Exception e) {
        }
        // pri velkosti suboru vacsej ako MAX_FILE_SIZE vytvorim novy subor
        if (this.fileSize > MAX_FILE_SIZE) {
            // Checked after the write, so a file ends just past the limit. With 204790 characters
            // written, a 30-character line still goes into this file and only the next line goes
            // to a new one.
            createNewFile(this.fileExt);
            this.fileSize = 0;
        }
    }

    public void close() {
        try {
            // Fields are set to null so the next writeln reopens the streams; errors on closing
            // are ignored.
            if (this.fos != null) {
                this.fos.close();
                this.fos = null;
            }
            if (this.osw != null) {
                this.osw.close();
                this.osw = null;
            }
        } catch (Exception e) {
        }
    }

    public void saveLogCat() {
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        SimpleDateFormat d = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        try {
            // dump logCat
            Process logcat = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "AndroidRuntime:E *:S"});

            // The filter AndroidRuntime:E *:S keeps only error entries tagged AndroidRuntime and
            // silences every other tag. The -d option dumps the buffer and exits, so reading stops
            // at end of stream.
            bufferedReader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            String linebreak = System.getProperty("line.separator");
            // header
            String header = "Datum: " + MyDateUtils.dateFormat.format(new Date())
                    + linebreak + "IMEI: " + MyAppUtils.getIMEI()
                    + linebreak + "Id zariadenia: " + MyAppUtils.getLoggedInDevice()
                    + linebreak + "Id vozidla: " + MyAppUtils.getLoggedInCar()
                    + linebreak + "Id vodica: " + MyAppUtils.getLoggedInDriver()
                    + linebreak + "Verzia app: " + MyApp.VersionName
                    + linebreak + "Verzia db: 13"
                    + linebreak + "Verzia SDK:" + Build.VERSION.SDK_INT + ", android:" + Build.VERSION.RELEASE
                    + linebreak + "Telefon:" + Build.MANUFACTURER + ", model:" + Build.MODEL
                    + linebreak;
            // The header identifies the device, car, driver, app and platform before the dump.
            log.append(header);
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append(linebreak);
            }

            // Saved next to the rotating log files as id-<device>_<date>.log, one file per call.
            bufferedWriter = new BufferedWriter(new FileWriter(MyApp.PATH_APP_DIR
                    + "log/id-" + MyAppUtils.getLoggedInDevice() + "_" + d.format(new Date()) + ".log"));
            bufferedWriter.write(log.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again in finally covers the reader and the writer when an exception skips
            // the close above.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // create new file
    public void createNewFile(final String ext) {
        // Closing first makes writeln open new streams on the new file.
        this.close();

        // The name holds the device id and a time to the second. Two calls within the same second
        // therefore give the same name, and the existing file is reused and appended to.
        this.fileName = "log-" + MyAppUtils.getLoggedInDevice() + "-"
                + dateFormatFile.format(new java.util.Date()) + "." + ext;

        Log.i("NCA", this.fileName);

        File t = new File(this.dir, this.fileName);
        if (!t.exists()) {
            try {
                t.createNewFile();
            } catch (IOException e) {
                Log.e("NCA", e.getMessage());
            }
        }
        // nastavim referenciu na novy subor
        this.file = t;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void prepareToSend() {
        // Only a .txt name changes, to .log; any other name, such as .html, stays as it is. The
        // file field still holds the old path after the rename.
        File f = new File(this.dir, this.fileName.replace(".txt", ".log"));
        this.file.renameTo(f);
    }
}
