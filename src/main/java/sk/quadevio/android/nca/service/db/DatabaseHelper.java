/*
 * Opens the app's SQLite database, builds or migrates its schema, and offers generic and
 * table-specific query helpers. The constructor creates one object per table class, each holding
 * this helper; those objects supply create and drop for createDb and for some migration steps,
 * while the drivers, cars, buffer and point tables are defined inline here. onCreate builds
 * everything through createDb, and onUpgrade applies numbered steps. Most methods open the
 * writable database on each call, and methods returning a Cursor leave closing it to the caller.
 */
package sk.quadevio.android.nca.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.MyLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper calls onUpgrade only when the stored version is lower than this, so a new
	 * migration step needs this raised to its number.
	 */
	public static final int DB_VERSION = 13;
	private static final String DB_NAME = "nca";

	public static final String TABLE_ANDROID_METADATA = "android_metadata";
	public static final String TABLE_DRIVERS = "drivers";
	public static final String TABLE_CARS = "cars";
	public static final String TABLE_BUFFER = "messages_buffer";
	public static final String TABLE_POI = "pou";
	public static final Integer LOGIN_PERMISSION_USER = 1;

	private final TableJobs tableJobs;
	private final TableDispatchers tableDispatchers;
	private final TableInbox tableInbox;
	private final TableSent tableSent;
	private final TableOrders tableOrders;
	private final TableStands tableStands;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.tableJobs = new TableJobs(this);
		this.tableDispatchers = new TableDispatchers(this);
		this.tableInbox = new TableInbox(this);
		this.tableSent = new TableSent(this);
		this.tableOrders = new TableOrders(this);
		this.tableStands = new TableStands(this);
	}

	/**
	 * Scans from the first row and returns the position of the row whose _id equals id, or 0 when
	 * none does, which looks the same as a match on the first row. Example: ids 7, 9, 12 with id 9
	 * give 1; id 5 gives 0. The cursor is left at the match or after the last row.
	 */
	public static int findPosition(Cursor cur, long id) {
		long temp;
		int cnt = 0;
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			temp = cur.getLong(cur.getColumnIndex("_id"));
			if (id == temp) {
				cnt = cur.getPosition();
				break;
			}
			cur.moveToNext();
		}
		return cnt;
	}

	@Override
	public synchronized void close() {
		MyApp.mLog.writeln("Zatvaram databazu", MyLog.DEBUG);
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MyApp.mLog.writeln("Vytvaram db verzia:" + DB_VERSION, MyLog.INFO);
		createDb(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DB", "onUpgrade");
		MyApp.mLog.writeln("Upgrade db z:" + oldVersion + " na:" + newVersion, MyLog.INFO);
		// Each step is guarded by oldVersion being below its number and the steps run in ascending
		// order, so a database at version 10 runs only steps 11, 12 and 13; a fresh install goes
		// through onCreate instead.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN place_from_tts TEXT");
			db.execSQL("ALTER TABLE jobs ADD COLUMN place_to_tts TEXT");
		}
		if (oldVersion < 5) {
			tableOrders.create(db);
		}
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE orders ADD COLUMN message TEXT");
		}
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN timeout INTEGER");
		}
		if (oldVersion < 8) {
			// The buffer is rebuilt with a priority column defaulting to 2, and any queued
			// messages are lost.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_BUFFER));
			db.execSQL(String.format(
					"CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id INTEGER NOT NULL, car_id INTEGER NOT NULL, date INTEGER NOT NULL,message TEXT,note TEXT,prefix TEXT NOT NULL,priority INTEGER NOT NULL DEFAULT 2)",
					TABLE_BUFFER));
		}
		if (oldVersion < 9) {
			// Dropping and recreating discards all stored stands; step 11 does the same to jobs.
			tableStands.drop(db);
			tableStands.create(db);
		}
		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN car_count INTEGER DEFAULT -1");
		}
		if (oldVersion < 11) {
			tableJobs.drop(db);
			tableJobs.create(db);
		}
		if (oldVersion < 12) {
			db.execSQL(String.format("ALTER TABLE orders ADD COLUMN %s INTEGER", "timeout"));
		}
		if (oldVersion < 13) {
			String notfoundClick = "notfound_click";
			db.execSQL(String.format("ALTER TABLE jobs ADD COLUMN %s INTEGER DEFAULT 0", notfoundClick));
		}
	}

	public void createDb(SQLiteDatabase db) {
		// android_metadata holds the locale Android reads for the database, set here to en_US.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_ANDROID_METADATA));
		db.execSQL(String.format("CREATE TABLE %s (locale TEXT)", TABLE_ANDROID_METADATA));
		db.execSQL("INSERT INTO android_metadata VALUES('en_US')");

		// All drop steps run before any create step, and the inline drops use IF EXISTS so they
		// succeed on an empty database.
		tableDispatchers.drop(db);
		tableJobs.drop(db);
		tableOrders.drop(db);
		tableInbox.drop(db);
		tableSent.drop(db);
		tableStands.drop(db);
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_DRIVERS));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_CARS));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_BUFFER));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_POI));

		tableJobs.create(db);
		tableOrders.create(db);
		tableDispatchers.create(db);
		tableInbox.create(db);
		tableSent.create(db);
		tableStands.create(db);

		db.execSQL(String.format("CREATE TABLE %s (_id INTEGER NOT NULL UNIQUE,name TEXT NOT NULL,pwd TEXT,permission INTEGER NOT NULL DEFAULT 0)",
				TABLE_DRIVERS));

		db.execSQL(String.format("CREATE TABLE %s (_id INTEGER NOT NULL UNIQUE,name TEXT NOT NULL,permission INTEGER NOT NULL DEFAULT 0)",
				TABLE_CARS));

		db.execSQL(String
				.format("CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id INTEGER NOT NULL, car_id INTEGER NOT NULL, date INTEGER NOT NULL,message TEXT,note TEXT,prefix TEXT NOT NULL)",
						TABLE_BUFFER));

		db.execSQL(String.format("CREATE TABLE %s (_id INTEGER NOT NULL UNIQUE, name TEXT,latitude DOUBLE, longitude DOUBLE)",
				TABLE_POI));

	}

	/**
	 * Copies the database file in 1024-byte chunks to DB_NAME plus .bak in the external storage
	 * root, overwriting any earlier copy. Any IOException is printed and turned into an Error,
	 * which catch blocks for Exception do not catch.
	 */
	public void backup() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File dst = new File(sd, DB_NAME + ".bak");
			if (!dst.exists()) {
				dst.createNewFile();
			}
			File src = MyApp.mContext.getDatabasePath(DB_NAME);
			// Both streams are closed on the error path too.
			try (InputStream src_stream = new FileInputStream(src);
					OutputStream dst_stream = new FileOutputStream(dst)) {
				byte[] mBuffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = src_stream.read(mBuffer)) > 0) {
					dst_stream.write(mBuffer, 0, bytesRead);
				}
				dst_stream.flush();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			throw new Error("Copying Failed");
		}
	}

	public int deleteAll(String table) {
		// Returns the number of rows deleted.
		return getWritableDatabase().delete(table, null, null);
	}

	public boolean delete(String table, long id) {
		// True only when exactly one row was removed; no match gives false.
		return getWritableDatabase().delete(table, "_id=" + id, null) == 1;
	}

	public boolean delete(String table, String where_key, long where_value) {
		return getWritableDatabase().delete(table, where_key + "=" + where_value, null) == 1;
	}

	public long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
		// Returns the new row id and throws SQLException on failure instead of returning -1.
		return getWritableDatabase().insertOrThrow(table, nullColumnHack, values);
	}

	public long update(String table, ContentValues values, String where_key) {
		// where_key is the whole WHERE clause, used without arguments; returns the number of rows
		// changed.
		return getWritableDatabase().update(table, values, where_key, null);
	}

	/**
	 * Writes val, or SQL NULL when val is null, into column for rows where where_key equals
	 * where_value. Returns false only on SQLException, so an update matching no row still gives
	 * true.
	 */
	public boolean updateDate(String table, String column, Long val, String where_key, long where_value) {
		boolean res = true;
		ContentValues new_values = new ContentValues(1);
		if (val != null) {
			new_values.put(column, val);
		} else {
			new_values.putNull(column);
		}
		try {
			getWritableDatabase().update(table, new_values, where_key + "=" + where_value, null);
		} catch (SQLException e) {
			MyApp.mLog.writeln("Pokus o update datumu.", MyLog.ERROR);
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			res = false;
		}
		return res;
	}

	public boolean updateDate(String table, String column, Long val, long id) {
		return updateDate(table, column, val, "_id", id);
	}

	public String getString(String table, String col_name, long id) {
		String res = null;
		// Null when no row has this id; otherwise the column value from the first row.
		String sql = "SELECT " + col_name + " FROM " + table + " WHERE _id=" + id;
		Cursor cur = getWritableDatabase().rawQuery(sql, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			res = cur.getString(cur.getColumnIndex(col_name));
		}
		cur.close();
		return res;
	}

	/**
	 * Builds one placeholder per prefix, so prefix needs at least one entry: three prefixes give
	 * (prefix = ? OR prefix = ? OR prefix = ?). With all false, rows are limited to the logged-in
	 * car and driver. Results come oldest first, at most 100.
	 */
	public Cursor getCursorBuffer(String[] prefix, boolean all) {
		String prefixSelection = "";
		for (int i = 1; i < prefix.length; i++) {
			prefixSelection += " OR prefix = ?";
		}
		String sql = "SELECT _id, message, note, date, prefix FROM " + TABLE_BUFFER + " WHERE (prefix = ?" + prefixSelection + ") ";
		if (!all) {
			sql += "AND car_id = " + MyAppUtils.getLoggedInCar() + " AND driver_id = " + MyAppUtils.getLoggedInDriver() + " ";
		}
		sql += "ORDER BY date ASC LIMIT 100";
		return getWritableDatabase().rawQuery(sql, prefix);
	}

	public void deleteMessageFromBuffer(String prefix) {
		// Removes every buffered row with this prefix, not just one.
		int rows = getWritableDatabase().delete(TABLE_BUFFER, "prefix=?", new String[] { prefix });
		if (rows > 0) {
			MyApp.mLog.writeln("Vymazal som spravu'" + prefix + "' z buffra. Pocet(" + rows + ")", MyLog.DEBUG);
		}
	}

	/**
	 * Deletes buffered rows with one of the prefixes whose date lies more than maxAge before
	 * MyAppUtils.now(); maxAge must use the same units as date and now(). Two prefixes give the
	 * clause (prefix = ? OR prefix = ?), and prefix must not be empty.
	 */
	public void deleteOldMessages(int maxAge, String[] prefix) {
		String where = "(" + MyAppUtils.now() + "- date > " + maxAge + ") AND ";
		String prefixSelection = "";
		String[] args = new String[prefix.length];
		for (int i = 0; i < prefix.length; i++) {
			if (!prefixSelection.isEmpty())
				prefixSelection += " OR ";
			prefixSelection += "prefix = ?";
			args[i] = prefix[i];
		}
		where += "(" + prefixSelection + ")";
		int rows = getWritableDatabase().delete(TABLE_BUFFER, where, args);
		if (rows > 0) {
			MyApp.mLog.writeln("Vymazal som stare spravy z buffra. Pocet(" + rows + ")", MyLog.DEBUG);
		}
	}

	public Cursor getCursorDrivers(Integer permission) {
		String sql;
		// A null permission lists every driver; either way rows sort by permission descending,
		// then by name ignoring case.
		if (permission != null) {
			sql = "SELECT _id, name, permission, pwd FROM " + TABLE_DRIVERS + " WHERE permission=" + permission + " ";
		} else {
			sql = "SELECT _id, name, permission, pwd FROM " + TABLE_DRIVERS + " ";
		}
		sql += "ORDER BY permission DESC, LOWER(name)";
		return getWritableDatabase().rawQuery(sql, null);
	}

	public Cursor getCursorCars(Integer permission) {
		String sql;
		if (permission != null) {
			sql = "SELECT _id, name, permission FROM " + TABLE_CARS + " WHERE permission=" + permission + " ";
		} else {
			sql = "SELECT _id, name, permission FROM " + TABLE_CARS + " ";
		}
		sql += "ORDER BY permission DESC, LOWER(name)";
		return getWritableDatabase().rawQuery(sql, null);
	}

	public String getCarName(long id) {
		// Empty string, not null, when no car has this id.
		String name = "";
		String sql = "SELECT name FROM " + TABLE_CARS + " WHERE _id=" + id;
		Cursor cur = getWritableDatabase().rawQuery(sql, null);
		cur.moveToFirst();
		if (!cur.isAfterLast()) {
			name = cur.getString(cur.getColumnIndex("name"));
		}
		cur.close();
		return name;
	}

	public Cursor getCursorPOI() {
		// Unsorted; the caller closes the cursor.
		String sql = "SELECT _id, name, latitude, longitude FROM " + TABLE_POI;
		return getWritableDatabase().rawQuery(sql, null);
	}

	public TableDispatchers getTableDispatcher() {
		return tableDispatchers;
	}

	public TableJobs getTableJobs() {
		return tableJobs;
	}

	public TableInbox getTableInbox() {
		return tableInbox;
	}

	public TableSent getTableSent() {
		return tableSent;
	}

	public TableOrders getTableOrders() {
		return tableOrders;
	}

	public TableStands getTableStands() {
		return tableStands;
	}

}
