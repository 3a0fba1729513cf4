/*
 * Handles an "ond" message listing the dispatchers that are online. It rebroadcasts their ids
 * inside the app as a long array and acknowledges the notification.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;

public class MsgOnlineDispatchers implements ISocketMessage {

	public static final String PREFIX = "ond";
	public static final String EXTRA_ONLINE_IDS = "sk.quadevio.nca.messages.OnlineIds";

	private String notification;

	private long[] onlineIds;

	public MsgOnlineDispatchers() {
	}

	@Override
	public synchronized boolean parse(String text) {
		notification = IncomingMessageUtils.parseSuffix(text);
		if (notification == null) {
			return false;
		}

		String stringIds[] = text.split(";");

		// The array is as long as the split message, but the loop fills only the inner positions,
		// so the first and last entries stay 0. For example, "ond;4;9;x" yields {0, 4, 9, 0}.
		onlineIds = new long[stringIds.length];
		
		try {
			// prvy a posledny prvok sa preskakuju
			for (int i = 1; i < stringIds.length - 1; i++) {
					onlineIds[i] = Long.parseLong(stringIds[i]);
			}
		} catch (NumberFormatException e) {
			Log.e("MsgGetOnlineDispatchers", "" + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		Intent intent = new Intent("sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent");
		intent.putExtra(EXTRA_ONLINE_IDS,
				onlineIds);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
		return true;
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

}
