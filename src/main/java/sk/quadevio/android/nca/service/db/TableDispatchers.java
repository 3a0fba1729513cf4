/*
 * Maps dispatcher ids to names in the dispatchers table, which TableInbox joins to show who sent a
 * message. Queries either list all dispatchers by name or look up a single name.
 */
package sk.quadevio.android.nca.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;

public class TableDispatchers extends AbstractTable {

	public final static String NAME = "dispatchers";
	public final static String COLUMN_NAME = "name";

	public TableDispatchers(DatabaseHelper dbHelper) {
		super(dbHelper);
		this.tableName = NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + NAME + " (_id INTEGER NOT NULL UNIQUE," + COLUMN_NAME + " TEXT NOT NULL)");
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
	}

	/**
	 * Sorted by name ignoring case; the caller closes the cursor.
	 */
	public Cursor getCursorDispatchers() {
		return mDbHelper.getWritableDatabase().rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " FROM " + NAME + " ORDER BY LOWER(" + COLUMN_NAME
				+ ") ASC", null);
	}

	public String getName(long dispatcher_id) {
		// The localized undefined string is returned when no dispatcher has this id.
		String res = MyApp.mContext.getText(R.string.undefined).toString();
		String sql = "SELECT " + COLUMN_NAME + " FROM " + NAME + " WHERE " + COLUMN_ID + "=" + dispatcher_id;
		Cursor cur = mDbHelper.getWritableDatabase().rawQuery(sql, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			res = cur.getString(0);
		}
		cur.close();
		return res;
	}
}
