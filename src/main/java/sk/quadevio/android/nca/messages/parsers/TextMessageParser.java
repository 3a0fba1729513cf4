package sk.quadevio.android.nca.messages.parsers;

import android.content.ContentValues;
import android.util.Log;

import java.text.ParseException;

import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.MyDateUtils;

public class TextMessageParser implements IMessageParser {

	@Override
	public ContentValues parse(String message) {
		String[] tmp = message.split(";");
		
		ContentValues item = new ContentValues();
		
		// Read and reply dates start null, so the message counts as unread.
		item.putNull("date_read");
		item.putNull("date_reply");
		
		item.put("dispatcher_id", tmp[1]);
		item.put("driver_id", MyAppUtils.getLoggedInDriver());
		item.put("car_id", tmp[3]);
		item.put("server_id", tmp[4]);
		item.put("message", tmp[5]);

		// datum prijaciu
		item.put("date_receipt", MyAppUtils.now());
		// The send date is set only when it parses. On failure it stays unset and the error is
		// only logged.
		try {
			long d = MyDateUtils.getDateFormatServer().parse(tmp[6]).getTime();
			item.put("date_sent", d);
			
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), e.getMessage());
		}

		return item;
	}

}
