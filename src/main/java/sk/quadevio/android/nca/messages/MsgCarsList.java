/*
 * Brings the local cars table in line with the list the server sends. parse splits each item
 * between the header fields and the trailing acknowledgement into an id and a name. action deletes
 * ids missing from the list, updates the listed ids that already exist and inserts the rest, then
 * stamps the update time and broadcasts a refresh event. action reads dataDb, so it depends on a
 * successful parse first.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgCarsList implements ISocketMessage {

	public static final String PREFIX = "vehlst";
	
	private ArrayList<ContentValues> dataDb;
        
	private String notification;
	
	@Override
	public boolean doActionInTask() {
		return true;
	}

	@Override
	synchronized public boolean parse(String msg){
		notification = IncomingMessageUtils.parseSuffix(msg);
		if (notification == null){
			return false;
		}
		dataDb = new ArrayList<>();
		
		String[] data = msg.split(";");

        // Fields 0 and 1 are the header and the last field is the acknowledgement, so only the
        // middle fields are items. For example, "vehlst;x;3_Taxi;5;ack$" yields ids 3 and 5, and 5
        // is named "5" because it has no name part.
        for (int i = 2; i < data.length - 1; i++){
			String[] dta = data[i].split("_");
			ContentValues values = new ContentValues(3);
			// An item made only of underscores splits into nothing and fails the whole parse.
			if (dta.length > 0) {
				values.put("_id", dta[0]);
				values.put("name", dta.length > 1 ? dta[1] : dta[0]);
			} else return false;
			dataDb.add(values);
		}
		return true;
	}

	@Override
	synchronized public boolean action(LocalService backgroundService) {
		MyApp.mLog.writeln("CARLIST - START", MyLog.DEBUG);
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();

		// Delete all rows from db which have not
		// id from server
		String where = "";
		// Builds "_id<>? AND _id<>? ..." with one bound id per item, so every row whose id is not
		// in the server list is deleted. With an empty list the where clause stays empty, and
		// SQLiteDatabase.delete then removes every row.
		String[] params = new String[dataDb.size()];
		for (int i = 0; i < dataDb.size(); i++) {
			params[i] = dataDb.get(i).getAsString("_id");
			where += "_id<>?";
			if (i < dataDb.size() - 1) {
				where += " AND ";
			}
		}
		db.delete("cars", where, params);

		// Create set of table ids
		ArrayList<Long> dbCarIds = new ArrayList<>();

		Cursor cursor = db.rawQuery("SELECT _id FROM cars", null);
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
		    dbCarIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		cursor.close();

		// Update records which exists in db
		// and insert records which does not
		// exist in db
		for (ContentValues values : dataDb) {
		    Long carId = values.getAsLong("_id");
		    if (!dbCarIds.contains(carId)) {
                db.insert("cars", "name", values);
            } else {
		        db.update("cars", values, "_id=?",
                        new String[] { String.valueOf(carId) });
            }
        }

        MyAppUtils.saveLastUpdate("app.last_update_cars", MyAppUtils.now());

		MyApp.mLog.writeln("CARLIST - STOP", MyLog.DEBUG);

        Intent localIntent = new Intent("sk.quadevio.nca.messages.UpdatCarsListEvent");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
        lbm.sendBroadcast(localIntent);

        return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(this.notification);
	}

}
