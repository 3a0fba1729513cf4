/*
 * Replaces the dispatchers table with the server's list. parse turns each middle field into an id
 * and an optional name. action wipes the table, inserts every item and records the update time.
 * The trailing field becomes the acknowledgement returned by getReply.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;

public class MsgDispatchersList implements ISocketMessage {

	public static final String PREFIX = "usrlst";
	
	private ArrayList<ContentValues> dataDb;
    public static final String COLUMN_NAME = "name";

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
        for (int i = 2; i < data.length - 1; i++){
			String[] dta = data[i].split("_");
			ContentValues values = new ContentValues(3);
			if (dta.length > 0) {
				values.put("_id", dta[0]);
				// An item without "_" stores a null name instead of repeating the id.
				values.put("name", dta.length > 1 ? dta[1] : null);
			} else return false;
			dataDb.add(values);
		}
		return true;
	}

	@Override
	synchronized public boolean action(LocalService backgroundService) {
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
		
		// Every row is deleted first, so after the inserts the table holds exactly the parsed
		// items; there is no update step.
		db.delete("dispatchers", null, null);
		for (ContentValues values : dataDb) {
			db.insert("dispatchers", COLUMN_NAME, values);
		}

        MyAppUtils.saveLastUpdate("app.last_update_dispatchers", MyAppUtils.now());

        return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(this.notification);
	}
}
