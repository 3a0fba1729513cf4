/*
 * Lists the stored points of interest in a grid and requests a car for the one the driver taps. A
 * tap shows the place name and starts a progress countdown of 15. After five seconds, a
 * DelayThread sends a call-job message for the selected cursor row through the bound service. A
 * CALL_JOB_RESULT broadcast dials the returned phone number, shows the car details and finishes
 * the activity. If the countdown ends first, an info dialog is shown instead.
 */
package sk.quadevio.android.nca.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.widgets.ITimeoutListener;
import sk.quadevio.android.nca.widgets.TextProgressBar;

public class LocationActivity extends BindServiceActivity {

	private SimpleCursorAdapter adapter;
	private TextProgressBar progress;
	private DelayThread delayThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.location_grid);

		// The adapter owns the POI cursor until onDestroy closes it; the cursor needs the "_id"
		// column read by DelayThread and the "name" column shown in each cell.
		adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, MyApp.mDbHelper.getCursorPOI(), 
				new String[] { "name" }, 
				new int[]{ android.R.id.text1 });
		
		progress = (TextProgressBar) findViewById(R.id.progressBar);
		progress.setTextColor(Color.WHITE);
		progress.setTextSize(50);
		progress.hide();
		// Reached when no CALL_JOB_RESULT finishes the activity before the countdown ends.
		progress.setTimeoutListener(new ITimeoutListener(){
			@Override
			public void timeout() {
				progress.hide();
				MyDialog dialog = new MyDialog(LocationActivity.this, "Nemáme voľné vozidlo", MyDialog.TYPE_INFO);
				dialog.show();
			}});

		GridView grid = (GridView) this.findViewById(R.id.gridView);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				// The visible progress bar marks a pending request, so further taps are ignored
				// until it hides.
				if (progress.isShown()) return;
				String number = LocationActivity.this.getIntent().getStringExtra("number");
				// DelayThread later reads whichever row the cursor is on; the check above keeps
				// other taps from moving it during the wait.
				adapter.getCursor().moveToPosition(pos);
				Toast.makeText(LocationActivity.this, adapter.getCursor().getString(adapter.getCursor().getColumnIndex("name")), Toast.LENGTH_LONG).show();
				delayThread = new DelayThread();
				delayThread.start();
				progress.start(15);
			}
		});
		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverCallJobResult,    new IntentFilter("sk.quadevio.android.nca.CALL_JOB_RESULT"));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		progress.hide();
		// A pending request is dropped before the cursor it reads is closed.
		if (delayThread != null)
			delayThread.interrupt();
		adapter.getCursor().close();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCallJobResult);
	}
	
	private final BroadcastReceiver receiverCallJobResult = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// ACTION_CALL dials at once without a confirmation screen, using the phone extra sent
        	// in the result.
        	Intent callIntent = new Intent(Intent.ACTION_CALL);
        	callIntent.setData(Uri.parse("tel:" + intent.getExtras().getString("phone")));
			startActivity(callIntent);

        	String car = intent.getExtras().getString("car");
        	String carPlace = intent.getExtras().getString("carPlace");
        	String carTiming = intent.getExtras().getString("carTiming");        	
        	MyToast.makeText(MyApp.mContext, car + ", " + carPlace + ", " + carTiming).show();
        	// The activity closes right after starting the call, which unregisters this receiver
        	// in onDestroy.
        	LocationActivity.this.finish();
        }
    };

    // Sends the call-job request for the selected location after a short delay
    private class DelayThread extends Thread {
        @Override
        public void run()
        {
        	super.run();        	
			try {
				// Waits 5000 ms before building the message from the row's id and name with 0 as
				// the first argument; an interrupt during the wait skips sending.
				Thread.sleep(5000);
				String message = OutgoingMessageUtils.getMessageCallJob(0, adapter.getCursor().getLong(adapter.getCursor().getColumnIndex("_id")), adapter.getCursor().getString(adapter.getCursor().getColumnIndex("name")));
				LocationActivity.this.serviceWrapper.sendMessage(message, true);
			} catch (InterruptedException e) {
				// When interrupted, the thread only logs the trace and no request is sent.
				e.printStackTrace();
			}
        }
    }
}
