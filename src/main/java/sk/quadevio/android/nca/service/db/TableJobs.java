/*
 * Stores dispatched jobs in the SQLite table "jobs" and answers queries that sort them by
 * lifecycle for the car that is logged in. A job counts as new while both its accept and reject
 * dates are NULL. It counts as accepted while its accept date is set and its reject and done dates
 * are still NULL. Each list, single-row and count method repeats one of these two filters. Every
 * query reads the logged-in car at call time and concatenates it into the SQL, so results follow
 * whichever car is logged in at that moment. Rows are written by saveJob and removed by message
 * server ID, which also deletes the job's downloaded audio file.
 */
package sk.quadevio.android.nca.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.File;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.service.MyLog;

public class TableJobs extends AbstractTable {
  /**
   * Column names shared by create, the SELECT statements and saveJob; server_id holds the message
   * server ID and is the key that deleteJob matches.
   */
  public static final String NAME = "jobs";
  public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
  public static final String COLUMN_JOB_SERVER_ID = "job_id";
  public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
  public static final String COLUMN_DRIVER_ID = "driver_id";
  public static final String COLUMN_CAR_ID = "car_id";
  public static final String COLUMN_DATE_SENT = "date_sent";
  public static final String COLUMN_DATE_RECEIPT = "date_receipt";
  public static final String COLUMN_DATE_ACCEPT = "date_accept";
  public static final String COLUMN_DATE_REJECT = "date_rejected";
  public static final String COLUMN_DATE_DONE = "date_done";
  public static final String COLUMN_PLACE_FROM = "place_from";
  public static final String COLUMN_PLACE_TO = "place_to";
  public static final String COLUMN_FROM_LATITUDE = "from_latitude";
  public static final String COLUMN_FROM_LONGITUDE = "from_longitude";
  public static final String COLUMN_TO_LATITUDE = "to_latitude";
  public static final String COLUMN_TO_LONGITUDE = "to_longitude";
  public static final String COLUMN_TIMEOUT = "timeout";
  public static final String COLUMN_MESSAGE = "message";
  public static final String COLUMN_NOT_FOUND_CLICK = "notfound_click";
  public static final String COLUMN_CAR_COUNT = "car_count";

  /**
   * Column list shared by the full-row queries; it ends with a space so callers append "WHERE"
   * directly. Longitudes come before latitudes here, so any reader that fetches by position
   * depends on this order: from_longitude is index 9 and from_latitude index 10.
   */
  private static final String SELECT_BASE = "SELECT " + BaseColumns._ID + "," + COLUMN_MESSAGE_SERVER_ID + "," + COLUMN_JOB_SERVER_ID + ","
      + COLUMN_DISPATCHER_ID + "," + COLUMN_DRIVER_ID + "," + COLUMN_CAR_ID + "," + COLUMN_MESSAGE + "," + COLUMN_PLACE_FROM + "," + COLUMN_PLACE_TO
      + "," + COLUMN_FROM_LONGITUDE + "," + COLUMN_FROM_LATITUDE + "," + COLUMN_TO_LONGITUDE + "," + COLUMN_TO_LATITUDE + "," + COLUMN_DATE_SENT + ","
      + COLUMN_DATE_RECEIPT + "," + COLUMN_DATE_ACCEPT + "," + COLUMN_DATE_REJECT + "," + COLUMN_DATE_DONE + "," + COLUMN_TIMEOUT + ", " + COLUMN_NOT_FOUND_CLICK + ", " + COLUMN_CAR_COUNT + " FROM "
      + NAME + " ";


