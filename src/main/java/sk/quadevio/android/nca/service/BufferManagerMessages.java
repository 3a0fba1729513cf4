/*
 * Buffer manager for dispatch protocol messages, which counts how many times a message goes
 * unacknowledged. Each send increments a counter and each removal resets it. When the counter
 * passes the configured limit, a ping is run and the socket is closed so the service reconnects to
 * another server. In stop mode it sets its done flag and stops the service once the position
 * manager is also done.
 */
package sk.quadevio.android.nca.service;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

public class BufferManagerMessages extends AbstractBufferManager {

	/**
	 * Static, so it is shared across instances and reset by clean() as well as by removals.
	 */
	private static int unsentMessageCount = 0;

	static boolean isSendingDone = false;

	@Override
	protected void onSendingIsDone() {
		if (LocalService.isStopMode()) {
			MyApp.mLog.writeln("Spravy z bufra odoslane", MyLog.DEBUG);
			isSendingDone = true;
			if (BufferManagerPositions.isSendingDone) {
				MyApp.mLog.writeln(
						"Manazer sprav ukoncuje sluzbu", MyLog.DEBUG);
				mService.stopSelf();
			}

		}
	}

	@Override
	synchronized public void restart(long paInterval) {
		MyApp.mLog.writeln("Manazer sprav - restart", MyLog.DEBUG);
		super.restart(paInterval);
	}

	@Override
	synchronized public void removeMessageFromBuffer() {
		super.removeMessageFromBuffer();
		BufferManagerMessages.unsentMessageCount = 0;
	}

	@Override
	protected void onMessageSent(String pMessage) {
		unsentMessageCount++;
		// With a limit of 3, sends one to three are logged and the fourth triggers the reconnect
		// and a reset to zero.
		if (unsentMessageCount <= MyAppUtils.getUnsentMessageCount()) {
			MyApp.mLog.writeln("Odosielam spravu " + pMessage + " " + unsentMessageCount + "x",
					MyLog.DEBUG);
		} else {
			new PingAsyncTask().execute();
			MyApp.mLog.writeln("Manazer sprav zatvara pripojenie na server",
					MyLog.WARNING);
			mService.closeCommunicationSocket(LocalService.RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
			BufferManagerMessages.unsentMessageCount = 0;
		}

	}

	public BufferManagerMessages(LocalService pService) {
		super(pService);

		mPrefix = new String[] { "msg", "msgn", "msgloc", "evt", "login",
				"logout", "getstands", "getond", "standenter", "standexit",
				"getstand", "jobfinish", "calljob", "callrcv" };
		isSendingDone = false;

		// Resend interval in seconds for timeoutTask.
		this.timeout = MyAppUtils.getTimeoutMessage();
		// Minutes are converted to milliseconds, e.g. 5 gives 300000.
		this.timeoutMessageInMillis = MyAppUtils
				.getBufferMsgTimeoutInMinutes() * 60 * 1000;

		MyApp.mLog.writeln(
				"Timeout buffra sprav je " + MyAppUtils.getBufferMsgTimeoutInMinutes()
						+ " min.", MyLog.INFO);
	}

	public static void clean() {
		BufferManagerMessages.unsentMessageCount = 0;
	}


}
