/*
 * Handles a "msgid" message, in which the server assigns its own id to a message sent from this
 * device. parse takes the local row id from field 1 and the server id from field 2. action copies
 * that server id into the matching messages_sent row, and getReply acknowledges the notification.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgMsgId implements ISocketMessage {

	public static final String PREFIX = "msgid";

	private String notification;

	private long id;
	ContentValues values = new ContentValues(1);

	@Override
	public synchronized boolean parse(String message) {
		notification = IncomingMessageUtils.parseSuffix(message);
		if (notification == null) {
			return false;
		}

		String[] stringRows = message.split(";");

		id = Long.parseLong(stringRows[1]);
		values.clear();
		values.put("server_id", stringRows[2]);
		return true;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
		boolean ret = false;

		try {
			// The row is matched on the local _id, and exactly one changed row counts as success.
			// Zero rows is only logged as a warning, and action still returns true; only a
			// SQLException makes it return false.
			if (db.update("messages_sent", values,
					"_id=" + id, null) == 1) {
				MyApp.mLog.writeln("Sprava (ID=" + id
						+ ") bola aktualizovana. Server ID="
						+ values.getAsLong("server_id"),
						MyLog.DEBUG);
			} else {

				MyApp.mLog.writeln("Sprava nebola aktualizovana",
						MyLog.WARNING);
			}
			ret = true;
		} catch (SQLException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		return ret;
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
