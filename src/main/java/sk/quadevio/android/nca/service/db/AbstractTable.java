/*
 * Base for table classes: subclasses supply create and drop and must assign tableName in their
 * constructor, because hasId reads it.
 */
package sk.quadevio.android.nca.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractTable implements ISqlTable {

	public final static String COLUMN_ID = "_id";

	protected DatabaseHelper mDbHelper;
	protected String tableName;

	public AbstractTable(DatabaseHelper dbHelper) {
		this.mDbHelper = dbHelper;
	}

	public abstract void create(SQLiteDatabase db);

	public abstract void drop(SQLiteDatabase db);

	public boolean hasId(String columnIdName, long id) {
		// The id is concatenated into the SQL; the result is true when at least one row matches.
		Cursor cur = mDbHelper.getReadableDatabase().rawQuery("SELECT " + columnIdName + " FROM " + tableName + " WHERE " + columnIdName + "=" + id, null);
		boolean res = cur.getCount() > 0;
		cur.close();
		return res;
	}

}
