/*
 * Replaces the pou table with the server's list of places. parse requires each middle field to
 * hold an id, name, latitude and longitude joined by "_". action deletes every stored row, inserts
 * the parsed ones and stamps the update time, and getReply acknowledges the trailing field.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;

public class MsgLocationsList implements ISocketMessage {

	public static final String PREFIX = "loclst";
	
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
		this.dataDb = new ArrayList<>();
		String[] data = msg.split(";");

		for (int i = 2; i < data.length - 1; i++){
			String[] dta = data[i].split("_");
			ContentValues values = new ContentValues(4);
			// An item with fewer than four parts fails the whole parse.
			if (dta.length > 3) {
				values.put("_id", dta[0]);
				values.put("name", dta[1]);
				// Decimal commas become dots, e.g. "48,15" is stored as "48.15".
				values.put("latitude", dta[2].replace(",", "."));
				values.put("longitude", dta[3].replace(",", "."));
			} else return false;
			this.dataDb.add(values);
		}
		return true;
	}

	@Override
	synchronized public boolean action(LocalService backgroundService) {
        SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
        // Vsetky miesta zo servera uloz do db
        db.delete("pou", "", null);
        // The delete above has an empty where clause, so the table is emptied first and then holds
        // exactly the parsed places.
        for (ContentValues cv : this.dataDb) {
            db.insert("pou", "name", cv);
        }

        MyAppUtils.saveLastUpdate("app.last_update_location", MyAppUtils.now());
        return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(
                this.notification);
	}
}
