/*
 * Shows each unprocessed job from the local jobs table one at a time, announces its pickup address
 * by sound or speech, and lets the driver accept or reject it by button or spoken answer. nextJob
 * loads the first new job, starts the optional countdown and queues the audio. A spoken prompt
 * tagged START_RECORDING starts the speech recognizer when it finishes, and the recognized text is
 * matched against configurable positive and negative regular expressions. Accept and reject send
 * messages through serviceWrapper, and local broadcasts about acceptance, reservation,
 * cancellation and new jobs either finish the screen or move on to the next job. Work starts only
 * once the service is connected, and the screen finishes with RESULT_OK when no new jobs remain or
 * the shown job is accepted.
 */
package sk.quadevio.android.nca.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

public class JobConfirmationActivitySTT extends BindServiceActivity {
	/**
	 * Utterance id given to the "speak now" prompt; the TTS completion listener starts listening
	 * only when an utterance with this id finishes, so other speech never opens the microphone.
	 */
	private static final String TTS_START_RECORDING = "START_RECORDING";
	private TextView txtPlaceFrom;
	private Button btnAccept;
	private Button btnReject;
	/**
	 * Static, so the job is shared by every instance of this screen; receivers compare incoming
	 * server ids with its message server id to decide whether a broadcast concerns the shown job.
	 */
	private static Job activeJob;//aktualne aktivna zakazka
	/**
	 * Per-job accept countdown; its time-up handler and its 3-second grace handler choose between
	 * rejecting at once and removing the job silently.
	 */
	private static TimeoutTask mTimeoutTask;
	/**
	 * Started after the Accept button is pressed, to keep both buttons disabled for 10 seconds
	 * while the title counts down.
	 */
	private static TimeoutTask mEnableButtonsTask;
	
	private SpeechRecognizer mSpeechRecognizer;
	private TextView txtSTT;
	
