/*
 * Creates and reads the stands table, where each row is a named point with latitude, longitude and
 * radius and a unique server ID. getStands turns every row from getCursorStands into a Stand
 * object.
 */
package sk.quadevio.android.nca.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import sk.quadevio.android.nca.domain.Stand;

public class TableStands extends AbstractTable {
  public static final String NAME = "stands";
  public static final String COLUMN_SERVER_ID = "serverid";
  public static final String COLUMN_LATITUDE = "lat";
  public static final String COLUMN_LONGITUDE = "lng";
  public static final String COLUMN_RADIUS = "radius";
  public static final String COLUMN_NAME = "name";

  public TableStands(DatabaseHelper databaseHelper) {
    super(databaseHelper);
    tableName = NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    // serverid is UNIQUE, and the coordinates and radius are NOT NULL, so only name may be empty.
    db.execSQL("CREATE TABLE " + NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL UNIQUE" +
        ", " + COLUMN_SERVER_ID + " INTEGER NOT NULL UNIQUE" +
        ", " + COLUMN_LATITUDE + " DOUBLE NOT NULL" +
        ", " + COLUMN_LONGITUDE + " DOUBLE NOT NULL" +
        ", " + COLUMN_RADIUS + " DOUBLE NOT NULL" +
        ", " + COLUMN_NAME + " TEXT" +
        ")");
  }

  @Override
  public void drop(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + NAME);
  }

  /**
   * @return - kurzor vsetkymi stanovistami
   */
  synchronized public Cursor getCursorStands() {
    // synchronized on this table object covers only building the cursor; reading it happens
    // outside the lock. Rows come back in no specified order.
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlSel = "SELECT " + BaseColumns._ID
        + ", " + COLUMN_SERVER_ID
        + ", " + COLUMN_LATITUDE
        + ", " + COLUMN_LONGITUDE
        + ", " + COLUMN_RADIUS
        + ", " + COLUMN_NAME
        + " FROM " + NAME;
    return db.rawQuery(sSqlSel, null);
  }

  public ArrayList<Stand> getStands() {
    ArrayList<Stand> retval = new ArrayList<Stand>();
    Cursor mCursor = getCursorStands();

    // On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop is
    // skipped and an empty list is returned.
    for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
      Stand stand = new Stand();
      stand.fillAttributes(mCursor);
      stand.toString();
      retval.add(stand);
    }
    mCursor.close();
    return retval;
  }
}
