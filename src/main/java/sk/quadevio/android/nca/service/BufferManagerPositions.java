/*
 * Buffer manager for "pos" and "drvend" position records. It keeps the default 10-second resend
 * timeout and does nothing per send. In stop mode it sets its done flag and stops the service once
 * the message manager is also done.
 */
package sk.quadevio.android.nca.service;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

public class BufferManagerPositions extends AbstractBufferManager {

	public static boolean isSendingDone = false;

	@Override
	protected void onSendingIsDone() {
		if (LocalService.isStopMode()) {
			MyApp.mLog.writeln("Pozicie z bufra odoslane", MyLog.DEBUG);
			isSendingDone = true;
			if (BufferManagerMessages.isSendingDone) {
				MyApp.mLog.writeln(
						"Manazer pozicii ukoncuje sluzbu", MyLog.DEBUG);
				mService.stopSelf();
			}

	}
	}

	@Override
	synchronized public void restart(long paInterval) {
		MyApp.mLog.writeln("Manazer pozicii - restart", MyLog.DEBUG);
		super.restart(paInterval);
	}

	@Override
	protected void onMessageSent(String pMessage) {
	}

	public BufferManagerPositions(LocalService pService) {
		super(pService);

		mPrefix = new String[] { "pos", "drvend" };
		// Resetting the static flag means a new instance counts as undrained until its own buffer
		// empties.
		isSendingDone = false;

		this.timeoutMessageInMillis = MyAppUtils
				.getBufferPosTimeoutInMinutes() * 60 * 1000;

		MyApp.mLog.writeln(
				"Timeout buffra pozicii je " + MyAppUtils.getBufferPosTimeoutInMinutes()
						+ " min.", MyLog.INFO);
	}

}
