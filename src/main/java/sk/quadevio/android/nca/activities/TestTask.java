/*
 * Thread that runs a scripted job from start to finish without user input. It sends job
 * acceptance, a place-to message, deletes the local job, then sends a final message built with the
 * ride's start time and the current time. If no job remains afterwards, it also reports the car as
 * free and refreshes the UI on the main thread. Steps are spaced by MyAppUtils.getTestSleep(), and
 * the IDs come from extras on the intent passed to the constructor.
 */
package sk.quadevio.android.nca.activities;

import android.content.Intent;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public class TestTask extends Thread {
	private final MainActivity activity;
	private final ServiceWrapper serviceWrapper;
	private final long messageServerId;
	private final long dispatcherId;
	private final long jobServerId;

	public TestTask(final MainActivity activity, final ServiceWrapper serviceWrapper,
			final Intent intent) {
		this.serviceWrapper = serviceWrapper;
		this.activity = activity;
		// Missing extras default to -1 and are sent as they are.
		messageServerId = intent.getLongExtra("server_id", -1);
		dispatcherId = intent.getLongExtra("dispatcher_id", -1);
		jobServerId = intent.getLongExtra("job_id", -1);
	}

	@Override
	public void run() {

		MyApp.mLog.writeln("TEST: Zaciatok testu(sleep = " + MyAppUtils.getTestSleep() + " ms)", MyLog.DEBUG, "TEST");

		MyApp.mLog.writeln("TEST: Automaticky prijem zakazky", MyLog.DEBUG, "TEST");
		OutgoingMessageUtils.sendAcceptanceOfJob(serviceWrapper, dispatcherId, messageServerId, jobServerId, true);

		try {
			// An interrupt is only printed; the sequence carries on, so interrupting the thread
			// does not stop the test.
			Thread.sleep(MyAppUtils.getTestSleep());
		} catch (final InterruptedException e1) {
			e1.printStackTrace();
		}

		MyApp.mLog.writeln("TEST: Zakaznik nastupil", MyLog.DEBUG, "TEST");
		serviceWrapper.sendMessage(OutgoingMessageUtils.getMessagePlaceTo(messageServerId, "", 0.0, 0.0), true);

		try {
			Thread.sleep(MyAppUtils.getTestSleep());
		} catch (final InterruptedException e1) {
			e1.printStackTrace();
		}

		// The local job is removed before the next message and before the hasJob check, so that
		// check sees the database without this job.
		MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId);

		MyApp.mLog.writeln("TEST: Zakaznik plati", MyLog.DEBUG, "TEST");
		// The start time comes from LocalService.mRide, and the end time is now.
		String buf = OutgoingMessageUtils.getMessageMsgn(dispatcherId, messageServerId, jobServerId, true, true,
				false, true, LocalService.mRide.getStartTime(), MyAppUtils.now(), 0.0, 0.0, "");
		serviceWrapper.sendMessage(buf, true);

		try {
			Thread.sleep(MyAppUtils.getTestSleep());
		} catch (final InterruptedException e1) {
			e1.printStackTrace();
		}

		// The car is reported free only when no other job is left.
		if (!MyAppUtils.hasJob()) {
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);

			// Views may only be changed on the main thread, so the status and jobs-title refresh
			// are posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.refreshStatus();
					activity.getPageMenu().refreshJobsTitle();
				}
			});
		}

		MyApp.mLog.writeln("TEST: Dokoncena zakazka serverID:" + messageServerId, MyLog.INFO);

		try {
			Thread.sleep(MyAppUtils.getTestSleep());
		} catch (final InterruptedException e1) {
			e1.printStackTrace();
		}

		MyApp.mLog.writeln("TEST: Koniec testu", MyLog.DEBUG, "TEST");

	}
}