  public TableJobs(DatabaseHelper databaseHelper) {
    super(databaseHelper);
    tableName = NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    // server_id is NOT NULL UNIQUE, so SQLite refuses a second row with the same message server
    // ID. When an insert omits them, as saveJob does, notfound_click starts at 0, car_count at -1
    // and timeout at NULL.
    db.execSQL("CREATE TABLE " + NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL UNIQUE" +
        ", " + COLUMN_DISPATCHER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_DRIVER_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_CAR_ID + " INTEGER NOT NULL" +
        ", " + COLUMN_MESSAGE_SERVER_ID + " INTEGER NOT NULL UNIQUE" +

        ", " + COLUMN_JOB_SERVER_ID + " INTEGER" +
        ", " + COLUMN_DATE_SENT + " INTEGER NOT NULL" +
        ", " + COLUMN_DATE_RECEIPT + " INTEGER" +
        ", " + COLUMN_DATE_ACCEPT + " INTEGER" +
        ", " + COLUMN_DATE_REJECT + " INTEGER" +
        ", " + COLUMN_DATE_DONE + " INTEGER" +
        ", " + COLUMN_PLACE_FROM + " TEXT" +
        ", " + COLUMN_PLACE_TO + " TEXT" +
        ", " + COLUMN_FROM_LATITUDE + " DOUBLE" +
        ", " + COLUMN_FROM_LONGITUDE + " DOUBLE" +
        ", " + COLUMN_TO_LATITUDE + " DOUBLE" +
        ", " + COLUMN_TO_LONGITUDE + " DOUBLE" +
        ", " + COLUMN_TIMEOUT + " INTEGER" +
        ", " + COLUMN_NOT_FOUND_CLICK + " INTEGER DEFAULT 0" +
        ", " + COLUMN_CAR_COUNT + " INTEGER DEFAULT -1" +
        ", " + COLUMN_MESSAGE + " TEXT" +
        ")");
  }

