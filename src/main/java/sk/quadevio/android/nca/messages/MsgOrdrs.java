/*
 * Receives a batch of orders in one message and stores each as a row of the orders table. parse
 * takes the second ';' field, splits it into records on '|' and each record into attributes on
 * '%', and parseAttributes maps the positions to columns. action inserts the rows one by one and
 * then broadcasts NewOrders once. parse must run before action, which iterates the list it builds.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgOrdrs implements ISocketMessage {
	
	public static final String PREFIX = "ordrs";
	
	private ArrayList<ContentValues> dataDb;
	private String notification;

	public synchronized boolean parse(String msg) {
		
		notification = IncomingMessageUtils.parseSuffix(msg);
		if (notification == null) {
			return false;
		}
		
		dataDb = new ArrayList<ContentValues>();
		// The '|' is escaped because split takes a regular expression. For "ordrs;a%b|c%d;n" the
		// records are "a%b" and "c%d".
		String[] arrLists = msg.split(";")[1].split("\\|");
		
		for (String string : arrLists) {
			String[] stringAtr = string.split("%");
			dataDb.add(parseAttributes(stringAtr));
		}
		return true;
	}

	/**
	 * Positions 0 to 4 are dispatcher, server id, message, the two dates joined by '#', and job
	 * number, and they must all be present; positions 5 to 8 are optional places and coordinates.
	 * For example, "d%s%m%t1#t2%j" fills only the first five.
	 */
	private ContentValues parseAttributes(String[] dataSplit) {
		
		ContentValues values = new ContentValues();
		//dispatcher
		values.put("dispatcher_id", dataSplit[0]);
		// Driver and car come from the logged-in state, not from the message.
		values.put("driver_id", MyAppUtils.getLoggedInDriver());
		values.put("car_id", MyAppUtils.getLoggedInCar());
		values.put("server_id", dataSplit[1]);
		values.put("message",dataSplit[2]);
		//dateSent#dateJob
		String[] tmpDT = dataSplit[3].split("#");
		if (tmpDT.length > 0)
			try {
				// The date is parsed with the server pattern into epoch milliseconds; a bad format
				// stores null for date_sent rather than dropping the record.
				values.put("date_sent", MyDateUtils.getDateFormatServer().parse(tmpDT[0]).getTime());
			} catch (ParseException e) {
				values.putNull("date_sent");
				MyApp.mLog.writeln("Nespravny format datumu odoslania", MyLog.ERROR);
			} finally {
				//dateJob
				if (tmpDT.length > 1)
					try {
						// Being inside finally, date_job is tried even when date_sent failed; with
						// no '#' part it is left out rather than set to null.
						values.put("date_job", MyDateUtils.getDateFormatServer().parse(tmpDT[1]).getTime());
					} catch (ParseException e1) {
						values.putNull("date_job");
						MyApp.mLog.writeln("Nespravny format datumu planovanej zakazky", MyLog.ERROR);
					}
			}
		
		//dateReceipt
		values.put("date_receipt", MyAppUtils.now());
		//jobNumber
		values.put("job_id", dataSplit[4]);
		if (dataSplit.length > 5)
			values.put("place_from", dataSplit[5]);
		if (dataSplit.length > 6)
			values.put("place_to", dataSplit[6]);
		if (dataSplit.length > 7) {
			String[] arrList = dataSplit[7].split(",");
			// A value like "48.1,17.1" fills both latitude and longitude as strings; a value
			// without a comma sets both to null, while a missing field leaves the columns unset.
			if (arrList.length > 1) {
				values.put("from_latitude", arrList[0]);
				values.put("from_longitude", arrList[1]);
			} else {
				values.putNull("from_latitude");
				values.putNull("from_longitude");
			}
		}
		// The destination pair follows the same rule as the origin pair above.
		if (dataSplit.length > 8) {
			String[] arrList = dataSplit[8].split(",");
			if (arrList.length > 1) {
				values.put("to_latitude", arrList[0]);
				values.put("to_longitude", arrList[1]);
			} else {
				values.putNull("to_latitude");
				values.putNull("to_longitude");
			}
		}

		
		return values;
	}

	public synchronized boolean action(LocalService localService) {
		
		SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();
		// Each row has its own try. A failing insert skips only that row; the other rows are
		// inserted and the broadcast is sent.
		for (ContentValues nextData : dataDb) {
			try {
				long orderId = db.insertOrThrow("orders", "date_receipt",
						nextData);
				MyApp.mLog.writeln("Objednavka ulozena, interne id = " + orderId, MyLog.DEBUG);
			} catch (SQLException e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
				if (e.getMessage() != null && e.getMessage().contains("constraint failed")) {
					MyApp.mLog.writeln("Server poslal ID kt. uz bolo raz spracovane!", MyLog.WARNING);
				}
			}
		}
		Intent intent = new Intent("sk.quadevio.nca.messages.NewOrders");		
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);			
		
		return true;
		
	}

	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}
	
	public boolean doActionInTask() {
		// Returns true, as MsgStandOrder and MsgStands do, while the single-order messages return
		// false.
		return true;
	}

}
