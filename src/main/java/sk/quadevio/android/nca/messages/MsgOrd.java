/*
 * Handles an order message whose fields OrderParser turns into one row for the orders table. parse
 * keeps the message suffix as the notification and stores the parsed columns; action inserts that
 * row and, on success, broadcasts NewOrder with the order's server_id and place_from. getReply
 * acknowledges with the notification and the current time. parse must run before action and
 * getReply, because they read the fields it sets.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.parsers.IMessageParser;
import sk.quadevio.android.nca.messages.parsers.OrderParser;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgOrd implements ISocketMessage {

	public static final String PREFIX = "ord";
	
	private ContentValues values = null;
	private String notification;
	
	public synchronized boolean parse(String msg) {
		notification = IncomingMessageUtils.parseSuffix(msg);
			// A null suffix rejects the message and leaves values as the last successful parse
			// left them.
			if (notification == null) {
			return false;
		}

		IMessageParser parser = new OrderParser();
		// This empty ContentValues is replaced at once by the parser's result.
		values = new ContentValues();
		values = parser.parse(msg);
		return true;
	}

	public synchronized boolean action(LocalService localService) {
		
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
		try {
			// insertOrThrow throws SQLException instead of returning -1, so the broadcast below
			// runs only after a row was written; "date_receipt" is the column SQLite may set to
			// null if values is empty.
			long orderId = db.insertOrThrow("orders", "date_receipt",
					values);
			MyApp.mLog.writeln("Objednavka ulozena, interne id = " + orderId, MyLog.DEBUG);
			Intent intent = new Intent("sk.quadevio.nca.messages.NewOrder");		
			intent.putExtra("server_id", values.getAsLong("server_id"));
			intent.putExtra("place_from", values.getAsString("place_from"));
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			

		} catch (SQLException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			// Only an error text containing "constraint failed" gets the extra warning that the id
			// was already processed; any other SQLException is just logged.
			if (e.getMessage() != null && e.getMessage().contains("constraint failed")) {
				MyApp.mLog.writeln("Server poslal ID kt. uz bolo raz spracovane!", MyLog.WARNING);
			}
		}
		
		// The result is true whether or not the insert succeeded.
		return true;
	}
	
	public boolean doActionInTask() {
		return false;
	}

	public synchronized String getReply() {
		// The time is formatted with the server pattern yyyy-MM-dd HH:mm:ss and appended after a
		// ';'.
		return OutgoingMessageUtils.getMessageNotification(notification)
				+ ";" + MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow());
	}

}
