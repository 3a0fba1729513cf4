/*
 * Uploads the app's log files to an FTP server on a background thread, deleting each file that was
 * sent or was empty. onPreExecute creates the FTPClient before doInBackground runs. doInBackground
 * lists and sorts the log names, calls connectFtp to log in and enter the configured folder, calls
 * upload for each file, then calls disconnectFtp. The client and the isConnected flag are shared
 * across these steps, so connectFtp has to succeed before any upload. A file whose upload fails is
 * kept on disk for a later run.
 */
package sk.quadevio.android.nca;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.io.CopyStreamException;

import sk.quadevio.android.nca.service.MyLog;

public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The directory scanned for logs; it already ends with "/".
     */
    private final String STORAGE_PATH = MyApp.PATH_APP_DIR + "log/";
    private FTPClient mFtpClient = null;
    /**
     * Only connectFtp sets this; a new task starts with false, so doInBackground connects once per
     * run.
     */
    private boolean isConnected;

    @Override
    protected void onPreExecute() {
        mFtpClient = new FTPClient();
    }

    /**
     * Returns false when the card is unmounted, the log directory is missing, no file matches or
     * login fails. Once connected it returns true, even if some uploads failed.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        ArrayList<String> files = new ArrayList<String>();

        if (!MyAppUtils.isSDCardMounted(true))
            return false;

        File mFile = new File(STORAGE_PATH);
        FilenameFilter mkFileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                // Matches any name that contains ".log", not only names ending in it, e.g.
                // "a.log.1".
                return s.contains(".log") == true;
            }
        };

        files.clear();
        // File.list returns null when the directory does not exist or cannot be read.
        String[] logFiles = mFile.list(mkFileNameFilter);
        // Adresar s logmi nemusi existovat
        if (logFiles == null)
            return false;
        files.addAll(Arrays.asList(logFiles));

        // Zoradim
        Collections.sort(files);

        if (files.isEmpty())
            return false;

        // Pripojim sa na ftp, ak som na to ze sa este nepripojil
        if (isConnected == false)
            connectFtp();

        if (isConnected == true) {
            for (String fileName : files) {
                // An empty file skips the upload and is deleted straight away; a non-empty file
                // that fails to upload reaches continue and is kept.
                File toSend = new File(STORAGE_PATH + "/" + fileName);
                // Odosielam iba neprazdne subory
                if (toSend.length() != 0 && !upload(toSend))
                    continue;

                // Ak podarilo sa odoslat, alebo je prazdny odstranim
                toSend.delete();
            }

            // Runs only after the whole loop, so every file goes through one login.
            disconnectFtp();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Login success decides the result. Passive mode and binary type are set even after a failed
     * login; binary type keeps log bytes unchanged in transfer. If an exception is thrown after a
     * successful login, for example while creating folders, isConnected stays true.
     */
    private boolean connectFtp() {
        isConnected = false;
        MyApp.mLog.writeln("Pripajam sa na FTP server: " + MyAppUtils.getFtpHostname() + ", User: " + MyAppUtils.getFtpUsername(), MyLog.DEBUG);
        try {
            mFtpClient.connect(MyAppUtils.getFtpHostname());
            isConnected = mFtpClient.login(MyAppUtils.getFtpUsername(), MyAppUtils.getFtpPassword());
            mFtpClient.enterLocalPassiveMode();
            mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
            MyApp.mLog.writeln("Odpoved = " + mFtpClient.getReplyCode(), MyLog.DEBUG);

            if (isConnected) {
                MyApp.mLog.writeln("FTP server pripojeny", MyLog.INFO);
                // Vytvorim adresarovu strukturu, ktora je definovana v preferenciach
                String folders[] = MyAppUtils.getFtpFolder().split("/");
                // Starting at the root makes the folder path absolute. Each "/"-separated segment
                // of getFtpFolder() is entered, or created and then entered, so "a/b" ends in
                // /a/b. If a segment cannot be created, the next one is tried from the current
                // directory.
                mFtpClient.changeWorkingDirectory("/");

                for (String folder : folders) {
                    if (mFtpClient.changeWorkingDirectory(folder) == false) {
                        MyApp.mLog.writeln("Vytvaram adresar na ftp: " + folder, MyLog.DEBUG);
                        if (mFtpClient.makeDirectory(folder))
                            mFtpClient.changeWorkingDirectory(folder);
                        else
                            MyApp.mLog.writeln("Nepodarilo sa vytvorit adresar: " + folder, MyLog.ERROR);
                    }
                }
            } else {
                MyApp.mLog.writeln("FTP server nepripojeny", MyLog.WARNING);
                // After a failed login the socket is closed here, so the session is not left open.
                mFtpClient.disconnect();
            }

        } catch (SocketException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (FTPConnectionClosedException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (IOException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (Exception e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        }

        return isConnected;
    }

    /**
     * Logout and disconnect sit in separate try blocks, so a failed logout still closes the
     * connection.
     */
    private void disconnectFtp() {
        try {
            mFtpClient.logout();
        } catch (IOException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        }
        try {
            mFtpClient.disconnect();
        } catch (IOException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        }
    }

    /**
     * Returns true only when storeFile reports success; any exception is logged and yields false,
     * and the caller then keeps the file.
     */
    private boolean upload(File file) {
        boolean ret = false;
        try {
            MyApp.mLog.writeln("Odosielam subor " + file.getName(), MyLog.DEBUG);

            // try-with-resources closes the input stream even when storeFile throws.
            try (FileInputStream fIn = new FileInputStream(file)) {
                // The remote name is the folder setting joined directly to the file name with no
                // separator added, e.g. "logs/" + "a.log".
                ret = mFtpClient.storeFile(MyAppUtils.getFtpFolder() + file.getName(), fIn);
            }
            if (ret)
                MyApp.mLog.writeln("Subor " + file.getName() + " odoslany", MyLog.DEBUG);
            else
                MyApp.mLog.writeln("Subor " + file.getName() + " nebol odoslany", MyLog.WARNING);

        } catch (FileNotFoundException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (FTPConnectionClosedException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (CopyStreamException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (java.io.IOException e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        } catch (Exception e) {
            MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
        }

        return ret;
    }
}
