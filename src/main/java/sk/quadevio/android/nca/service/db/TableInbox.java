/*
 * Stores received messages and answers queries about them for the logged-in session. A message is
 * shown when its car or its driver matches the logged-in car or driver, and it counts as unread
 * while date_read is null. The message queries join dispatchers to add the sender's name.
 */
package sk.quadevio.android.nca.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sk.quadevio.android.nca.MyAppUtils;

public class TableInbox extends AbstractTable {

	public final static String NAME = "messages_inbox";
	public final static String COLUMN_DISPATCHER_ID = "dispatcher_id";
	public final static String COLUMN_DRIVER_ID = "driver_id";
	public final static String COLUMN_CAR_ID = "car_id";
	public final static String COLUMN_MESSAGE_SERVER_ID = "server_id";
	public final static String COLUMN_DATE_SENT = "date_sent";
	public final static String COLUMN_DATE_RECEIPT = "date_receipt";
	public final static String COLUMN_DATE_REPLY = "date_reply";
	public final static String COLUMN_DATE_READ = "date_read";
	public final static String COLUMN_MESSAGE = "message";

	public TableInbox(DatabaseHelper dbHelper) {
		super(dbHelper);
		this.tableName = NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		// server_id is UNIQUE, so storing the same server message twice fails the insert.
		db.execSQL("CREATE TABLE " + NAME + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY NOT NULL UNIQUE, " + COLUMN_DISPATCHER_ID + " INTEGER NOT NULL, " + COLUMN_DRIVER_ID + " INTEGER NOT NULL, "
				+ COLUMN_CAR_ID + " INTEGER NOT NULL, "
				+ COLUMN_MESSAGE_SERVER_ID + " INTEGER NOT NULL UNIQUE, " + COLUMN_DATE_SENT + " INTEGER NOT NULL, " + COLUMN_DATE_RECEIPT
				+ " INTEGER, " + COLUMN_DATE_REPLY + " INTEGER, " + COLUMN_DATE_READ + " INTEGER," + COLUMN_MESSAGE + " TEXT)");
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
	}

	public void deleteAll() {
		mDbHelper.deleteAll(NAME);
	}

	public Cursor getCursorUnreadMessages() {
		// The inner join leaves out messages whose dispatcher is missing from dispatchers. Unread
		// messages come oldest receipt first, at most 100.
		String sql = "SELECT a." + COLUMN_ID + ", a." + COLUMN_MESSAGE + ", a." + COLUMN_DISPATCHER_ID + ", a."
				+ COLUMN_MESSAGE_SERVER_ID + ", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", b." + TableDispatchers.COLUMN_NAME + " FROM "
				+ NAME + " a, " + TableDispatchers.NAME + " b WHERE (a."
				+ COLUMN_DISPATCHER_ID + " = b." + TableDispatchers.COLUMN_ID + ") AND a." + COLUMN_DATE_READ + " IS NULL AND (a." + COLUMN_CAR_ID
				+ "=" + MyAppUtils.getLoggedInCar() + " OR a." + COLUMN_DRIVER_ID + "=" + MyAppUtils.getLoggedInDriver()
				+ ") ORDER BY a." + COLUMN_DATE_RECEIPT + " ASC LIMIT 100";
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}

	public Cursor getCursorMessages() {
		// Unlike the unread query, this one also returns date_read and gives every matching
		// message, newest receipt first, without a limit.
		String sql = "SELECT a." + COLUMN_ID + ", a." + COLUMN_MESSAGE + ", a." + COLUMN_DISPATCHER_ID + ", a."
				+ COLUMN_MESSAGE_SERVER_ID + ", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", a." + COLUMN_DATE_READ + ", b." + TableDispatchers.COLUMN_NAME + " FROM "
				+ NAME + " a, " + TableDispatchers.NAME + " b WHERE (a."
				+ COLUMN_DISPATCHER_ID + " = b." + TableDispatchers.COLUMN_ID + ") AND (a." + COLUMN_CAR_ID
				+ "=" + MyAppUtils.getLoggedInCar() + " OR a." + COLUMN_DRIVER_ID + "=" + MyAppUtils.getLoggedInDriver() 
				+ ") ORDER BY a." + COLUMN_DATE_RECEIPT + " DESC";
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}

	public int getUnreadMessageCount() {
		int res = 0;
		// This count does not join dispatchers and has no limit, so it can exceed the number of
		// rows getCursorUnreadMessages returns.
		String sql = "SELECT COUNT(_id)"
				+ "FROM messages_inbox "
				+ "WHERE date_read IS NULL AND (car_id = " + MyAppUtils.getLoggedInCar() + " OR driver_id = " + MyAppUtils.getLoggedInDriver() + ")";
		Cursor cur = mDbHelper.getWritableDatabase().rawQuery(sql, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			// COUNT yields one row, so res stays 0 only if no row came back.
			res = cur.getInt(0);
		}
		cur.close();
		return res;
	}
}
