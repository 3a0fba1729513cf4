/*
 * Parses an incoming order line, split on ';', by fixed position into named columns, much like the
 * job parser. The difference is that field 6 holds the send date and the planned job date joined
 * by '#'. Indices 1 through 10 are required, and the driver id comes from the logged-in driver.
 * Unlike the job message, no accept, reject or done dates are preset and no car count is read.
 */
package sk.quadevio.android.nca.messages.parsers;

import android.content.ContentValues;

import java.text.ParseException;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.MyLog;

public class OrderParser implements IMessageParser {

	@Override
	public ContentValues parse(String message) {
		String[] tmp = message.split(";");
		
			ContentValues item = new ContentValues();
			
			item.put("dispatcher_id", tmp[1]);
			item.put("driver_id", MyAppUtils.getLoggedInDriver());
			item.put("car_id", tmp[3]);
			item.put("server_id", tmp[4]);
			item.put("message", tmp[5]);
			
			// send date and planned job date, separated by '#'
			String[] dates = tmp[6].split("#");
			// split always returns at least one element, so the send date is always tried. Without
			// a '#', date_job is never set.
			if (dates.length > 0) {
				try {
					long d = MyDateUtils.getDateFormatServer().parse(dates[0]).getTime();
					item.put("date_sent", d);
				}
				catch (ParseException e) {
					item.putNull("date_sent");
					MyApp.mLog.writeln("Nespravny format datumu odoslania", MyLog.ERROR);
				}
			}
			// A planned date that fails to parse stores null and logs; a missing one leaves the
			// key absent.
			if (dates.length > 1) {
				try {
					long df = MyDateUtils.getDateFormatServer().parse(dates[1]).getTime();
					item.put("date_job", df);
				}
				catch (ParseException e) {
					item.putNull("date_job");
					MyApp.mLog.writeln("Nespravny format datumu planovanej zakazky", MyLog.ERROR);
				}
			}
			// datum prijaciu
			item.put("date_receipt", MyAppUtils.now());
			item.put("job_id", tmp[8]);
			item.put("place_from", tmp[9]);
			item.put("place_to", tmp[10]);
			// Coordinate pairs follow the same "lat,lon" rule as in the job parser.
			if (tmp.length > 11) {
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
			// Field 13 is skipped, and no field after 14 is read.
			if (tmp.length > 14) {
				item.put("timeout", tmp[14]);
			}
			
			return item;
	}

}
