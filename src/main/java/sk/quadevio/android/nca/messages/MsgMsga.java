/*
 * Handles a "msga" message, which confirms that the server accepted a job. parse reads the job's
 * server id from field 1. action stamps date_accept on the matching jobs row and broadcasts
 * JobAccepted. When auto-acceptance is on, action also turns it off, shows a toast, reads out the
 * pickup address and calls the public static rejectJobs to turn down every job still waiting.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public class MsgMsga implements ISocketMessage {

	public static final String PREFIX = "msga";
	private final ContentValues values = new ContentValues(1);
	private long messageServerId;
	private String notification;

	@Override
	public synchronized boolean parse(String text) {
		notification = IncomingMessageUtils.parseSuffix(text);
		if (notification == null) {
			return false;
		}

		String rows[] = text.split(";");
		try {
			messageServerId = Long.parseLong(rows[1]);
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public synchronized boolean action(LocalService service) {
		MyApp.mLog.writeln("Potvrdene prijatie zakazky, ID: " + messageServerId,
				MyLog.INFO);

		values.clear();
		values.put("date_accept", MyAppUtils.now());
		MyApp.mDbHelper.update("jobs", values, "server_id"
				+ "=" + messageServerId);
		
		Intent intent = new Intent("sk.quadevio.nca.messages.JobAccepted");
		
		// Auto-acceptance covers one job only: the setting is switched off as soon as an
		// acceptance is confirmed.
		if (MyAppUtils.isAutoAcceptance()) {
			MyAppUtils.saveAutoAcceptance(false);
			MyApp.mLog.writeln("Zakazka prijata automaticky, serverId:" + messageServerId, MyLog.DEBUG);
			MyAppSoundUtils.stopSpeak();
			Bundle bundle = new Bundle();

			// The toast is requested through the service's connection handler, using a bundle that
			// holds the action code and the message key.
			Message m = service.mConnectionHandler.obtainMessage();
			bundle.putInt("action", LocalService.ACTION_TOAST);
			bundle.putSerializable("message", MyApp.MyMessage.MESSAGE_3);
			m.setData(bundle);
			service.mConnectionHandler.sendMessage(m);

			// The last row of the accepted-jobs cursor supplies the address that is spoken.
			Cursor cursor = MyApp.mDbHelper.getTableJobs().getCursorAcceptedJobs();
			if (cursor.getCount() > 0) {
				cursor.moveToLast();
				Job job = new Job();
				job.fillAttributes(cursor);
				MyAppSoundUtils.speak(job.getAdressFrom().getTTS(), null);
			}
			cursor.close();
			
			rejectJobs(new ServiceWrapper(service));
			// This extra is set only on the auto-acceptance path, so it lets receivers recognise
			// an automatic acceptance.
			intent.putExtra("autoAcceptance", true);
		}
		
		intent.putExtra("server_id", messageServerId);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);

		return true;
	}
	
	/**
	 * For each row of the new-jobs cursor, sends a rejection to the server and deletes that jobs
	 * row by server_id. With no new jobs, the loop body never runs.
	 */
	public static void rejectJobs(ServiceWrapper serviceWrapper) {
		Cursor cursorLastJob = MyApp.mDbHelper.getTableJobs()
				.getCursorNewJobs();
		cursorLastJob.moveToFirst();
		while (!cursorLastJob.isAfterLast()) {
			long dispatcherId = cursorLastJob.getLong(cursorLastJob
					.getColumnIndex("dispatcher_id"));
			long serverId = cursorLastJob.getLong(cursorLastJob
					.getColumnIndex("server_id"));
			long jobId = cursorLastJob.getLong(cursorLastJob
					.getColumnIndex("job_id"));

			OutgoingMessageUtils.sendRejectionOfJob(serviceWrapper, dispatcherId,
					serverId, jobId);

			MyApp.mDbHelper.delete("jobs",
					"server_id", serverId);
			cursorLastJob.moveToNext();
		}
		cursorLastJob.close();
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