	private DownloadTask	mDownloadTask;
	private static final int DIALOG_REJECT_JOB = 1;
	/**
	 * Reset to 2 by nextJob and decremented by each recognizer error or unmatched result; the
	 * first failure replays the prompt and listens again, the second ends voice input for that
	 * job.
	 */
	protected int iRecordingCount;
	/**
	 * Counted only when the accepted broadcast matches the shown job; displayed by refreshTitle.
	 */
	private int countAccepted = 0;
	public long sttActiveJobMessageServerId;	// pri inicializacii sa nastavi, ak sa neskor zmeni aktivna zakazka a prisiel vysledok zo STT, tak vysledok sa nepouzije
	/**
	 * Both are built once in onCreate; a match on a recognition alternative accepts or rejects the
	 * job.
	 */
	private Pattern patternPositive;
	private Pattern patternNegative;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onCreate", MyLog.WARNING);
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.job_confirmation_stt);
		super.setBrightness(0.5f);
		super.lockScreenOrientation();
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Inicializuj STT
		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(MyApp.mContext);
		mSpeechRecognizer.setRecognitionListener(new MyRecognitionListener());

		// najdi elementy na obrazovke
		txtSTT = (TextView)findViewById(R.id.txtSTT);
		txtPlaceFrom = (TextView)findViewById(R.id.txtPlaceFrom);
		
		btnAccept = (Button)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stop the countdown first so its time-up handler cannot reject the job while the
				// acceptance is in flight.
				mTimeoutTask.stop();
				// spusti task ktory povoli tlacidla po 10 sekundach
				mEnableButtonsTask.start(10);		
				btnAccept.setEnabled(false);
				btnReject.setEnabled(false);
				
				// Clears the "(n)" suffix written by the countdown.
				btnAccept.setText(getText(R.string.accept).toString());
				acceptJob();
			}
		});
		btnReject = (Button)findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimeoutTask.stop();
				btnAccept.setEnabled(false);
				btnReject.setEnabled(false);
				// removeDialog discards the cached dialog, so onCreateDialog builds a fresh one on
				// each press.
				removeDialog(DIALOG_REJECT_JOB);
				showDialog(DIALOG_REJECT_JOB);
			}
		});
		
		// Example for a 5 s timeout: ticks 0 to 5 show Accept (5) down to Accept (0), onTimeIsUp
		// runs at tick 5, ticks 6 and 7 show nothing, and onAfterTimeout runs at tick 8.
		mTimeoutTask = new TimeoutTask(){
				// refresh progress
				@Override
				void onRefreshProgress(int elapsedTime, int timeout) {
					String text = getText(R.string.accept) + " (" + (timeout - elapsedTime) + ")";
					btnAccept.setText(text);	
				}
				
				// koniec casu
				@Override
				void onTimeIsUp() {
					// With more than one new job in the table, the expired job is rejected at
					// once, notifying the dispatcher, and the next one is shown.
					if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1){
						rejectJob(true);
					}
					btnAccept.setText(getText(R.string.accept).toString());
				}
				
				// po tom co nastal timeout
				@Override
				void onAfterTimeout() {
					// Otherwise, after the 3-second grace, the job is only deleted locally with no
					// rejection message, and nextJob moves on or finishes.
					if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() <= 1){
						rejectJob(false);
					}				
				}
			};
			
			// For a 10 s wait the title counts "- 10s" down to "- 0s", then both buttons are
			// enabled again; the end of its grace does nothing.
			mEnableButtonsTask = new TimeoutTask(){
				@Override
				void onRefreshProgress(int elapsedTime, int timeout) {
					String text = getText(R.string.wait_please) + " - " + (timeout - elapsedTime) + "s";
					setTitle(text);
				}
				
				@Override
				void onTimeIsUp() {
					btnAccept.setEnabled(true);
					btnReject.setEnabled(true);
					setTitle(getText(R.string.new_job).toString());
				}
				
				@Override
				void onAfterTimeout() {}
			};
					
		// The answer expressions come from app settings; an invalid one is logged and replaced by
		// a built-in case-insensitive fallback so voice matching still works.
		try
		{
			patternPositive = Pattern.compile(MyAppUtils.getSttPositiveAnswer(), Pattern.CASE_INSENSITIVE);
		}catch (PatternSyntaxException e)
		{
			MyApp.mLog.writeln("Neplatny vyraz prijatia: " + MyAppUtils.getSttPositiveAnswer(), MyLog.WARNING);
			patternPositive = Pattern.compile("^ano|^\ufffdno|^prij|^pr\ufffdj|^priat|^pria\ufffd", Pattern.CASE_INSENSITIVE);
			e.printStackTrace();
		}
		try
		{
			patternNegative = Pattern.compile(MyAppUtils.getSttNegativeAnswer(), Pattern.CASE_INSENSITIVE);
		}catch (PatternSyntaxException e)
		{
			MyApp.mLog.writeln("Neplatny vyraz odmietnutia: " + MyAppUtils.getSttNegativeAnswer(), MyLog.WARNING);
			patternNegative = Pattern.compile("^nie|^odm|^neprij|^nepr\ufffdj", Pattern.CASE_INSENSITIVE);
			e.printStackTrace();
		}
		
		// zastav zvuk z predchadzajucej zakazky, aby sa nenaakumuloval
		MyAppSoundUtils.stopSpeak();
		
		// Registruj broadcast receivery
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobReserved,new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobCanceled,new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobAccepted,new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewJob,new IntentFilter("sk.quadevio.nca.messages.NewJob"));
	}
	
	@Override
	protected void onStart() {
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onStart", MyLog.WARNING);
		super.onStart();
		
		// Buttons stay disabled until nextJob, run after the service connects, has loaded a job.
		btnAccept.setEnabled(false);
		btnReject.setEnabled(false);
		// Installed on every start and cleared in onStop, so recognition is triggered only while
		// the screen is visible.
		setOnUtteranceCompletedListener();
	}
	
	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		// Jobs are loaded only after binding, because accept and reject send through
		// serviceWrapper.
		nextJob();
	}
	
	
	@Override
	protected void onStop() {
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onStop", MyLog.WARNING);
		super.onStop();
		MyApp.mTTS.setOnUtteranceCompletedListener(null);
		// Also cancel any listening in progress so the microphone is released while hidden.
		mSpeechRecognizer.cancel();
	}
	
	@Override
	protected void onDestroy() {
		MyApp.mLog.writeln("JobConfirmationActivitySTT-onDestroy", MyLog.WARNING);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobReserved);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobCanceled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewJob);
		if (mSpeechRecognizer != null)
		{
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		// The task is static; stop removes its pending ticks from the handler before the reference
		// is dropped.
		if (mTimeoutTask != null){
			mTimeoutTask.stop();
			mTimeoutTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only DIALOG_REJECT_JOB is handled; any other id yields null.
		switch (id){
			case DIALOG_REJECT_JOB:
				String msg = getText(R.string.reject) + " ?";
				dialog = (new MyDialog(this, msg, MyDialog.TYPE_WARNING))
				.setPositiveButton(getText(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Confirming notifies the dispatcher, deletes the job and shows
								// the next one.
								rejectJob(true);
							}
						})
				.setNegativeButton(getText(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Declining the confirmation re-enables both buttons.
								btnAccept.setEnabled(true);
								btnReject.setEnabled(true);
							}
						});
				break;
		}
		return dialog;
	}
	
	//zobrazi pocet prijatych a nespracovanych zakazok v titulku
	private void refreshTitle(){
		// Example: 2 accepted jobs and 3 rows in the new-jobs table give the accepted label with 2
		// and the unprocessed label with 3.
		setTitle(getText(R.string.accepted) + " " + countAccepted + ", " + getText(R.string.unprocessed) + " " + MyApp.mDbHelper.getTableJobs().getNewJobsCount());
	}
	
	/**
	 * prehra dalsiu zakazku po zaplneni datami z databazy
	 */
	private void nextJob(){
		// Clear everything left from the previous job, meaning both timers, any pending download
		// and active recognition, before reading the next row.
		mEnableButtonsTask.stop();
		mTimeoutTask.stop();
		if (mDownloadTask != null) mDownloadTask.cancel(true);
		mDownloadTask = null;
		iRecordingCount = 2;
		if (mSpeechRecognizer != null) mSpeechRecognizer.cancel();
		Cursor cursorJob = MyApp.mDbHelper.getTableJobs().getCursorNewJob();
		// Only the first row is used; an empty cursor ends the screen after the cursor is closed.
		boolean noMoreJobs = cursorJob.getCount() == 0;
		if (!noMoreJobs){
			cursorJob.moveToFirst();
			activeJob = new Job();
			activeJob.fillAttributes(cursorJob);
	
			txtSTT.setText("...");
			txtPlaceFrom.setText(activeJob.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
			
			refreshTitle();
			
			// A timeout of zero or less means the job has no countdown and is answered only by
			// button or voice.
			if (activeJob.getTimeout() > 0) mTimeoutTask.start(activeJob.getTimeout());
			btnAccept.setEnabled(true);
			btnReject.setEnabled(true);
			
			// When the address carries a URL, its audio is downloaded as "<messageServerId>.mp3"
			// and played instead of spoken address text; otherwise TTS reads the address. Either
			// way the START_RECORDING prompt is queued last, and its completion starts listening.
			if (activeJob.getAdressFrom().containsUrl()) {
				final String url = activeJob.getAdressFrom().getUrl();
				mDownloadTask = new DownloadTask(url, activeJob.getMessageServerId() + ".mp3") {
					@Override
					protected void onStart() {
						super.onStart();
						showProgress(JobConfirmationActivitySTT.this);
					}
					
					@Override
					protected void onDone(File file) {
						super.onDone(file);
						if (file != null) {
							MyAppSoundUtils.playSound(MyApp.Sound.NEW_JOB);
							MyAppSoundUtils.playSound(file.getAbsolutePath());
							MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
						} else {
							MyApp.mLog.writeln("Nepodarilo sa stiahnut subor " + url, MyLog.WARNING);
							MyToast.makeText(JobConfirmationActivitySTT.this, R.string.error).show();
						}
					}
				};
				mDownloadTask.execute();
			} else {
				MyAppSoundUtils.playSound(MyApp.Sound.NEW_JOB);
				MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS(), null);
				MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
			}
		}
		cursorJob.close();
		if (noMoreJobs){
			// Nothing is left to confirm, so the screen closes with RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void acceptJob(){
		// Stop speech and listening so a late recognition result cannot act on the job again.
		MyAppSoundUtils.stopSpeak();
		mSpeechRecognizer.cancel();
		// The acceptance is sent twice, with the last flag false and then true; the job stays on
		// screen until the accepted broadcast for it arrives.
		OutgoingMessageUtils.sendAcceptanceOfJob(serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId(), false);
		OutgoingMessageUtils.sendAcceptanceOfJob(serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId(), true);
	}
	
	/**
	 * With sendToDispatcher false the job is dropped without telling the dispatcher; in both cases
	 * it is deleted from the table before nextJob loads the next one.
	 */
	private void rejectJob(boolean sendToDispatcher){
		MyAppSoundUtils.stopSpeak();
		mSpeechRecognizer.cancel();
		if (sendToDispatcher) {
			MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_28).show();
			OutgoingMessageUtils.sendRejectionOfJob(serviceWrapper, activeJob.getDispatcherId(), activeJob.getMessageServerId(), activeJob.getJobServerId());
		}
		MyApp.mDbHelper.getTableJobs().deleteJob(activeJob.getMessageServerId());
		nextJob();
	}

	/**
	 * Countdown run on mHandler once per second: elapsedTime counts ticks from 0, onTimeIsUp fires
	 * when it equals timeout, and onAfterTimeout fires three ticks later, after which the task
	 * stops itself. isTimeUp stays true through the three grace ticks, which receiverNewJob reads.
	 */
	abstract static class TimeoutTask implements Runnable {
		int elapsedTime = 0;
		int timeout = 0;
		boolean isStop = false;
		boolean isTimeUp = false;
		
		abstract void onRefreshProgress(int elapsedTime, int timeout);
		abstract void onTimeIsUp();
		abstract void onAfterTimeout();//po uplynuti trojsekundovej rezervy
		
		@Override
		public void run() {
			// A tick that was already posted when stop ran is ignored here.
			if (isStop) return;
			
			// cas vyprsal
			if (elapsedTime == timeout) {
				isTimeUp = true;
				onTimeIsUp();
				// onTimeIsUp may have stopped the task or started it again for the next job.
				if (!isTimeUp) return;
			}
			
			// trojsekundova rezerva uplynula
			else if (elapsedTime - timeout == 3) {
				stop();
				onAfterTimeout();
				return;
			}
			
			//refreshni hodnotu sekund
			if (timeout >= elapsedTime) {
				onRefreshProgress(elapsedTime, timeout);
			}
			
			//znova pridaj task s oneskorenim 1 sekundy
			elapsedTime++;
			mHandler.postDelayed(this, 1000);
		}
		
		final void start(int timeout) {
			MyApp.mLog.writeln("Timeout START", MyLog.DEBUG);
			this.isStop = false;
			this.elapsedTime = 0;
			this.isTimeUp = false;
			this.timeout = timeout;
			mHandler.post(this);
		}
		/**
		 * Unlike start, keeps elapsedTime, so the countdown continues from where stop left it.
		 */
		final void resume() {
			MyApp.mLog.writeln("Timeout RESUME", MyLog.DEBUG);
			this.isStop = false;
			this.isTimeUp = false;
			mHandler.post(this);
		}
		final void stop() {
			MyApp.mLog.writeln("Timeout STOP", MyLog.DEBUG);
			this.isStop = true;
			this.isTimeUp = false;
			mHandler.removeCallbacks(this);
		}
	}
	
	/**
	 * po povele z TTS spusti STT enginu
	 */
	private void setOnUtteranceCompletedListener()
	{
		// A result of TextToSpeech.ERROR is only logged; voice input then never starts, while the
		// buttons and countdown still work.
		if (MyApp.mTTS.setOnUtteranceCompletedListener(
				new TextToSpeech.OnUtteranceCompletedListener()
				{
					@Override
					public void onUtteranceCompleted(final String utteranceId)
					{
						if (utteranceId.equals(TTS_START_RECORDING))
						{
							// The callback arrives off the UI thread, and SpeechRecognizer must be
							// used from the main thread, so the start is posted there.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Remember which job this listening belongs to, so onResults
									// can discard an answer if the shown job changed meanwhile.
									sttActiveJobMessageServerId = activeJob.getMessageServerId();
									Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
									intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
										JobConfirmationActivitySTT.class.getPackage().getName());
									intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
										RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
									MyApp.mLog.writeln("STT - Spustam nahravanie ", MyLog.DEBUG);
									mSpeechRecognizer.startListening(intent);
								}
							});
						}
					}
				}) == TextToSpeech.ERROR)
		{
			MyApp.mLog.writeln("STT: Nepodarilo sa nastavit listener vyslovnosti TTS", MyLog.ERROR);
		}
	}


	//  **************************************
	//  BROADCAST RECEIVERI
	//  **************************************
	
	final private BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Ignored unless the accepted job is the one on screen.
			long messageServerId = intent.getExtras().getLong("server_id");
			if (activeJob != null && activeJob.getMessageServerId() == messageServerId){
				countAccepted++;
				MyApp.mLog.writeln("STT: Zakazka prijata, serverId:" + messageServerId, MyLog.DEBUG);
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_3).show();
				// After the shown job is confirmed, MsgMsga.rejectJobs is called with the service
				// and the screen closes with RESULT_OK.
				MsgMsga.rejectJobs(serviceWrapper);
				JobConfirmationActivitySTT.this.setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	final private BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long messageServerId = intent.getExtras().getLong("server_id");
			String carName = intent.getExtras().getString("carName");
			// The title is refreshed for any job, since the unprocessed count may have changed.
			refreshTitle();
			if (activeJob != null && activeJob.getMessageServerId() == messageServerId){
				MyApp.mLog.writeln("STT: Zakazka rezervovana, serverId:" + messageServerId, MyLog.DEBUG);
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_4, new String[] { carName }).show();
				// Another car took the shown job, so move to the next one.
				nextJob();
			}
		}
	};

	final private BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			long messageServerId = intent.getExtras().getLong("server_id");
			refreshTitle();
			if (activeJob != null && activeJob.getMessageServerId() == messageServerId){
				MyApp.mLog.writeln("STT: Zakazka zrusena, serverId:" + messageServerId, MyLog.DEBUG);
				MyAppSoundUtils.stopSpeak();
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5).show();
				nextJob();
			}
		}
	};

	final private BroadcastReceiver receiverNewJob = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			refreshTitle();
			// A job arriving during the grace period of an expired countdown rejects the expired
			// job at once, when more than one new job is in the table, instead of waiting for
			// onAfterTimeout.
			if (activeJob != null && activeJob.getTimeout() > 0 && mTimeoutTask.isTimeUp){
				if (MyApp.mDbHelper.getTableJobs().getNewJobsCount() > 1){
					rejectJob(true);
				}
			}
		}
	};
	
	private class MyRecognitionListener implements RecognitionListener
		   {
	
			@Override
			public void onBufferReceived(byte[] buffer)
			{
			}
	
		 @Override
		   public void onError(final int errorCode)
		   {
			   // Cancel first so the recognizer is idle before a retry is queued.
			   mSpeechRecognizer.cancel();
			   String msg = "";
			   // Codes not listed leave msg empty, so an empty text is shown and spoken.
			   switch (errorCode)
			   {
				   case SpeechRecognizer.ERROR_AUDIO:
					   msg += getText(R.string.stt_error_audio); //"audio error";
				   break;
				   case SpeechRecognizer.ERROR_CLIENT:
					   msg += getText(R.string.stt_error_audio);
				   break;
				   case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
					   msg += getText(R.string.stt_error_permissions); //"Insufficient permissions";
				   break;
				   case SpeechRecognizer.ERROR_NETWORK:
					   msg += getText(R.string.stt_error_network); //"Network error";
				   break;
				   case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
					   msg += getText(R.string.stt_error_network_timeout); //"Network timeout";
				   break;
				   case SpeechRecognizer.ERROR_NO_MATCH:
					   msg += getText(R.string.stt_error_no_match); //"No match";
				   break;
				   case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
					   msg += getText(R.string.stt_error_recognizer_busy); //"Recognizer busy";
				   break;
				   case SpeechRecognizer.ERROR_SERVER:
					   msg += getText(R.string.stt_error_server); //"error from server";
				   break;
				   case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
					   msg += getText(R.string.stt_error_speach_timeout); //"Speach timeout";
				   break;
			   }
			   MyApp.mLog.writeln("STT - Chyba:" + errorCode + ", " + msg, MyLog.WARNING);
			   txtSTT.setText(msg);
			   MyAppSoundUtils.speak(msg);
			   // Shares the attempt counter with onResults: from the reset value 2, the first
			   // failure retries and the second returns here.
			   if( --iRecordingCount == 0) return;
			   if (errorCode != SpeechRecognizer.ERROR_NETWORK)
			   {
				   if(mDownloadTask != null)
				   {
					   // For downloaded audio, the earcon named "[PlaceFrom]" is queued instead of
					   // spoken address text.
					   MyApp.mTTS.playEarcon("[PlaceFrom]",TextToSpeech.QUEUE_ADD ,null);
				   }
				   else
				   {
					   MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
				   }
				   MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
			   }
			   else
			   {
				   if(mDownloadTask != null)
				   {
					   MyApp.mTTS.playEarcon("[PlaceFrom]",TextToSpeech.QUEUE_ADD ,null);
				   }
				   else
				   {
					   MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
				   }
				   // For a network error a 10 s silence is queued before the prompt, so listening
				   // restarts later.
				   MyApp.mTTS.playSilence(10000L, TextToSpeech.QUEUE_ADD, null);
				   MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
			   }
		    }
		 @Override
		   public void onResults(final Bundle results)
		   {
			 mSpeechRecognizer.cancel();
			 Matcher matcher = null;
			 // Results for a job other than the one on screen when listening began are dropped.
			 if(activeJob.getMessageServerId() != sttActiveJobMessageServerId)
			 {
				 MyApp.mLog.writeln("Rusim vyhodnotenie vysledkov pretoze aktivna zakazka sa zmenila. STT id=" + sttActiveJobMessageServerId + ", Aktualne id=" + activeJob.getId(),MyLog.WARNING);
				 return;
			 }
			 // The countdown is paused while the answer is evaluated and resumed below if nothing
			 // matched.
			 mTimeoutTask.stop();
			 txtSTT.setText(getText(R.string.processing));
			 MyApp.mLog.writeln("STT spracovanie vysledkov", MyLog.DEBUG);
			   ArrayList<String> lstResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			  if(!lstResult.isEmpty())
			  {
				  MyApp.mLog.writeln("STT ma vysledok", MyLog.DEBUG);
			  }
			  else
			  {
				  MyApp.mLog.writeln("STT nema vysledok", MyLog.DEBUG);
			  }
			   // Alternatives are checked in order, positive before negative for each, and the
			   // first match decides; if alternative 1 matches only the negative expression and
			   // alternative 2 the positive one, the job is rejected.
			   for(int iAlt=0; iAlt<lstResult.size(); iAlt++)
			   {
				   MyApp.mLog.writeln("STT vysledok " + (iAlt+1) + ". " + lstResult.get(iAlt),MyLog.DEBUG);
				   // find searches anywhere in the text; anchors such as ^ in the expressions
				   // restrict a match to the start.
				   matcher = patternPositive.matcher(lstResult.get(iAlt));
				    Log.i("GROUP COUNT", matcher.groupCount() + "");
				    if (matcher.find()) {
				     Log.i("ZHODA", matcher.group(0));
				     acceptJob();
				     return;
				    }
				    matcher = patternNegative.matcher(lstResult.get(iAlt));
				    if (matcher.find()) {
				     Log.i("ZHODA", matcher.group(0));
				     rejectJob(true);
				     return;
				    }
			   }
			   // With no usable answer the countdown, where the job has one, continues, so the job
			   // still times out if the driver stays silent.
			   if (activeJob.getTimeout() > 0) mTimeoutTask.resume();
			   txtSTT.setText(getText(R.string.stt_error_no_match));
			   MyAppSoundUtils.speak(getText(R.string.stt_error_no_match).toString());
			   // Same attempt counter as onError; after the second failure the job is left to the
			   // buttons or the countdown.
			   if( --iRecordingCount == 0) return;
			   if (mDownloadTask != null)
			   {
				   MyApp.mTTS.playEarcon("[PlaceFrom]",TextToSpeech.QUEUE_ADD ,null);
			   }
			   else
			   {
				   MyAppSoundUtils.speak(activeJob.getAdressFrom().getTTS());
			   }
			   MyAppSoundUtils.speak(getText(R.string.speak_now).toString(), TTS_START_RECORDING);
		   }

		 @Override
		   public void onRmsChanged(final float rmsdB)
		   {

		   }
		@Override
		public void onReadyForSpeech(final Bundle params)
		{
			MyApp.mLog.writeln("STT - nahravam odpoved ",MyLog.DEBUG);

			txtSTT.setText(getText(R.string.speak_now));
			// The beep marks that the microphone is open.
			MyAppSoundUtils.playSound(MyApp.Sound.BEEP, 0L);
		}
		@Override
		public void onPartialResults(Bundle partialResults)
		{
			Log.d("Speech", "onPartialResults");
		}
		@Override
		public void onEvent(int eventType, Bundle params)
		{
		}
		@Override
		public void onEndOfSpeech()
		{
			MyApp.mLog.writeln("STT - koniec rozpravania",MyLog.DEBUG);
			
		}
		@Override
		public void onBeginningOfSpeech()
		{
			MyApp.mLog.writeln("STT - zaciatok rozpravania",MyLog.DEBUG);
			
		}
	};

	@Override
	public void onBackPressed()
	{
		// Tlacidlo spat je zakazane
	}


}