  @Override
  public void drop(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + NAME);
  }

  /**
   * @return - kurzor vsetkymi akceptovanymi zakazkami
   */
  public Cursor getCursorAcceptedJobs() {
    // Opens the writable database although it only reads. The filter matches getJobCount, so for
    // the same car this cursor's row count equals that count. Rows come oldest receipt first.
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = SELECT_BASE +
        "WHERE " +
        COLUMN_DATE_REJECT + " IS NULL AND " + // nie je odmietnuta
        COLUMN_DATE_DONE + " IS NULL AND " + // nie je vybavena
        COLUMN_DATE_ACCEPT + " IS NOT NULL AND " +
        COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar() +
        " ORDER BY " + COLUMN_DATE_RECEIPT + " ASC";
    return db.rawQuery(sSqlStmt, null);
  }

  /**
   * @return - kurzor vsetkymi NEAKCEPTOVANYMI zakazkami
   */
  public Cursor getCursorNewJobs() {
    // Returns only server_id, job_id and dispatcher_id, in that order, for jobs neither accepted
    // nor rejected; the done date is not checked. ORDER BY without a direction sorts by receipt
    // date ascending.
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = "SELECT " + COLUMN_MESSAGE_SERVER_ID + ", " + COLUMN_JOB_SERVER_ID + ", " + COLUMN_DISPATCHER_ID + " FROM " + NAME
        + " WHERE " + COLUMN_DATE_ACCEPT + " IS NULL AND " + COLUMN_DATE_REJECT + " IS NULL AND " + COLUMN_CAR_ID + " = "
        + MyAppUtils.getLoggedInCar() + " ORDER BY " + COLUMN_DATE_RECEIPT;
    return db.rawQuery(sSqlStmt, null);
  }

  /**
   * @return - kurzor prvej nespracovanej zakazky podla datumu prijatia
   */
  public Cursor getCursorNewJob() {
    // Same filter as getCursorNewJobs but with every SELECT_BASE column, limited to the job with
    // the earliest receipt date. The cursor is empty when no job is waiting and is not moved to
    // its first row.
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = SELECT_BASE + "WHERE " + COLUMN_DATE_ACCEPT + " IS NULL AND " + COLUMN_DATE_REJECT + " IS NULL AND " + COLUMN_CAR_ID + " = "
        + MyAppUtils.getLoggedInCar() + " ORDER BY " + COLUMN_DATE_RECEIPT + " ASC LIMIT 1";
    return db.rawQuery(sSqlStmt, null);
  }

  /**
   * @return - pocet nespracovanych prichadzajucich zakazok
   */
  public int getNewJobsCount() {
    // Counts rows under the same filter as getCursorNewJobs.
    int iCount = 0;
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = "SELECT COUNT(" + BaseColumns._ID + ")" + "FROM " + NAME
        + " WHERE " + COLUMN_DATE_ACCEPT + " IS NULL AND " + COLUMN_DATE_REJECT
        + " IS NULL AND " + COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar();
    Cursor mCursor = db.rawQuery(sSqlStmt, null);
    // COUNT yields one row even with no match, so zero waiting jobs give getInt(0) = 0. The check
    // only guards a cursor with no rows, which leaves iCount at 0.
    if (mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      iCount = mCursor.getInt(0);
    }
    mCursor.close();
    return iCount;
  }

  /**
   * @return - pocet akceptovanych a este nevybavenych zakazok
   */
  public int getJobCount() {
    // Counts with the same filter as getCursorAcceptedJobs: accepted, not rejected, not done.
    int iCount = 0;
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String sSqlStmt = "SELECT COUNT(" + BaseColumns._ID + ")" + "FROM " + NAME
        + " WHERE " + COLUMN_DATE_REJECT + " IS NULL AND " + COLUMN_DATE_DONE + " IS NULL AND " + COLUMN_DATE_ACCEPT + " IS NOT NULL AND " + COLUMN_CAR_ID + " = "
        + MyAppUtils.getLoggedInCar() + " ";
    Cursor mCursor = db.rawQuery(sSqlStmt, null);
    if (mCursor.getCount() > 0) {
      mCursor.moveToFirst();
      iCount = mCursor.getInt(0);
    }
    mCursor.close();
    return iCount;
  }

  /**
   * ulozime zakazku
   *
   * @param parJob - kompletny prenosovy objekt/radia alebo zakazky/
   * @return - ID vnutorneho radku kde sa riadok ulozil
   */
  public long saveJob(Job parJob) {
    // These four columns and date_sent are NOT NULL in the schema, so the insert fails if any of
    // them is missing. Both address objects must be non-null, because getSource is called on them.
    ContentValues initialValues = new ContentValues();
    initialValues.put(COLUMN_DISPATCHER_ID, parJob.getDispatcherId()); // nie je NULL
    initialValues.put(COLUMN_DRIVER_ID, parJob.getDriverId()); // nie je NULL
    initialValues.put(COLUMN_CAR_ID, parJob.getCarId()); // nie je NULL
    initialValues.put(COLUMN_MESSAGE_SERVER_ID, parJob.getMessageServerId()); // nie je NULL

    initialValues.put(COLUMN_MESSAGE, parJob.getMessage());
    initialValues.put(COLUMN_JOB_SERVER_ID, parJob.getJobServerId());
    initialValues.put(COLUMN_PLACE_FROM, parJob.getAdressFrom().getSource());
    initialValues.put(COLUMN_PLACE_TO, parJob.getAdressTo().getSource());
    initialValues.put(COLUMN_FROM_LATITUDE, parJob.getFromLatitude());
    initialValues.put(COLUMN_FROM_LONGITUDE, parJob.getFromLongitude());
    initialValues.put(COLUMN_TO_LATITUDE, parJob.getToLatitude());
    initialValues.put(COLUMN_TO_LONGITUDE, parJob.getToLongitude());
    initialValues.put(COLUMN_DATE_SENT, parJob.getDateSent());
    initialValues.put(COLUMN_DATE_RECEIPT, parJob.getDateReceipt());
    initialValues.put(COLUMN_DATE_ACCEPT, parJob.getDateAccept());
    initialValues.put(COLUMN_DATE_REJECT, parJob.getDateReject());
    initialValues.put(COLUMN_DATE_DONE, parJob.getDateDone());
    // Returns the helper's insert result as the new row's ID; timeout, notfound_click and
    // car_count are not written and take their column defaults.
    return mDbHelper.insert(NAME, COLUMN_MESSAGE, initialValues);
  }

  /**
   * vymaze zadanu zakazku
   */
  public boolean deleteJob(Job job) {
    // Deletes by message server ID, not by the internal _id.
    return deleteJob(job.getMessageServerId());
  }

  public boolean deleteJob(long id) {
    MyApp.mLog.writeln("Vymazavam zakazku server ID: " + id, MyLog.DEBUG);
    // Any audio file at PATH_DOWNLOADS + id + ".mp3" is removed first, for example 1234.mp3 for ID
    // 1234. The row delete then runs whether or not that file existed.
    File f = new File(MyApp.PATH_DOWNLOADS + id + ".mp3");
    if (f.exists()) {
      f.delete();
    }

    // Uses the application-wide MyApp.mDbHelper rather than the helper given to the constructor,
    // and deletes rows whose server_id equals id.
    return MyApp.mDbHelper.delete(NAME, COLUMN_MESSAGE_SERVER_ID, id);
  }

}
