/*
 * Handles a message that removes an order by server id. parse reads the id from the second ';'
 * field. action first deletes the matching order and, when none was deleted, deletes a job with
 * that id instead. Only an order deletion broadcasts OrderReserved; otherwise a warning is logged.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgOrdr implements ISocketMessage{
	
	public static final String PREFIX = "ordr";
	
	private long messageServerId;
	private String notification;

	public synchronized boolean parse(String msg) {
		
		notification = IncomingMessageUtils.parseSuffix(msg);
		if (notification == null) {
			return false;
		}
		
		String[] arrList = msg.split(";");
		
		try {
			// For "x;17;y" this yields 17; a non-numeric value rejects the message.
			messageServerId = Long.parseLong(arrList[1]);
		} catch (NumberFormatException e) {
			Log.e(this.getClass().getName(),e.getMessage());
			return false;
		}
		
		return true;
	}

	public synchronized boolean action(LocalService localService) {
		
		MyApp.mLog.writeln("Objednavka zamietnuta, serverId:" + messageServerId, MyLog.DEBUG);
		boolean deletedOrder = MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId);
		if (!deletedOrder) {
			// The result of the job deletion is not read, so the warning below is logged whether
			// or not a job was removed.
			MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId);
		}
		
		if (deletedOrder) {
			Intent intent = new Intent("sk.quadevio.nca.messages.OrderReserved");		
			intent.putExtra("server_id", messageServerId);
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			
		} else
			MyApp.mLog.writeln("Objednavka nebola vymazana, serverId:" + messageServerId, MyLog.WARNING);
		
		return true;
	}
	
	public boolean doActionInTask() {
		return false;
	}
	

	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

}
