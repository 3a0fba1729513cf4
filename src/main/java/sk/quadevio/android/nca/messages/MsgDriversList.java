/*
 * Keeps the local drivers table in step with the server's list. parse needs at least an id and a
 * name for each item, with an optional third part stored as pwd. action deletes drivers whose ids
 * are absent, updates the ones that are present and inserts new ones, then records the update time
 * and broadcasts a refresh event. getReply sends the trailing field back as the acknowledgement.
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

public class MsgDriversList implements ISocketMessage {

	public static final String PREFIX = "drvlst";
	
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
		// Only fields between the two header fields and the trailing acknowledgement are items.
		// For example, "drvlst;x;7_A_p;9_B;ack$" gives driver 7 with pwd "p" and driver 9 with pwd
		// null.
		for (int i = 2; i < data.length - 1; i++){
			String[] dta = data[i].split("_");
			ContentValues values = new ContentValues(3);
			// An item without a name part fails the whole parse, even though dataDb already holds
			// the items read before it.
			if (dta.length > 1) {
				values.put("_id", dta[0]);
				values.put("name", dta[1]);
				// pwd is set to null explicitly, so updating an existing row clears a stored value
				// instead of keeping it.
				if (dta.length > 2) values.put("pwd", dta[2]);
				else values.putNull("pwd");
			} else return false;
			dataDb.add(values);
		}
		return true;
	}

	@Override
	synchronized public boolean action(LocalService backgroundService) {
        MyApp.mLog.writeln("DRVLIST - START", MyLog.DEBUG);
        SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();

        // Delete all rows from db which have not
        // id from server
        String where = "";
        // Adds one "_id<>?" term per item, joined with AND. An empty list leaves the clause empty,
        // which makes SQLiteDatabase.delete remove every driver.
        String[] params = new String[dataDb.size()];
        for (int i = 0; i < dataDb.size(); i++) {
            params[i] = dataDb.get(i).getAsString("_id");
            where += "_id<>?";
            if (i < dataDb.size() - 1) {
                where += " AND ";
            }
        }
        db.delete("drivers", where, params);

        // Create set of table ids
        ArrayList<Long> dbDriverIds = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT _id FROM drivers", null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            dbDriverIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();

        // Update records which exists in db
        // and insert records which does not
        // exist in db
        for (ContentValues values : dataDb) {
            Long driverId = values.getAsLong("_id");
            if (!dbDriverIds.contains(driverId)) {
                // "pwd" is the column that insert may fill with null if values were empty; every
                // item here has at least _id and name.
                db.insert("drivers", "pwd", values);
            } else {
                db.update("drivers", values, "_id=?",
                        new String[] { String.valueOf(driverId) });
            }
        }

        MyAppUtils.saveLastUpdate("app.last_update_drivers", MyAppUtils.now());
        MyApp.mLog.writeln("DRVLIST - STOP", MyLog.DEBUG);

        Intent localIntent = new Intent("sk.quadevio.nca.messages.UpdateDriversListEvent");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
        lbm.sendBroadcast(localIntent);
        return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(this.notification);
	}

}
