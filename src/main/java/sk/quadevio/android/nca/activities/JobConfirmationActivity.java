/*
 * Shows the driver each new job waiting in the local jobs table, one at a time, and lets them
 * accept or reject it under a per-job countdown and a repeating bell. nextJob loads the first new
 * job, fills the views, starts the shared TimeoutTask and the sound loop, and then plays or speaks
 * the pickup address. Rejecting deletes the row and calls nextJob again. Accepting only sends
 * messages, and the activity then waits for a broadcast. Local broadcast receivers compare the
 * server id they receive with the static activeJob. The activity finishes with RESULT_OK when its
 * job is accepted, or with RESULT_CANCELED once no new job is left.
 */
package sk.quadevio.android.nca.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Adress;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.messages.MsgMsga;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.widgets.ITimeoutListener;
import sk.quadevio.android.nca.widgets.TextProgressBar;

public class JobConfirmationActivity extends BindServiceActivity {
	/**
	 * Lowest bell interval in milliseconds; soundTask never shortens soundInterval below this.
	 */
	private static final long MINIMUM_INTERVAL = 3000;
	private static final long INTERVAL_SOUND = 10000;
	/**
	 * Current bell period in milliseconds, shortened by soundTask after each ring and set back to
	 * INTERVAL_SOUND for every new job.
	 */
	private long soundInterval = INTERVAL_SOUND;
	private static final int DIALOG_REJECT_JOB = 1;
	private TextProgressBar progress;
	private RelativeLayout layoutProgress;
	private TextView txtPlaceFrom;
	private TextView txtPlaceTo;
	private TextView txtCarCount;
	private Button btnAccept;
	private Button btnReject;
	/**
	 * Static, so it is shared by every instance; it stays null until nextJob finds a job, and
	 * every receiver checks for null before comparing ids.
	 */
	private static Job activeJob = null;
	/**
	 * Replaced in each onCreate; the button handlers and nextJob call stop on it, so it must exist
	 * before the service connects.
	 */
	private static TimeoutTask mTimeoutTask;
	/**
	 * Raised only by receiverJobAccepted and shown in the title by refreshTitle.
	 */
	private int countAccepted = 0;
	private DownloadTask mDownloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApp.mLog.writeln("JobConfirmationActivity-onCreate", MyLog.WARNING);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.job_confirmation);
		super.setBrightness(0.5f);
		super.lockScreenOrientation();
		
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		txtPlaceFrom = (TextView) findViewById(R.id.txtPlaceFrom);
		txtPlaceTo = (TextView) findViewById(R.id.txtPlaceTo);
		txtCarCount = (TextView) findViewById(R.id.txtStand);
		layoutProgress = (RelativeLayout) findViewById(R.id.layoutProgress);
		layoutProgress.setVisibility(View.INVISIBLE);
		
		progress = (TextProgressBar) findViewById(R.id.progressBar);
		progress.setTextColor(Color.WHITE);
		progress.setVisibility(View.VISIBLE);
		// Runs when the bar started by accept (20) or by nextJob (2) runs out. If no accepted
		// broadcast has finished the activity by then, the buttons come back so the driver can act
		// again.
		progress.setTimeoutListener(new ITimeoutListener(){
			@Override
			public void timeout() {
				layoutProgress.setVisibility(View.INVISIBLE);
				btnAccept.setVisibility(View.VISIBLE);
				btnReject.setVisibility(View.VISIBLE);
				setTitle(getText(R.string.new_job).toString());
			}});
		
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				// The countdown is stopped first so that onTimeIsUp cannot reject the job while
				// its acceptance is in flight.
				JobConfirmationActivity.mTimeoutTask.stop();				
				progress.start(20);
				layoutProgress.setVisibility(View.VISIBLE);
				btnAccept.setVisibility(View.INVISIBLE);
				btnReject.setVisibility(View.INVISIBLE);
				// Clears the "(n)" countdown suffix that onRefreshProgress wrote into the label.
				btnAccept.setText(getText(R.string.accept).toString());
		        acceptJob();
			}
		});
		btnReject = (Button) findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				JobConfirmationActivity.mTimeoutTask.stop();
				btnAccept.setVisibility(View.INVISIBLE);
				btnReject.setVisibility(View.INVISIBLE);
				// Removing the dialog first makes showDialog call onCreateDialog again instead of
				// reusing the cached instance.
				removeDialog(DIALOG_REJECT_JOB);
		    	showDialog(DIALOG_REJECT_JOB);
			}
		});
		btnAccept.setVisibility(View.INVISIBLE);
		btnReject.setVisibility(View.INVISIBLE);
		
        // Example with a 10-tick timeout: at elapsed 3 the label reads "(7)". When time is up and
        // more than one new job is stored, the job is rejected and sent to the dispatcher at once.
        // Otherwise it waits three more ticks, and onAfterTimeout then only deletes it locally.
        JobConfirmationActivity.mTimeoutTask = new TimeoutTask() {
			void onRefreshProgress(int time, int timeout) {
				String title = getText(R.string.accept) + " (" +  (timeout - time) + ")";				
				btnAccept.setText(title);
			}
			void onTimeIsUp() { 
				JobConfirmationActivity.this.btnAccept.setText(JobConfirmationActivity.this.getText(R.string.accept).toString());
				if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1) {
					rejectJob(true, false);
				}
			}
			void onAfterTimeout() {
				if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() <= 1)
					rejectJob(false, false);
			}
		}; // koniec TimeoutTask

		MyAppSoundUtils.stopSpeak();

		// The receivers live from onCreate to onDestroy, so broadcasts are handled even while the
		// activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobReserved,     new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobCanceled,     new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobAccepted,     new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewJob,          new IntentFilter("sk.quadevio.nca.messages.NewJob"));
	} // koniec onCreate

	@Override
	protected void onStart() {
		MyApp.mLog.writeln("JobConfirmationActivity-onStart", MyLog.WARNING);
		super.onStart();
	    // The buttons stay hidden until nextJob shows them after the service connects.
	    btnAccept.setVisibility(View.INVISIBLE);
	    btnReject.setVisibility(View.INVISIBLE);
	} // koniec onStart

	@Override
	protected void onServiceIsConnected() {
		MyApp.mLog.writeln("JobConfirmationActivity-onServiceIsConnected", MyLog.WARNING);
		super.onServiceIsConnected();
		// The first job is shown only after binding, because accept and reject send messages
		// through serviceWrapper.
		nextJob();
	} // koniec onServiceIsConnected

	@Override
	protected void onStop() {
		MyApp.mLog.writeln("JobConfirmationActivity-onStop", MyLog.WARNING);
		super.onStop();
		// Stops the bell when the activity is no longer visible; onStart does not repost it, so
		// only the next nextJob restarts it.
		mHandler.removeCallbacks(soundTask);
	}

	@Override
	protected void onDestroy() {
		MyApp.mLog.writeln("JobConfirmationActivity-onDestroy", MyLog.WARNING);		
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobReserved);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobCanceled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewJob);
		
		mHandler.removeCallbacks(soundTask);
		if (mTimeoutTask != null)
			mTimeoutTask.stop();
		
		super.onDestroy();
	}

	/**
	 * Back is ignored; the job leaves the screen only by accept, reject, timeout or a broadcast.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Yes rejects with a toast and sends the rejection. No only shows the buttons again and
		// does not resume the countdown that the reject button stopped.
		case DIALOG_REJECT_JOB:
			String title = getText(R.string.reject) + " ?";
			dialog = new MyDialog(this, title, MyDialog.TYPE_WARNING)
			.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichBtn) {
						rejectJob(true, true);
					}
				})
			.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichBtn) {
							btnAccept.setVisibility(View.VISIBLE);
							btnReject.setVisibility(View.VISIBLE);
					}
				});			
			break;
		}
		return dialog;
	}

	private void refreshTitle()
	{		
		// Example: after two acceptances with three stored new jobs, it shows accepted 2,
		// unprocessed 3.
		setTitle(getText(R.string.accepted) + " " + countAccepted + ", " + getText(R.string.unprocessed) + " " + MyApp.mDbHelper.getTableJobs().getNewJobsCount());
	}
	
	/**
	 * Shows the first new job from the table, or finishes with RESULT_CANCELED when there is none.
	 * It is called after binding, after each rejection and when a broadcast removes the active
	 * job.
	 */
	public void nextJob()
	{		
		MyApp.mLog.writeln("JobConfirmationActivity-nextJob()", MyLog.WARNING);
 		
		// Stops any countdown and address download from the previous job before a new one may start.
		mTimeoutTask.stop();				
		if (mDownloadTask != null)
			mDownloadTask.cancel(true);

		layoutProgress.setVisibility(View.VISIBLE);
		btnAccept.setVisibility(View.INVISIBLE);
		btnReject.setVisibility(View.INVISIBLE);
		// Shows the short progress bar; its timeout listener hides the bar again.
		progress.start(2);
		
		boolean finish = false;
		// Only the first row is used; the cursor is closed below on both paths before finish can
		// run.
		Cursor cursor = MyApp.mDbHelper.getTableJobs().getCursorNewJob();
		if (cursor.getCount() == 0)
			finish = true;
		if (finish == false) {
			MyApp.mLog.writeln("JobConfirmationActivity-nextJob()-mam zakazku", MyLog.WARNING);
			cursor.moveToFirst();
			activeJob = new Job();
			activeJob.fillAttributes(cursor);

			if (activeJob.getCarCount() > 0) {
				txtCarCount.setVisibility(View.VISIBLE);
				txtCarCount.setText(getText(R.string.stand_car_count) + ": " + activeJob.getCarCount());
				// The blinking animation marks jobs with a car count; it is cleared when the count
				// is 0.
				txtCarCount.setAnimation(MyApp.getInstance().blinkAnimation);
			} else {
				txtCarCount.setVisibility(View.INVISIBLE);
				txtCarCount.clearAnimation();
				
			}
			txtPlaceFrom.setText(activeJob.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
			// When this setting is off, txtPlaceTo is left as it was and may still show an earlier
			// job's destination.
			if (MyAppUtils.showJobPlaceTo())
				txtPlaceTo.setText(activeJob.getAdressTo().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
			refreshTitle();
			
			// A timeout of 0 or less starts no countdown, so the job waits until the driver or a
			// broadcast acts.
			if (activeJob.getTimeout() > 0) {
				mTimeoutTask.start(activeJob.getTimeout());
			}
			btnAccept.setVisibility(View.VISIBLE);
			btnReject.setVisibility(View.VISIBLE);
			
			restartSoundNotification();
			
			// A URL in the pickup address is downloaded to a file named after the message server
			// id and played after the new-job sound. Without a URL, the address text is spoken
			// twice, with 3000 and 6000 passed as the delays.
			if (activeJob.getAdressFrom().containsUrl()) {
				final String url = activeJob.getAdressFrom().getUrl();
				mDownloadTask = new DownloadTask(url, activeJob.getMessageServerId() + ".mp3") {
					protected void onStart() {
						super.onStart();
						showProgress(JobConfirmationActivity.this);
					}
					protected void onDone(File file) {
						super.onDone(file);
						if (file != null) {
						    MyAppSoundUtils.playSound(MyApp.Sound.NEW_JOB);
							MyAppSoundUtils.playSound(file.getAbsolutePath());
						} else {
							MyApp.mLog.writeln("Nepodarilo sa stiahnut subor " + url, MyLog.WARNING);
							MyToast.makeText(JobConfirmationActivity.this, R.string.error).show();
						}
					}
				};
				mDownloadTask.execute();
			} else {
			    MyAppSoundUtils.playSound(MyApp.Sound.NEW_JOB);
				MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS(), 3000);
				MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS(), 6000);
			}
		}
		cursor.close();
		
		if (finish) {
			MyApp.mLog.writeln("JobConfirmationActivity-nextJob()-nemam zakazku", MyLog.WARNING);
			JobConfirmationActivity.this.setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void acceptJob()
	{		
		MyAppSoundUtils.stopSpeak();
		mHandler.removeCallbacks(soundTask);		
		// Sends the acceptance twice, differing only in the last flag. The job stays on screen
		// until receiverJobAccepted sees a matching id.
		OutgoingMessageUtils.sendAcceptanceOfJob(this.serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId(), false);
		OutgoingMessageUtils.sendAcceptanceOfJob(this.serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId(), true);		
	}

	/**
	 * Requires activeJob to be set. The row is deleted whether or not the rejection is sent, so
	 * nextJob moves on to the next stored job.
	 */
	private void rejectJob(boolean bSendToDispatcher, boolean bShowToast)
	{
		MyAppSoundUtils.stopSpeak();
		mHandler.removeCallbacks(soundTask);		
		if (bSendToDispatcher) {
			if (bShowToast)
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_28).show();
			OutgoingMessageUtils.sendRejectionOfJob(this.serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId());		
		}
		MyApp.mDbHelper.getTableJobs().deleteJob(activeJob.getMessageServerId());
		this.nextJob();		
	}

	private final BroadcastReceiver receiverJobReserved = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// The title is refreshed for every reservation, but only a match with the active job
        	// moves on. The toast naming the car appears only when no new jobs remain.
        	long serverId = intent.getExtras().getLong("server_id");
        	String carName = intent.getExtras().getString("carName");
        	refreshTitle();
        	if (activeJob != null && activeJob.getMessageServerId() == serverId) {    		
        		if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() < 1) {
    				MyAppSoundUtils.stopSpeak();
    				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_4, new String[] { carName }).show();
        		}
        		nextJob();
        	}
        }
    };

	private final BroadcastReceiver receiverJobCanceled = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	long serverId = intent.getExtras().getLong("server_id");
        	refreshTitle();
        	if (activeJob != null && activeJob.getMessageServerId() == serverId) {
            	MyApp.mLog.writeln("Zakazka zrusena, serverId:" + serverId, MyLog.DEBUG);
            	MyAppSoundUtils.stopSpeak();
            	MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5).show();
            	nextJob();
        	}
        }
    };
    
	private final BroadcastReceiver receiverJobAccepted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	long serverId = intent.getExtras().getLong("server_id");
        	// Only an acceptance of the job on screen finishes the activity with RESULT_OK, after
        	// MsgMsga.rejectJobs is called.
        	if (activeJob != null && activeJob.getMessageServerId() == serverId) {
    			countAccepted++;
    			MyApp.mLog.writeln("Zakazka prijata, serverId:" + serverId, MyLog.DEBUG);
    			MyAppSoundUtils.stopSpeak();
    			MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_3).show();
    			
                MsgMsga.rejectJobs(serviceWrapper);
    			
    			JobConfirmationActivity.this.setResult(RESULT_OK);
    			finish();
        	}
        }
    };

    private final BroadcastReceiver receiverNewJob = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	refreshTitle();
           	// Covers a job arriving during the three-tick grace after time is up. Example: time is
           	// up with one stored job, a new one raises the count to 2, and the active job is
           	// rejected and sent now instead of waiting for onAfterTimeout.
           	if (activeJob != null && activeJob.getTimeout() > 0 && mTimeoutTask.isTimeUp) {
            	if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1)
               		rejectJob(true, false);
        	}
        }
    };

	// Rings the bell repeatedly, shortening the interval each time down to MINIMUM_INTERVAL
	private final Runnable soundTask = new Runnable()
	{
		private int iWarningCountdown = 3;
		public void run()
		{
			// The next ring is posted first, so the loop goes on even when speech makes this run
			// return early. Each new interval therefore takes effect one ring later.
			mHandler.postDelayed(this, soundInterval);
			if (MyApp.mTTS != null && MyApp.mTTS.isSpeaking()) 
				return;
			MyAppSoundUtils.playSound(MyApp.Sound.BELL);
			// Example: 10000 gives minus 100 and 8000, then 6400, 5120, 4100, 3280, and then 2640,
			// which is raised to 3000.
			int minus = (int)(soundInterval/100l);
			if (minus <= 0) minus = 1;
			soundInterval -= minus * 20;
			if (soundInterval < MINIMUM_INTERVAL)
				soundInterval = MINIMUM_INTERVAL;
			if (--iWarningCountdown <= 0) {
				iWarningCountdown = 3;
			} 
		}
	};
	
	private void restartSoundNotification()
	{
		soundInterval = INTERVAL_SOUND;
		// Removing pending posts keeps only one bell loop running.
		mHandler.removeCallbacks(soundTask);
		mHandler.post(soundTask);
	}

	/**
	 * Counts in one-second ticks on mHandler. For timeout 5, onRefreshProgress shows 5 down to 0
	 * at elapsed 0 to 5, and onTimeIsUp runs at elapsed 5. Ticks 6 and 7 do nothing, and at
	 * elapsed 8 the task stops and calls onAfterTimeout.
	 */
	static abstract class TimeoutTask implements Runnable {
		int elapsedTime = 0;
		int timeout = 0;
		boolean isStop = false;
		/**
		 * True from the timeout tick until stop or start, and read by receiverNewJob to see
		 * whether the job is in its grace period.
		 */
		boolean isTimeUp = false;

		abstract void onRefreshProgress(int time, int timeout);
		abstract void onTimeIsUp();
		abstract void onAfterTimeout();

	   	/**
	   	 * Posts the first tick at once. nextJob calls stop before start, which removes any pending
	   	 * tick from an earlier run.
	   	 */
	   	final void start(int timeout) {
	   		this.isStop = false;
	   		this.elapsedTime = 0;
	   		this.isTimeUp = false;
	   		this.timeout = timeout;
	   		mHandler.post(this);
	   	}

	   	public void run() {
	   		// Guards a tick that was already dequeued when stop was called.
	   		if (this.isStop) 
	   			return;
	   		if (this.elapsedTime == this.timeout) {
	   			this.isTimeUp = true;
	   			onTimeIsUp();
	   			// onTimeIsUp may have stopped the task or started it again for the next job.
	   			if (!this.isTimeUp)
	   				return;
	   		} else if(this.elapsedTime - this.timeout == 3) {
	   			stop();
	   			onAfterTimeout();
       			return;
	   		}
			// After the timeout, the label keeps its "(0)" instead of showing negative values.
			if (this.timeout >= this.elapsedTime)
				onRefreshProgress(this.elapsedTime, this.timeout);
			this.elapsedTime++;
    		mHandler.postDelayed(this, 1000);
	   	} 

	   	final void stop() {
	   		isStop = true;
	   		// Clearing isTimeUp lets run notice that onTimeIsUp stopped or restarted the task.
	   		isTimeUp = false;
	   		mHandler.removeCallbacks(this);			
	   	}
	}

}
