/*
 * Shows the connection preferences from R.xml.pref_connection, plus a test entry that checks
 * whether the configured server answers. Each text preference's summary shows its current value
 * and onSharedPreferenceChanged refreshes it. Changing connection.device_id instead clears the
 * stored update timestamps, broadcasts ForceLogout and closes the screen. The test runs as
 * ConnectionTask off the UI thread and reports its outcome in the test entry's summary, while
 * isConnectionInProgress blocks a second test during a run.
 */
package sk.quadevio.android.nca.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.MyLog;

public class PrefConnectionActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference prefTest;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so the click
     * listener can read it without locking.
     */
    public boolean isConnectionInProgress;
    private ConnectionTask testTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = MyAppUtils.isLightTheme() ? R.style.Light : R.style.Dark;
        setTheme(theme);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_connection);
        initSummaries(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        prefTest = findPreference("connection_test");
        prefTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A second tap during a test only shows MESSAGE_12. Otherwise a new task is built
                // with the address and port read at tap time, since an AsyncTask can execute only
                // once.
                if (isConnectionInProgress) {
                    MyToast.makeText(getApplicationContext(), MyApp.MyMessage.MESSAGE_12).show();
                    return false;

                } else {
                    testTask = new ConnectionTask(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
                    testTask.execute();
                    return true;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A running test is cancelled with interruption; AsyncTask then skips onPostExecute, so no
        // result is written to a destroyed screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();

        if (testTask != null && testTask.getStatus() == AsyncTask.Status.RUNNING)
            testTask.cancel(true);
        testTask = null;
    }

    private void initSummaries(PreferenceGroup pg) {
        // Recurses into groups so that preferences nested in categories or sub-screens also get
        // summaries.
        for (int i = 0; i < pg.getPreferenceCount(); ++i) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup) {
                initSummaries((PreferenceGroup) p);

            } else {
                setSummary(p);
            }
        }
    }

    private void setSummary(Preference pref) {
        // ftp.password keeps its XML summary so the password is never shown; a null pref falls
        // through harmlessly because instanceof is false for null.
        if (pref != null && pref.getKey().equals("ftp.password"))
            return;

        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            // Only text preferences get a value summary, built from the current_value label, " : "
            // and the stored text; other kinds keep their XML summary.
            pref.setSummary(getText(R.string.current_value) + " : " + editTextPref.getText());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and setSummary then does
        // nothing.
        Preference pref = findPreference(key);
        if (pref != null) {
            // A new device id resets the four last-update timestamps to 0 and announces itself
            // through ForceLogout with device_id_changed and stop_imediatelly set to true.
            if (pref.getKey().compareToIgnoreCase("connection.device_id") == 0) {
                MyAppUtils.saveLastUpdate("app.last_update_drivers", 0);
                MyAppUtils.saveLastUpdate("app.last_update_cars", 0);
                MyAppUtils.saveLastUpdate("app.last_update_dispatchers", 0);
                MyAppUtils.saveLastUpdate("app.last_update_location", 0);

                Intent intent = new Intent("sk.quadevio.nca.messages.ForceLogout");
                intent.putExtra("device_id_changed", true);
                intent.putExtra("stop_imediatelly", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            }
        }

        setSummary(pref);
    }

    /**
     * Opens a plain TCP socket, sends one start message and treats any reply as success; the
     * address and port are fixed when the task is created.
     */
    class ConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private Socket socket;
        String dstName;
        int dstPort;

        public ConnectionTask(String address, int port) {
            dstName = address;
            dstPort = port;
            socket = null;
        }

        @Override
        protected void onPreExecute() {
            isConnectionInProgress = true;
            prefTest.setSummary(getText(R.string.wait_please) + ". " + getText(R.string.connecting) + " " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isConnectionInProgress = false;
            // The outcome goes both to the app log and to the test summary, as the time, the
            // success or failure text, then IP and port on separate lines.
            if (result) {
                MyApp.mLog.writeln("Test uspesny: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(), MyLog.INFO);
                prefTest.setSummary(MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + " - " + getText(R.string.test_successful) + "\nIP: " + MyAppUtils.getServerIp() + "\nPort: " + MyAppUtils.getServerPort());

            } else {
                MyApp.mLog.writeln("Test neuspesny: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(), MyLog.WARNING);
                prefTest.setSummary(MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + " - " + getText(R.string.test_unsuccessful) + "\nIP: " + MyAppUtils.getServerIp() + "\nPort: " + MyAppUtils.getServerPort());
            }

            socket = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (socket == null) {
                try {
                    MyApp.mLog.writeln("Test spojenia: " + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort(), MyLog.DEBUG);
                    socket = new Socket(dstName, dstPort);
                    // The timeout bounds only the read below: with no reply within 10 s an
                    // IOException ends the test as failed, while the connect inside the
                    // constructor blocks on its own.
                    socket.setSoTimeout(10 * 1000); // read timeout 10s
                    if (socket != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        String message = OutgoingMessageUtils.getMessageStart(0, 0);

                        // The start message is terminated with '$' and is also logged as sent
                        // output.
                        bw.write(message + "$");
                        bw.flush();
                        MyApp.mLog.writeln(message + "$", MyLog.OUTPUT, "Test");

                        // A single read of at most 100 characters; any count above 0 means
                        // success, while -1 (stream closed) or an exception leaves result false.
                        char[] buffer = new char[100];
                        int length = br.read(buffer);
                        if (length > 0) {
                            MyApp.mLog.writeln(String.valueOf(buffer, 0, length), MyLog.INPUT, "Test");
                            result = true;
                        }
                    }

                } catch (UnknownHostException e) {
                    MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
                } catch (IOException e) {
                    MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
                } finally {
                    // The socket is closed whether the exchange worked or not, so the test never
                    // leaves a connection open.
                    try {
                        if (socket != null)
                            socket.close();
                    } catch (IOException e) {
                        MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
                    }
                }
            }

            return result;
        }
    }
}
