/*
 * parse reads the message's server id from field 2 and the delivery time from field 3. action
 * writes that time into messages_sent, reads the row back and broadcasts the text, the send and
 * receipt times and the dispatcher name.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

/*
 * Server potvrdil dorucenie odoslanej spravy
 */
public class MsgMsgn implements ISocketMessage {

	public static final String PREFIX = "msgn";
	/**
	 * These constants serve both as the column names read from the cursor and as the extra keys of
	 * the SentMessageReceived broadcast.
	 */
	public static final String DATA_MESSAGE = "message";
	public static final String DATA_DATE_SENT = "date_sent";
	public static final String DATA_DATE_RECEIPT = "date_receipt";
	public static final String DATA_DISPATCHER = "name";

	private String notification;
	ContentValues values = new ContentValues(1);

	private long messageServerId;

	@Override
	public synchronized boolean parse(String text) {
		notification = IncomingMessageUtils.parseSuffix(text);
		if (notification == null) {
			return false;
		}

		String rows[] = text.split(";");

		Date dateReceipt;
		try {
			messageServerId = Long.parseLong(rows[2]);
			// The date must match the server date format and is stored as epoch milliseconds. A
			// bad number or date makes parse return false.
			dateReceipt = MyDateUtils.getDateFormatServer().parse(rows[3]);
			values.clear();
			values.put("date_receipt",
					dateReceipt.getTime());
		} catch (ParseException e) {
			Log.e(getClass().getName(), e.getMessage());
			return false;
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		boolean ret = false;
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();

		try {

			// The row is matched on server_id rather than the local _id, so it depends on the
			// server id that a msgid message stored earlier.
			db.update("messages_sent", values,
					"server_id" + "=" + messageServerId,
					null);
			Cursor mCursor = MyApp.mDbHelper.getTableSent()
					.getCursorSentMessage(messageServerId);
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				String message = mCursor.getString(mCursor
						.getColumnIndex(DATA_MESSAGE));

				long date_sent = mCursor.getLong(mCursor
						.getColumnIndex(DATA_DATE_SENT));
				long date_receipt = mCursor.getLong(mCursor
						.getColumnIndex(DATA_DATE_RECEIPT));
				String dispecer = mCursor.getString(mCursor
						.getColumnIndex(DATA_DISPATCHER));
				Intent intent = new Intent("sk.quadevio.nca.messages.SentMessageReceived");
				intent.putExtra(DATA_MESSAGE, message);
				intent.putExtra(DATA_DATE_SENT, date_sent);
				intent.putExtra(DATA_DATE_RECEIPT, date_receipt);
				intent.putExtra(DATA_DISPATCHER, dispecer);

				LocalBroadcastManager.getInstance(MyApp.mContext)
						.sendBroadcast(intent);
			} else {

				// A missing row is only logged, and action still returns true; only a SQLException
				// makes it return false.
				MyApp.mLog.writeln(
						"Trieda MsgMsgn - Odoslana sprava so ID: "
								+ messageServerId + " neexistuje",
						MyLog.ERROR);
			}
			mCursor.close();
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
