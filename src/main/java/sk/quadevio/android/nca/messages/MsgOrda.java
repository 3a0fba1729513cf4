/*
 * Handles a confirmation that carries an order's server id. parse takes that id from the second
 * ';' field; action looks up the stored order, copies it into a Job stamped with the accept time,
 * and saves it. Only when the save gives a positive id is the order row deleted and JobAccepted
 * broadcast. OrderAccepted is broadcast in every case, even when no order was found.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.domain.Order;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgOrda  implements ISocketMessage {
	
	public static final String PREFIX = "orda";
	private long messageServerId;
	private String notification;

	public synchronized boolean parse(String msg) {
		
		notification = IncomingMessageUtils.parseSuffix(msg);
		
		if (notification == null) {
			return false;
		}
		
		// For a message like "x;42;y" the second field gives messageServerId 42; a non-numeric
		// value rejects the message.
		String[] tmpArr = msg.split(";");
		
		try {
			messageServerId = Long.parseLong(tmpArr[1]);
		} catch (NumberFormatException e) {
			Log.e(this.getClass().getName(),e.getMessage());
			return false;
		}
		return true;
	}

	public synchronized boolean action(LocalService localService) {
		
		MyApp.mLog.writeln("Potvrdena objednavka, serverId:" + messageServerId, MyLog.INFO);

		// The order is matched on its server_id column.
		Order order = MyApp.mDbHelper.getTableOrders().loadOrder("server_id", messageServerId);

		if (order != null) {
			Job job = new Job();
			job.fillAttributes(order);
			job.setDateAccept(MyAppUtils.now());
			long jobId = MyApp.mDbHelper.getTableJobs().saveJob(job);
			
			// A positive id counts as a saved job; otherwise the order row stays in place.
			if (jobId > 0) {
				
				MyApp.mLog.writeln("Vymazavam objednavku, serverId:"
						+ messageServerId, MyLog.DEBUG);
				MyApp.mDbHelper.delete("orders", "server_id", messageServerId);
				Intent intent = new Intent("sk.quadevio.nca.messages.JobAccepted");		
				intent.putExtra("server_id", messageServerId);
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			
			} else
				MyApp.mLog.writeln(
						"Nepodarilo sa ulozit zakazku, serverId:"
								+ job.getMessageServerId(), MyLog.ERROR);

		} else
			MyApp.mLog.writeln("Objednavka==null", MyLog.WARNING);
		
		// This runs after both branches, so listeners learn of the confirmation even if the order
		// was missing or the job save failed.
		Intent intent = new Intent("sk.quadevio.nca.messages.OrderAccepted");		
		intent.putExtra("server_id", messageServerId);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			

		return true;
	}
	
	public boolean doActionInTask() {
		return false;
	}

	public synchronized String getReply() {
		// Unlike MsgOrd, the reply carries only the notification, without a time.
		return OutgoingMessageUtils.getMessageNotification(notification);
	}
	

}
