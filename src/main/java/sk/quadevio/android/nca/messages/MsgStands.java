/*
 * Loads the list of stands from one message. parse builds a Stand from each '_'-separated record
 * between the first field and the last two. The first action in the process replaces the stands
 * table and hands the list to the location listener. Every action broadcasts the parsed list under
 * EXTRA_STANDS.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.domain.Stand;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgStands implements ISocketMessage {

	public static final String PREFIX = "stands";
	/**
	 * Static, so it is shared by all instances; once set, later messages skip the database and
	 * listener update but still broadcast their own list.
	 */
	public static boolean refreshed = false;
	public static final String EXTRA_STANDS = "sk.quadevio.nca.messages.Stands";
	private String notification;
	private ArrayList<Stand> standsList;

	@Override
	public synchronized boolean parse(String msg) {

		notification = IncomingMessageUtils.parseSuffix(msg);
		if (notification == null) {
			return false;
		}
		standsList = new ArrayList<Stand>();
		String[] data = msg.split(";");
		// The break makes the last processed index data.length - 3. For "stands;A;B;x;y" that is
		// five fields, so records A and B are read and the loop stops at i = 3.
		for (int i = 1; i < data.length - 1; i++) {
			if (i == data.length - 2)
				break;
			// Fields are separated by '_': name, three ints, a long, and three decimals with ','
			// taken as '.'. A record with fewer than eight fields rejects the message, while a bad
			// number drops only that record.
			String[] dataKT = data[i].split("_");
			if (!(dataKT.length > 0 && dataKT.length >= 8))
				return false;
			try {
				Stand stand = new Stand(
						dataKT[0],
						Integer.parseInt(dataKT[1]),
						Integer.parseInt(dataKT[2]),
						Integer.parseInt(dataKT[3]),
						Long.parseLong(dataKT[4]),
						Double.parseDouble(dataKT[5].replace(",", ".")),
						Double.parseDouble(dataKT[6].replace(",", ".")),
						Double.parseDouble(dataKT[7].replace(",", "."))
						);
				standsList.add(stand);
			} catch (NumberFormatException e) {
				Log.e("MsgGetStands.parse()",
						"Problem pri parsovani cisla: " + e.getMessage());
			}

		}
		return true;
	}

	@Override
	public synchronized boolean action(LocalService localService) {
		
		if (!refreshed) {
			SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
			// All old rows are removed before inserting, so the table holds only this message's
			// stands.
			db.delete("stands", null, null);
			for (Stand stand : standsList) {
				// The capacity of 5 matches the five columns written; the other Stand values are
				// not stored.
				ContentValues values = new ContentValues(5);
				values.put("serverid", stand.getServerId());
				values.put("lat", stand.getLat());
				values.put("lng", stand.getLng());
				values.put("radius", stand.getRadius());
				values.put("name", stand.getName());
				db.insert("stands", "name", values);
			}
			MyApp.mLog.writeln("Stanovistia boli uspesne ulozene do DB", MyLog.DEBUG);
			localService.mLocationListener.setStands(standsList);
			refreshed = true;
		}

		Intent intent = new Intent("sk.quadevio.nca.messages.UpdateStands");
		// The ArrayList goes through the Serializable overload of putExtra.
		intent.putExtra(EXTRA_STANDS, standsList);
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			
		return true;
	}

	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	public boolean doActionInTask() {
		return true;
	}

}
