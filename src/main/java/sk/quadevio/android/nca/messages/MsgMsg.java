/*
 * Stores an incoming "msg" socket message, which holds either a text message or a job. parse reads
 * the content type from field 7 and passes the whole message to the matching parser, which returns
 * the column values. action then inserts those values into messages_inbox or jobs and calls
 * sendIntent. sendIntent either broadcasts the new item or, for a job, may accept it
 * automatically. action and getReply read the fields that parse sets, so parse must succeed first.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.w3c.dom.Document;

import sk.quadevio.android.nca.MsgXmlParser;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.parsers.IMessageParser;
import sk.quadevio.android.nca.messages.parsers.JobParser;
import sk.quadevio.android.nca.messages.parsers.TextMessageParser;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public class MsgMsg implements ISocketMessage {

	public static final String PREFIX = "msg";

	/**
	 * Only codes 0 and 1 are accepted as content types. MSG_CONTENT_TYPE is the index of the field
	 * that holds the code after the message is split on semicolons.
	 */
	private final int MSG_CONTENT_TEXT_MESSAGE = 0;
	private final int MSG_CONTENT_JOB = 1;
	private final int MSG_CONTENT_TYPE = 7;

	private String notification;
	private int contentType;
	private long id;

	private ContentValues values;

	@Override
	public synchronized boolean parse(String message) {
		notification = IncomingMessageUtils.parseSuffix(message);
		if (notification == null) {
			return false;
		}

		// For example, an eighth field of " 1 " is trimmed to "1" and selects JobParser.
		contentType = Integer.parseInt(message.split(";")[MSG_CONTENT_TYPE]
				.trim());

		IMessageParser parser = null;

		switch (contentType) {
		case MSG_CONTENT_TEXT_MESSAGE:
			parser = new TextMessageParser();
			break;
		case MSG_CONTENT_JOB:
			parser = new JobParser();
			break;
		default:
			break;
		}

		// An unknown content type is logged as an error and parse returns false.
		if (parser == null) {
			MyApp.mLog
					.writeln(
							"Sprava 'msg' obsahuje neznamy typ objektu (trieda MsgMsg)",
							MyLog.ERROR);
			return false;
		}

		values = new ContentValues();

		values = parser.parse(message);

		return true;
	}

	@Override
	public synchronized boolean action(LocalService service) {

		SQLiteDatabase database = MyApp.mDbHelper.getWritableDatabase();

		try {
			switch (contentType) {
			case MSG_CONTENT_TEXT_MESSAGE:

				String text = values.getAsString("message");

				Document doc = null;
				MsgXmlParser xmlParser = null;
				// Text containing '<', '>' and '/' is tried as XML. If no document comes out, doc
				// stays null and the else branch stores the raw text as a plain message.
				if ((text.contains("<") && text.contains(">") && text
						.contains("/"))) {
					xmlParser = new MsgXmlParser();
					doc = xmlParser.getDomElement(text);
				}
				if (doc != null) {
					// Only when parseDocument yields a message text is that text stored in place
					// of the XML and broadcast. Otherwise nothing is inserted.
					xmlParser.parseDocument(service, doc);

					if (xmlParser.hasMessage()) {
						text = xmlParser.getMessage();
						values.put("message", text);
						// insertOrThrow reports a failure as a SQLException, which the catch below
						// handles. The row id it returns is kept for sendIntent.
						id = database.insertOrThrow(
								"messages_inbox",
								"date_receipt", values);
						MyApp.mLog.writeln(
								"Textova sprava z XML ulozena, interne id = "
										+ id, MyLog.DEBUG);
						sendIntent(service);
					}

				} else {
					id = database.insertOrThrow(
							"messages_inbox",
							"date_receipt", values);
					MyApp.mLog.writeln("Textova sprava ulozena, interne id = "
							+ id, MyLog.DEBUG);
					sendIntent(service);
				}
				break;

			case MSG_CONTENT_JOB:
				id = database.insertOrThrow("jobs", "date_receipt", values);
				MyApp.mLog.writeln("Zakazka ulozena, interne id = " + id,
						MyLog.DEBUG);
				sendIntent(service);
				break;
			default:
				break;
			}
		} catch (SQLException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			String errorMessage = e.getMessage();
			// A failed constraint means the server resent an item that is already stored. This is
			// only logged, and action still returns true.
			if (errorMessage != null && errorMessage.contains("constraint failed")) {
				MyApp.mLog.writeln(
						"Server poslal ID kt. uz bolo raz spracovane!",
						MyLog.WARNING);
			}

		}
		return true;
	}

	@Override
	public synchronized String getReply() {
		// The reply is the acknowledged notification, a semicolon, and the current time in the
		// server date format.
		return OutgoingMessageUtils
				.getMessageNotification(notification)
				+ ";"
				+ MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow());
	}

	@Override
	public boolean doActionInTask() {
		return false;
	}

	private void sendIntent(LocalService service) {
		Intent intent = null;
		switch (contentType) {
		case MSG_CONTENT_TEXT_MESSAGE:
			intent = new Intent("sk.quadevio.nca.messages.NewMessage");
			intent.putExtra("_id", id);
			intent.putExtra("server_id", values.getAsLong("server_id"));
			intent.putExtra("dispatcher_id", values.getAsLong("dispatcher_id"));
			intent.putExtra("message", values.getAsString("message"));
			break;

		case MSG_CONTENT_JOB:
			float distanceTo = 0;
			boolean hasLocation = values.getAsDouble("from_latitude") != null;
			if (hasLocation) {
				Location locationTo = new Location("me");
				locationTo.setLatitude(values.getAsDouble("from_latitude"));
				locationTo.setLongitude(values.getAsDouble("from_longitude"));
				// This is the distance in metres from the last known location to the pickup point.
				// It stays 0 when the job has no from_latitude.
				distanceTo = MyAppUtils.getLastLocation().distanceTo(locationTo);
				MyApp.mLog.writeln("Miesto vyzdvihnutia je vzdialene "
						+ distanceTo + " m", MyLog.DEBUG);
			}

			// A configured distance of 0 means no limit; otherwise the job must lie within it. For
			// example, a limit of 2000 accepts a job 1500.3 m away but not one 2500 m away. An
			// accepted job is sent straight to the server and gets no NewJob broadcast.
			if (MyAppUtils.isAutoAcceptance()
					&& hasLocation
					&& (MyAppUtils.getAutoAcceptanceDistance() == 0 || (distanceTo <= MyAppUtils
							.getAutoAcceptanceDistance()))) {
				MyApp.mLog.writeln("Automaticke prijatie novej zakazky", MyLog.DEBUG);
				OutgoingMessageUtils.sendAcceptanceOfJob(new ServiceWrapper(service),
						values
								.getAsLong("dispatcher_id"),
						values.getAsLong("server_id"),
						values.getAsLong("job_id"), true);
			} else {
				MyApp.mLog.writeln("Vytvaram udalost: 'NOVA ZAKAZKA'", MyLog.DEBUG);
				intent = new Intent("sk.quadevio.nca.messages.NewJob");
				intent.putExtra("_id", id);
				intent.putExtra("place_from",
						values.getAsString("place_from"));
				intent.putExtra("job_id",
						values.getAsLong("job_id"));
				intent.putExtra("server_id",
						values.getAsLong("server_id"));
				intent.putExtra("dispatcher_id",
						values.getAsLong("dispatcher_id"));

			}
			break;
		default:
			break;
		}

		// intent stays null for an auto-accepted job or an unknown type, so nothing is broadcast
		// in those cases.
		if (intent != null) {
			LocalBroadcastManager.getInstance(MyApp.mContext)
					.sendBroadcast(intent);
		}
	}
}
