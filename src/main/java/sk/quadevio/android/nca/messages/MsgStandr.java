/*
 * Handles a message with no payload beyond its suffix: parse succeeds when the suffix is present,
 * action broadcasts StandRejectJob, and getReply acknowledges with the notification.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;

public class MsgStandr implements ISocketMessage{
	
	public static String PREFIX = "msgstandr";
	
	private String notification;

	public synchronized boolean parse(String msg) {
		
		notification = IncomingMessageUtils.parseSuffix(msg);
		
		return notification != null;
	}

	public synchronized boolean action(LocalService localService) {
		
		Intent intent = new Intent("sk.quadevio.nca.messages.StandRejectJob");
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			

		return true;
	}

	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	public boolean doActionInTask() {
		return false;
	}

}
