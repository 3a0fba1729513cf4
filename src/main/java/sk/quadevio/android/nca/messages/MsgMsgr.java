/*
 * Handles a "msgr" message, which reports that a job or order was given to another vehicle. parse
 * reads the server id from field 1 and, when present, a car id from field 2. action deletes the
 * matching job, or failing that the matching order, and broadcasts which one was reserved.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgMsgr implements ISocketMessage {

	public static final String PREFIX = "msgr";
	private String notification;
	private long messageServerId;
	/**
	 * carId stays 0 when the message has no car id, and that 0 is then passed to getCarName.
	 */
	private long carId = 0;

	public MsgMsgr() {
	}

	@Override
	public synchronized boolean parse(String text) {
		notification = IncomingMessageUtils.parseSuffix(text);
		if (notification == null) {
			return false;
		}

		String rows[] = text.split(";");
		try {
			messageServerId = Long.parseLong(rows[1]);
			// A car id is read only when there are more than three fields. For example,
			// "msgr;55;7;x" sets carId to 7, while "msgr;55;7" leaves it at 0.
			if (rows.length > 3) {
				carId = Long.parseLong(rows[2]);
			}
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
		MyApp.mLog.writeln(
				"Zakazka/Objednavka priradena inemu vodicovi, ID: "
						+ messageServerId, MyLog.INFO);
		// Jobs are tried before orders. If neither delete succeeds, a JobReserved broadcast with
		// the car name is still sent, so receivers are told in every case.
		if (MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId)) {
			String carName = MyApp.mDbHelper.getCarName(carId);
			MyApp.mLog.writeln("Zakazku zrusilo vozidlo: " + carName, true);
			Intent intent = new Intent("sk.quadevio.nca.messages.JobReserved");
			intent.putExtra("server_id", messageServerId);
			intent.putExtra("carName", carName);
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(
					intent);
		} else {
			MyApp.mLog.writeln("Zakazka nebola vymazana, ID: "
					+ messageServerId, MyLog.WARNING);
			if (MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId)) {
				Intent intent = new Intent("sk.quadevio.nca.messages.OrderReserved");
				intent.putExtra("server_id", messageServerId);
				LocalBroadcastManager.getInstance(MyApp.mContext)
						.sendBroadcast(intent);
			} else {
				MyApp.mLog.writeln("Objednavka nebola vymazana, ID: "
						+ messageServerId, MyLog.WARNING);

				String carName = MyApp.mDbHelper.getCarName(carId);
				MyApp.mLog.writeln("Zakazku zrusilo vozidlo: " + carName, true);
				Intent intent = new Intent("sk.quadevio.nca.messages.JobReserved");
				intent.putExtra("server_id", messageServerId);
				intent.putExtra("carName", carName);
				LocalBroadcastManager.getInstance(MyApp.mContext)
						.sendBroadcast(intent);
			}
		}
		return true;
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}
}
