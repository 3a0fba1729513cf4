/*
 * Shows the app's log file newest-first, together with current speed and position from the bound
 * service. On each start a RefreshTask reads the file in the background and fills the text view
 * with at most about SHOW_CHAR_COUNT characters. New log lines sent by local broadcast are
 * inserted at the top. The receiver and the loader lock on the activity, so a new line cannot be
 * inserted while the loader is appending rows.
 */
package sk.quadevio.android.nca.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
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

public class LogActivity extends BindServiceActivity implements IGpsDisplay {
	private RefreshTask refreshTask;
	private TextView txtLog;
	private TextView txtSpeed;
	private TextView txtPosition;
	/**
	 * The loader stops taking rows once the text reaches this length. The check comes before each
	 * append, so it can overshoot by one row, e.g. 9990 chars plus a 50-char row gives 10040.
	 */
	public static final int SHOW_CHAR_COUNT = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.log);
		super.setVolumeControlStream(AudioManager.STREAM_MUSIC); // nastavenie riadenia hlasitosti
		setTitle("log/" + MyApp.mLog.getFileName());

		txtLog = (TextView) findViewById(R.id.txtLog);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtPosition = (TextView) findViewById(R.id.txtPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.refreshTask = new RefreshTask();
		this.refreshTask.execute();
	}

	@Override
	protected void onStop() {
		// A cancelled AsyncTask gets no onPostExecute call, so the text is not set after the
		// screen has stopped.
		if (this.refreshTask != null && this.refreshTask.getStatus() == AsyncTask.Status.RUNNING)
			this.refreshTask.cancel(true); 
		this.refreshTask = null;

		serviceWrapper.removeGpsDisplay(this); // nebudem posielat nic dalsie na display, uz nie je aktivny

		super.onStop();
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		serviceWrapper.addGpsDisplay(this);
	}

	@Override
	protected void onRegisterReceivers() {
		super.onRegisterReceivers();
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiverNewLogMessage, new IntentFilter("sk.quadevio.nca.messages.NewLogMessage"));

	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiverNewLogMessage);
	}

	private final BroadcastReceiver receiverNewLogMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The message is HTML; inserting at index 0 keeps the newest line on top.
			String message = intent.getExtras().getString("message");

			// synchronizovane s nacitavanim logu v RefreshTask
			synchronized (LogActivity.this) {
				// The text view is editable only after onPostExecute sets an EDITABLE buffer;
				// before that getEditableText gives null, and lines arriving during loading are
				// not added.
				if (txtLog != null && txtLog.getEditableText() != null)
					txtLog.getEditableText().insert(0, Html.fromHtml(message));
			}
		}
	};

	@Override
	public void showGpsData(Location loc, Bundle data) {
		txtSpeed.setText(Math.round(loc.getSpeed() * 3600 / 1000) + " km/h");
		txtPosition.setText(Navigation.convertDecimalToDMS(loc.getLatitude()) + " - " + Navigation.convertDecimalToDMS(loc.getLongitude()));
	}

	@Override
	public void clearGpsData() {
		txtSpeed.setText("");
		txtPosition.setText("");
	}

	class RefreshTask extends AsyncTask<Void, Integer, Boolean> {
		private ArrayList<String> rows;
		private final StringBuilder sb = new StringBuilder();

		@Override
		protected void onPreExecute() {
			txtLog.setText("... Otváram log ...");
			this.rows = new ArrayList<String>();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The EDITABLE buffer type lets the receiver insert new lines later.
			txtLog.setText(Html.fromHtml(sb.toString()), TextView.BufferType.EDITABLE);
			this.rows.clear();
			this.rows = null;
		}

		@Override
		protected void onProgressUpdate(Integer... item) {
			txtLog.setText("... Loading ... row: " + item[0]);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// If the card is not mounted, rows stays the empty list from onPreExecute, so the loop
			// adds nothing and only the warning text is shown.
			if (MyAppUtils.isSDCardMounted(false))
				this.rows = MyAppUtils.loadListFromSdCard("log/" + MyApp.mLog.getFileName(), true);
			else
				this.sb.append(getText(R.string.sd_card_not_mounted));

			synchronized (LogActivity.this) {
				// Each row adds a 5 ms pause, so loading 1000 rows takes at least 5 seconds, with
				// the row index shown as progress.
				for (int i = 0; sb.length() < SHOW_CHAR_COUNT && i < this.rows.size(); i++) {
					this.publishProgress(i);
					SystemClock.sleep(5);
					this.sb.append(this.rows.get(i));
				}
			}
			return true;
		}
	}
}
