/*
 * Stores orders in the SQLite table "orders" and reads them back joined to the dispatchers table,
 * so every full-row result carries the dispatcher's name as its last column. List queries filter
 * on the car logged in at call time, while lookups by a chosen column do not. Cursors from
 * getCursorOrders and getCursorOrder feed Order.fillAttributes in getOrders and loadOrder, which
 * close them. Deleting one order also removes its downloaded audio file. Deleting all orders logs
 * the count, clears a stored last-message entry and broadcasts an in-process event.
 */
package sk.quadevio.android.nca.service.db;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.domain.Order;
import sk.quadevio.android.nca.messages.IncomingMessageUtils;
import sk.quadevio.android.nca.service.MyLog;

public class TableOrders extends AbstractTable {
  public static final String NAME = "orders";

  public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
  public static final String COLUMN_JOB_SERVER_ID = "job_id";
  public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
  public static final String COLUMN_DRIVER_ID = "driver_id";
  public static final String COLUMN_CAR_ID = "car_id";
  public static final String COLUMN_DATE_SENT = "date_sent";
  public static final String COLUMN_DATE_RECEIPT = "date_receipt";
  public static final String COLUMN_DATE_ACCEPT = "date_accept";
  public static final String COLUMN_DATE_JOB = "date_job";

  public static final String COLUMN_PLACE_FROM = "place_from";
  public static final String COLUMN_PLACE_TO = "place_to";
  public static final String COLUMN_FROM_LATITUDE = "from_latitude";
  public static final String COLUMN_FROM_LONGITUDE = "from_longitude";
  public static final String COLUMN_TO_LATITUDE = "to_latitude";
  public static final String COLUMN_TO_LONGITUDE = "to_longitude";
  public static final String COLUMN_TIMEOUT = "timeout";
  public static final String COLUMN_MESSAGE = "message";

  /**
   * Inner join on dispatcher_id, so an order whose dispatcher has no row in dispatchers never
   * appears. The string ends after the WHERE condition with a space, so callers append "AND ..."
   * clauses. b.name is column index 18, after the 18 order columns.
   */
  private final static String SELECT_BASE = "SELECT a." + BaseColumns._ID + ",a." +
      COLUMN_MESSAGE_SERVER_ID + ",a." +
      COLUMN_JOB_SERVER_ID + ",a." +
      COLUMN_TIMEOUT + ",a." +
      COLUMN_DISPATCHER_ID + ",a." +
      COLUMN_DRIVER_ID + ",a." +
      COLUMN_CAR_ID + ",a." +
      COLUMN_MESSAGE + ",a." +
      COLUMN_PLACE_FROM + ",a." +
      COLUMN_PLACE_TO + ",a." +
      COLUMN_FROM_LONGITUDE + ",a." +
      COLUMN_FROM_LATITUDE + ",a." +
      COLUMN_TO_LONGITUDE + ",a." +
      COLUMN_TO_LATITUDE + ",a." +
      COLUMN_DATE_SENT + ",a." +
      COLUMN_DATE_RECEIPT + ",a." +
      COLUMN_DATE_ACCEPT + ",a." +
      COLUMN_DATE_JOB + ",b.name FROM orders a,dispatchers b WHERE (a.dispatcher_id=b._id) ";

  public TableOrders(DatabaseHelper databaseHelper) {
    super(databaseHelper);
    tableName = NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    // server_id is NOT NULL UNIQUE, so each message server ID can be stored only once.
    db.execSQL("CREATE TABLE " + NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL UNIQUE" +
        ", " + COLUMN_DISPATCHER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_DRIVER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_CAR_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_MESSAGE_SERVER_ID + " INTEGER NOT NULL UNIQUE" +

        ", " + COLUMN_JOB_SERVER_ID + " INTEGER" +
        ", " + COLUMN_TIMEOUT + " INTEGER" +
        ", " + COLUMN_DATE_SENT + " INTEGER NOT NULL" +
        ", " + COLUMN_DATE_RECEIPT + " INTEGER" +
        ", " + COLUMN_DATE_ACCEPT + " INTEGER" +
        ", " + COLUMN_DATE_JOB + " INTEGER" +
        ", " + COLUMN_PLACE_FROM + " TEXT" +
        ", " + COLUMN_PLACE_TO + " TEXT" +
        ", " + COLUMN_FROM_LATITUDE + " DOUBLE" +
        ", " + COLUMN_FROM_LONGITUDE + " DOUBLE" +
        ", " + COLUMN_TO_LATITUDE + " DOUBLE" +
        ", " + COLUMN_TO_LONGITUDE + " DOUBLE" +
        ", " + COLUMN_MESSAGE + " TEXT" +
        ")");
  }

