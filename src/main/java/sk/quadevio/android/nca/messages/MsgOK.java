/*
 * Handles the server's "OK" message, whose suffix carries the server's current time. parse works
 * out the clock offset between server and device. action marks the device accepted and shows the
 * connected notification. It then saves the server time, clears stored orders and broadcasts
 * ServerTimeUpdated followed by DeviceAccepted.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgOK implements ISocketMessage {

	public static String PREFIX = "OK";
	private Date dateServer = null;

	@Override
	public synchronized boolean parse(String text) {

		String dateString = IncomingMessageUtils.parseSuffix(text);
		try {
			dateServer = MyDateUtils.getDateFormatServer().parse(dateString);
			// The offset is server time minus local time. For example, a server time of 10:00:05
			// against a local 10:00:00 gives +5000 ms.
			MyApp.mTimeCorrection = dateServer.getTime()
					- new Date().getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An unparseable date leaves dateServer null, and parse returns false. action reads
		// dateServer, so it needs a successful parse first.
		return dateServer != null;
	}

	/**
	 * reakcia na server
	 */
	@Override
	public synchronized String getReply() {
		return null;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		LocalService.setDeviceAccepted(true);

		MyApp.mLog.writeln(
				"Aplikacny server je pripojeny", MyLog.INFO);
		MyApp.mLog.writeln(
				"Datum a cas na serveri: "
						+ MyDateUtils.dateFormat.format(dateServer), MyLog.DEBUG);

		MyApp.mLog.writeln(
				"Server povolil zariadenie id:" + MyAppUtils.getLoggedInDevice(), MyLog.DEBUG);

		MyApp.mNotificationHelper.showPermanentNotification(0,
				MyApp.mContext.getText(R.string.server_connected), false);

		MyAppUtils.saveServerTime(dateServer.getTime());

		MyApp.mDbHelper.getTableOrders().deleteAll();

		Intent intent = new Intent("sk.quadevio.nca.messages.ServerTimeUpdated");
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);

		intent = new Intent("sk.quadevio.nca.messages.DeviceAccepted");
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
		return false;
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
