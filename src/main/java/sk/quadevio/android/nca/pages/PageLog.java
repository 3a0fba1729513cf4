/*
 * Reads the current log file from the SD card on a background task started in onCreatePage,
 * renders the collected rows as HTML in an editable text view, and then inserts each log message
 * arriving by local broadcast at the top of that text. Once the service connects, the page also
 * registers itself as a GPS display, showing speed and position until onDestroyPage removes it.
 */
package sk.quadevio.android.nca.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import sk.quadevio.android.nca.IGpsDisplay;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Navigation;

/**
 * Standard Page
 * Display the most recent entries saved in application log
 */
public class PageLog extends MyPage implements IGpsDisplay {
    /**
     * The limit is checked before each row is appended, so the shown text can exceed it by up to
     * one row's length.
     */
    public static final int SHOW_CHAR_COUNT = 10000; // count of chars what we want to show in the log view

    private TextView txtSpeed;
    private TextView txtPosition;
    private TextView txtLog;
    private RefreshTask refreshTask;

    public PageLog(String caption, Activity activity) {
        super(caption, activity);
        this.pageId = PAGE_LOG;
    }

    @Override
    public void onCreatePage() {
        super.initialiseLayout(R.layout.log);

        this.txtLog = (TextView) this.mLayout.findViewById(R.id.txtLog);
        this.txtSpeed = (TextView) this.mLayout.findViewById(R.id.txtSpeed);
        this.txtPosition = (TextView) this.mLayout.findViewById(R.id.txtPosition);

        this.refreshTask = new RefreshTask();
        this.refreshTask.execute();
    }

    @Override
    public void onDestroyPage() {
        // Only a running task is cancelled; a cancelled AsyncTask skips onPostExecute, so the log
        // view keeps its last progress text.
        if (this.refreshTask != null
                && this.refreshTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.refreshTask.cancel(true);
        }

        this.refreshTask = null;

        this.serviceWrapper.removeGpsDisplay(this);

        super.onDestroyPage();
    }

    @Override
    public void onServiceIsConnected() {
        super.onServiceIsConnected();
        this.serviceWrapper.addGpsDisplay(this);
    }

    @Override
    public void onRegisterReceivers() {
        super.onRegisterReceivers();

        LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.receiverNewLogMessage,
                new IntentFilter("sk.quadevio.nca.messages.NewLogMessage"));
    }

    @Override
    protected void onUnregisterReceivers() {
        super.onUnregisterReceivers();

        LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.receiverNewLogMessage);
    }

    /**
     * Location speed is in metres per second, so multiplying by 3600/1000 gives km/h, e.g. 12.5
     * m/s becomes 45 km/h after rounding.
     */
    @Override
    public void showGpsData(Location location, Bundle data) {
        // show speed and position
        this.txtSpeed.setText((Math.round(location.getSpeed() * 3600 / 1000)  + " km/h"));
        String lat = Navigation.convertDecimalToDMS(location.getLatitude());
        String lon = Navigation.convertDecimalToDMS(location.getLongitude());
        this.txtPosition.setText(lat + " - " + lon);
    }

    @Override
    public void clearGpsData() {
        this.txtSpeed.setText("");
        this.txtPosition.setText("");
    }


    class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
        private ArrayList<String> rows;
        private final StringBuilder sb = new StringBuilder();

        @Override
        protected void onPreExecute() {
            txtLog.setText("... Otv\ufffdram log ...");
            // The empty list created here is what the loop in doInBackground iterates when the SD
            // card is not mounted, so no rows are read in that case.
            rows = new ArrayList<String>();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Setting the text as EDITABLE gives the view an Editable buffer, which
            // receiverNewLogMessage needs in order to insert new messages.
            txtLog.setText(Html.fromHtml(sb.toString()), TextView.BufferType.EDITABLE);
            rows.clear();
            rows = null;
        }

        @Override
        protected void onProgressUpdate(Integer... current) {
            // Runs on the UI thread with the index of the row about to be appended, so the count
            // starts at 0.
            txtLog.setText("... Loading ... row: " + current[0]);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // load strings (rows) from file on sdCard into ArrayList
            if (MyAppUtils.isSDCardMounted(false)) {
                this.rows = MyAppUtils.loadListFromSdCard("log/" + MyApp.mLog.getFileName(), true);
            } else {
                sb.append(mActivity.getText(R.string.sd_card_not_mounted));
            }

            // Stops at whichever comes first, the character limit or the end of the rows; with no
            // SD card, sb already holds the warning and no rows are added.
            for (int i = 0; sb.length() < SHOW_CHAR_COUNT && i < this.rows.size(); i++) {
                publishProgress(i);
                // Pauses 5 ms per row, so loading 1000 rows takes at least about 5 seconds.
                SystemClock.sleep(5);
                // This shares the page lock with receiverNewLogMessage, held per row only.
                synchronized (PageLog.this) {
                    sb.append(rows.get(i));
                }
            }

            return true;
        }
    }

    private final BroadcastReceiver receiverNewLogMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            String msg = data.getString("message");

            synchronized (PageLog.this) {
                if (txtLog!= null && txtLog.getEditableText() != null) {
                    // Inserting at offset 0 puts each new message above the older ones, converted
                    // from HTML like the loaded rows.
                    txtLog.getEditableText().insert(0, Html.fromHtml(msg));
                }
            }
        }
    };
}