  @Override
  public void drop(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + NAME);
  }

  /**
   * @return kurzor vsetkymi objednavkami prihlaseneho auta
   */
  public Cursor getCursorOrders() {
    // Uses the readable database; returns the logged-in car's orders, oldest receipt first.
    SQLiteDatabase db = mDbHelper.getReadableDatabase();
    String sSqlStmt = SELECT_BASE +
        "AND a." + COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar() +
        " ORDER BY a." + COLUMN_DATE_RECEIPT + " ASC";
    return db.rawQuery(sSqlStmt, null);
  }

  public List<Order> getOrders() {
    final List<Order> retval = new ArrayList<Order>();
    Cursor cursor = getCursorOrders();
    // Rewinds to before the first row so the while loop visits each row, including the first, and
    // does nothing on an empty cursor.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      // A row that fails to convert is printed and left out rather than ending the loop, so the
      // list may hold fewer orders than the cursor had rows.
      try {
        final Order order = new Order();
        order.fillAttributes(cursor);
        retval.add(order);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    cursor.close();
    return retval;
  }

  /**
   * ziskame kurzor konkretneho zaznamu
   *
   * @param sIdFieldName - nazov stlpca podla ktora hladame
   * @param lID - hladana hodnota
   * @return cursor zaznamu ulozeneho v databaze
   */
  public Cursor getCursorOrder(String sIdFieldName, long lID) {
    SQLiteDatabase db = mDbHelper.getReadableDatabase();
    // sIdFieldName is pasted in after "a." as a column of orders, so it must name a real column or
    // rawQuery fails. No car filter applies here.
    String sSqlStmt = SELECT_BASE + "AND a." + sIdFieldName + "=" + lID;
    Cursor tmpCursor = db.rawQuery(sSqlStmt, null);
    // Positions the cursor on the first match so callers can read it at once; with no match it
    // stays before the first row.
    if (tmpCursor.getCount() > 0) {
      tmpCursor.moveToFirst();
    }
    return tmpCursor;
  }

  /**
   * Nahra z DB vlastnosti aktualnej objednavky objednavku
   *
   * @return objednavka
   */
  public Order loadOrder(String sIdFieldName, long lID) {
    Order retval = new Order();
    Cursor mCursor = getCursorOrder(sIdFieldName, lID);
    try {
      // Any exception while filling is logged and turns into a null result, including one
      // fillAttributes may throw for a cursor without a row. The cursor is closed in finally on
      // both paths.
      retval.fillAttributes(mCursor);
    } catch (Exception e) {
      MyApp.mLog.writeln("TableOrders.loadOrder: " + e.getMessage(), MyLog.WARNING);
      return null;
    } finally {
      mCursor.close();
    }
    return retval;
  }

  /**
   * zmaze vsetky zaznamy tabulky
   */
  public void deleteAll() {
    // Deletes every row regardless of car; iCnt is the count the helper reports.
    int iCnt = mDbHelper.deleteAll(NAME);
    MyApp.mLog.writeln("Objednavky zmazane, pocet(" + iCnt + ")", MyLog.DEBUG);
    // Also clears the last message that IncomingMessageUtils keeps under "ordrs".
    IncomingMessageUtils.removeLastMessage("ordrs");
    // Vysielame udalost o vymazani objednavok
    Intent intent = new Intent("sk.quadevio.nca.messages.OrdersDeleted");
    // Sent through LocalBroadcastManager, so only receivers registered in this process for this
    // action see it.
    LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
  }

  public boolean deleteOrder(long id) {
    MyApp.mLog.writeln("Vymazavam objednavku server ID: " + id, MyLog.DEBUG);
    // Same file naming as job deletion, PATH_DOWNLOADS + id + ".mp3", so a job and an order with
    // the same server ID map to one file.
    File f = new File(MyApp.PATH_DOWNLOADS + id + ".mp3");
    if (f.exists()) {
      f.delete();
    }
    return MyApp.mDbHelper.delete(NAME, COLUMN_MESSAGE_SERVER_ID, id);
  }

  /**
   * @return - pocet objednavok prihlaseneho auta
   */
  public int getOrderCount() {
    // Counts the car's orders without the dispatchers join, so the result can exceed the row count
    // of getCursorOrders when a dispatcher row is missing.
    int iCount = 0;
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = "SELECT COUNT(" + BaseColumns._ID + ")" +
        "FROM " + NAME +
        " WHERE " + COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar() + " ";
    Cursor mCursor = db.rawQuery(sSqlStmt, null);
    if (mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      iCount = mCursor.getInt(0);
    }
    mCursor.close();
    return iCount;
  }

}
