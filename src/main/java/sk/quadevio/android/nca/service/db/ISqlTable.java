/*
 * Contract for table classes that create and drop their own schema.
 */
package sk.quadevio.android.nca.service.db;

import android.database.sqlite.SQLiteDatabase;

public interface ISqlTable {

	void create(SQLiteDatabase db);

	void drop(SQLiteDatabase db);

}
