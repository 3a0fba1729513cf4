/*
 * Maps an incoming job message, split on ';', to named columns by fixed position. Indices 1
 * through 10 must exist, while coordinates, timeout and car count are read only when present. The
 * driver id is taken from the logged-in driver, not from the message. Fields 2, 7 and 13 are never
 * read. Receipt time is set to now, and the accept, reject and done dates start as null.
 */
package sk.quadevio.android.nca.messages.parsers;

import android.content.ContentValues;

import java.text.ParseException;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.MyLog;

public class JobParser implements IMessageParser {

	@Override
	public ContentValues parse(String message) {
		// split drops trailing empty strings, so an empty optional field at the end shortens the
		// array and its key is skipped.
		String[] tmp = message.split(";");
		
			ContentValues item = new ContentValues();
			
			item.put("dispatcher_id", tmp[1]);
			item.put("driver_id", MyAppUtils.getLoggedInDriver());
			item.put("car_id", tmp[3]);
			item.put("server_id", tmp[4]);
			item.put("message", tmp[5]);
			
			try {
				// A bad send date stores null and logs an error; the rest of the job is still
				// parsed.
				long d = MyDateUtils.getDateFormatServer().parse(tmp[6]).getTime();
				item.put("date_sent", d);
			}
			catch (ParseException e) {
				item.putNull("date_sent");
				MyApp.mLog.writeln("Nespravny format datumu", MyLog.ERROR);
			}
			// datum prijaciu
			item.put("date_receipt", MyAppUtils.now());
			item.putNull("date_accept");
			item.putNull("date_rejected");
			item.putNull("date_done");
			item.put("job_id", tmp[8]);
			item.put("place_from", tmp[9]);
			item.put("place_to", tmp[10]);
			if (tmp.length > 11) {
				// Coordinates arrive as "lat,lon". Fewer than two parts stores both as null, while
				// a missing field 11 leaves the keys out entirely.
				String[] fromCoordinates = tmp[11].split(",");
				if (fromCoordinates.length > 1) {
					item.put("from_latitude", fromCoordinates[0]);
					item.put("from_longitude", fromCoordinates[1]);
				}
				else {
					item.putNull("from_latitude");
					item.putNull("from_longitude");
				}
			}
			if (tmp.length > 12) {
				String[] toCoordinates = tmp[12].split(",");
				if (toCoordinates.length > 1) {
					item.put("to_latitude", toCoordinates[0]);
					item.put("to_longitude", toCoordinates[1]);
				}
				else {
					item.putNull("to_latitude");
					item.putNull("to_longitude");
				}
			}
			// Field 13 is skipped; timeout comes from field 14 and car count from field 15.
			if (tmp.length > 14) {
				item.put("timeout", tmp[14]);
			}
			if (tmp.length > 15) {
				item.put("car_count", tmp[15]);
			}

			return item;
	}

}
