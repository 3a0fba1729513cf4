/*
 * Keeps a local record of messages the app has sent, in the SQLite table "messages_sent".
 * saveMessage writes one row stamped with the logged-in driver and car, the current time and the
 * last known location. The two cursor methods read rows back joined to dispatchers to get the
 * dispatcher's name. server_id and date_receipt are never written by this class.
 */
package sk.quadevio.android.nca.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.BaseColumns;
import android.util.Log;

import sk.quadevio.android.nca.MyAppUtils;

public class TableSent extends AbstractTable {
  public static final String NAME = "messages_sent";
  public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
  public static final String COLUMN_MESSAGE_INBOX_ID = "inbox_id";
  public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
  public static final String COLUMN_DRIVER_ID = "driver_id";
  public static final String COLUMN_CAR_ID = "car_id";
  public static final String COLUMN_DATE_SENT = "date_sent";
  public static final String COLUMN_DATE_RECEIPT = "date_receipt";
  public static final String COLUMN_LATITUDE = "latitude";
  public static final String COLUMN_LONGITUDE = "longitude";
  public static final String COLUMN_SPEED = "speed";
  public static final String COLUMN_MESSAGE = "message";

  public TableSent(DatabaseHelper databaseHelper) {
    super(databaseHelper);
    tableName = NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    // server_id and date_receipt are nullable and saveMessage leaves both NULL; unlike jobs and
    // orders, server_id is not UNIQUE here.
    db.execSQL("CREATE TABLE " + NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL UNIQUE" +
        ", " + COLUMN_DISPATCHER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_DRIVER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_CAR_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_MESSAGE_INBOX_ID + " INTEGER" +

        ", " + COLUMN_MESSAGE_SERVER_ID + " INTEGER" +
        ", " + COLUMN_DATE_SENT + " INTEGER NOT NULL" +
        ", " + COLUMN_DATE_RECEIPT + " INTEGER" +

        ", " + COLUMN_LONGITUDE + " DOUBLE" +
        "," + COLUMN_LATITUDE + " DOUBLE" +
        "," + COLUMN_SPEED + " FLOAT" +
        "," + COLUMN_MESSAGE + " CHAR" +
        ")");
  }

  @Override
  public void drop(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + NAME);
  }

  /**
   * Removes the sent messages of every car and driver, not only the logged-in ones.
   */
  public void deleteAll() {
    mDbHelper.deleteAll(NAME);
  }

  public Cursor getCursorSentMessages() {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    // Returns only messages of the logged-in car and driver, newest first. The inner join drops
    // rows whose dispatcher is missing.
    String sSqlStmt = "SELECT a." + BaseColumns._ID + ", a." + COLUMN_MESSAGE + ", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", b.name"
        + " FROM " + NAME + " a, " + "dispatchers" + " b" + " WHERE (a." + COLUMN_DISPATCHER_ID + " = b." + BaseColumns._ID + ")" + " AND "
        + "a." + COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar() + " AND " + "a." + COLUMN_DRIVER_ID + " = " + MyAppUtils.getLoggedInDriver()
        + " ORDER BY a." + COLUMN_DATE_SENT + " DESC";
    return db.rawQuery(sSqlStmt, null);
  }

  public Cursor getCursorSentMessage(long parServerId) {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    // Looks up by server_id with no car or driver filter; a row whose server_id is still NULL
    // never matches.
    String sSqlStmt = "SELECT a." + COLUMN_MESSAGE + ", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", b.name" + " FROM " + NAME + " a, "
        + "dispatchers" + " b" + " WHERE (a." + COLUMN_DISPATCHER_ID + " = b." + BaseColumns._ID + ") AND " + COLUMN_MESSAGE_SERVER_ID + " = "
        + parServerId;
    return db.rawQuery(sSqlStmt, null);
  }

  /**
   * ulozime odoslanu spravu s polohou a datumom
   *
   * @param parDispatcherId - id vysielacky (vnutorne na ANDROID)
   * @param parMessageId - id spravy z INBOX (vnutorne v ANDROID)
   * @param parMessageText - text spravy
   * @return - ID vnutorneho radku kde sa riadok ulozil
   */
  public long saveMessage(long parDispatcherId, Long parMessageId, String parMessageText) {
    // getLastLocation must not return null, because its coordinates and speed are read below
    // without a check.
    Location location = MyAppUtils.getLastLocation();

    // Capacity 9 matches the most values put below: eight every time, plus inbox_id when one is
    // given.
    ContentValues initialValues = new ContentValues(9);
    initialValues.put(COLUMN_DISPATCHER_ID, parDispatcherId);
    initialValues.put(COLUMN_DRIVER_ID, MyAppUtils.getLoggedInDriver());
    initialValues.put(COLUMN_CAR_ID, MyAppUtils.getLoggedInCar());
    // v momente kedy to posleme ide prec nababo, cize: SEND-SENT
    initialValues.put(COLUMN_DATE_SENT, MyAppUtils.now());
    initialValues.put(COLUMN_LONGITUDE, location.getLongitude());
    initialValues.put(COLUMN_LATITUDE, location.getLatitude());
    initialValues.put(COLUMN_SPEED, location.getSpeed());
    initialValues.put(COLUMN_MESSAGE, parMessageText);
    // A null parMessageId leaves inbox_id NULL.
    if (parMessageId != null) {
      initialValues.put(COLUMN_MESSAGE_INBOX_ID, parMessageId);
    }

    try {
      return mDbHelper.insert(TableSent.NAME, TableSent.COLUMN_MESSAGE, initialValues);
    } catch (SQLException e) {
      Log.e("sendMessage", e.getMessage());
      return -1;
    }
  }
}
