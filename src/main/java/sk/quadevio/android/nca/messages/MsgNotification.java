/*
 * Handles a "not" message: a bare notification id from the server, for which no reply is sent.
 * action compares the id with the pending login message and with two event codes, and broadcasts a
 * login or event notice when one matches. It then uses the id to clear a matching entry from the
 * position buffer or the message buffer.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgNotification implements ISocketMessage {

	public static final String PREFIX = "not";
	public static final String COLUMN_SERVER_ID = "serverId";

	private String notification;

	@Override
	public synchronized boolean parse(String message) {
		notification = IncomingMessageUtils.parseSuffix(message);
		return notification != null;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		// Ak bolo zariadenie prihlasene
		if (notification.equals(String.valueOf(MyAppUtils.getLoginMessageId()))) {
			// Login success is announced only once the device has been accepted, and the stored
			// orders are cleared first.
			if (LocalService.isDeviceAccepted()) {
				MyApp.mLog.writeln("Server prihlasil zariadenie", MyLog.DEBUG);
				MyApp.mDbHelper.getTableOrders().deleteAll();

				Intent intent = new Intent("sk.quadevio.nca.messages.LoginSuccesfulEvent");
				LocalBroadcastManager.getInstance(MyApp.mContext)
						.sendBroadcast(intent);
			}

		} else if (notification.equals(String
				.valueOf(OutgoingMessageUtils.EVENT_1))
				|| notification.equals(String
						.valueOf(OutgoingMessageUtils.EVENT_2))) {
			Intent intent = new Intent("sk.quadevio.nca.messages.Event");
			intent.putExtra("EVENT_CODE", Integer.valueOf(notification));
			LocalBroadcastManager.getInstance(MyApp.mContext)
					.sendBroadcast(intent);
		}

		// Every notification reaches this step. removeMessageFromBuffer is called on the position
		// buffer if it has the id, otherwise on the message buffer. A non-numeric id is only
		// logged.
		try {
			long noteId = Long.parseLong(notification);
			if (service.getBufferPositions() != null
					&& service.getBufferPositions().hasId(noteId)) {
				service.getBufferPositions().removeMessageFromBuffer();
			} else if (service.getBufferMessages() != null
					&& service.getBufferMessages().hasId(noteId)) {
				service.getBufferMessages().removeMessageFromBuffer();
			}

		} catch (NumberFormatException e) {
			MyApp.mLog.writeln("Zly format cisla " + notification,
					MyLog.ERROR);
		}
		return false;
	}

	@Override
	public synchronized String getReply() {
		return null;
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
