/*
 * Builds the semicolon-delimited text lines the app sends to its server. Each line starts with one
 * of the MESSAGE_ keywords, followed by fields taken from the arguments or read from MyAppUtils
 * state, such as the logged-in driver, car, device, current time and last location. Most methods
 * only return the string; the accept and reject helpers also build a msgn line and pass it to
 * ServiceWrapper.sendMessage. Timestamps go through MyDateUtils.dateFormatServer. Coordinates go
 * through decimalFormat_6 with any ',' replaced by '.', so a locale decimal comma never becomes
 * part of a number.
 */
package sk.quadevio.android.nca.messages;

import android.location.Location;

import java.text.MessageFormat;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public class OutgoingMessageUtils {
	public final static String MESSAGE_START = "navcom";
	public final static String MESSAGE_LOGIN = "login";
	public final static String MESSAGE_LOGOUT = "logout";
	public final static String MESSAGE_POSITION = "pos";
	public final static String MESSAGE_GET_ALL_LISTS = "getlst";
	public final static String MESSAGE_EVENT = "evt";
	public final static String MESSAGE_DRVEND = "drvend";
	public final static String MESSAGE_MSG = "msg";
	public final static String MESSAGE_MSGN = "msgn";
	public final static String MESSAGE_PLACE_TO = "msgloc";
	public final static String MESSAGE_KEEPALIVE = "ka";
	public final static String MESSAGE_GET_STANDS = "getstands";
	public final static String MESSAGE_STAND_ENTER = "standenter";
	public final static String MESSAGE_STAND_EXIT = "standexit";
	public final static String MESSAGE_STAND_ORDER = "getstand";
	public final static String MESSAGE_NOTIFICATION = "not";
	public final static String MESSAGE_CALL_RECEIVED = "callrcv";
	public final static String MESSAGE_JOB_FINISH = "jobfinish";
	public final static String MESSAGE_CALL_JOB = "calljob";
	public final static String MESSAGE_ONLINE_DISPATCHERS = "getond";

	public static final String FLAG_STANDS = "-4";
	public static final String FLAG_EVENT = "-5";

	/**
	 * Event codes are ints, matching the int eventType that getMessageEvent and
	 * getMessageEventWithTime append verbatim; there is no code 14.
	 */
	public final static int EVENT_BREAKTIME_START = 3;
	public final static int EVENT_BREAKTIME_STOP = 4;
	public final static int EVENT_CAR_IS_BUSY = 5;
	public final static int EVENT_CAR_IS_FREE = 6;
	public final static int EVENT_SOS = 7;
	public final static int EVENT_ACCIDENT = 8;
	public final static int EVENT_TRAFFIC_JAM = 9;
	public final static int EVENT_FAULT = 10;
	public final static int EVENT_POLICE = 11;
	public final static int EVENT_RADAR = 12;
	public final static int EVENT_CUSTOMER_NOT_FOUND = 13;
	public final static int EVENT_1 = 15;
	public final static int EVENT_2 = 16;
	public final static int EVENT_GPS_DISABLED_BY_USER = 17;
	public final static int EVENT_GPS_ENABLED_BY_USER = 18;

	/**
	 * Sends a msgn with the receipt and accept flags set and the rejected and schedule flags
	 * clear, stamped with the current time. The caller chooses whether it goes as priority.
	 */
	public static void sendAcceptanceOfJob(ServiceWrapper mService, long dispatcherId, long serverId, long jobId, boolean priority) {
		MyApp.mLog.writeln("Vodic chce zakazku, serverId:" + serverId, MyLog.DEBUG);
		mService.sendMessage(getMessageMsgn(dispatcherId, serverId, jobId, true, true, false, false, MyAppUtils.now(), 0, 0D, 0D, ""), priority, "Prijatie", null);
	}
	
	/**
	 * Same msgn layout as acceptance but with accept clear and rejected set. It is always sent
	 * with priority true.
	 */
	public static void sendRejectionOfJob(ServiceWrapper mService, long dispatcherId, long serverId, long jobId) {
		MyApp.mLog.writeln("Vodic odmietol zakazku, serverID:" + serverId, MyLog.INFO);
		mService.sendMessage(getMessageMsgn(dispatcherId, serverId, jobId, true, false, true, false, MyAppUtils.now(), 0, 0D, 0D, ""), true, "Odmietnutie", null);
	}

	/**
	 * Sends the four last-update timestamps in a fixed order: drivers, cars, dispatchers,
	 * location.
	 */
	public static String getMessageGetAllLists() {
		return String.format("%s;%s;%s;%s;%s", MESSAGE_GET_ALL_LISTS, MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDrivers()), MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateCars()), MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateDispatchers()), MyDateUtils.dateFormatServer.format(MyAppUtils.getLastUpdateLocation()));
	}

	/**
	 * onrange is "1" when the car is busy or a job is held. The {n,number,#} pattern writes the
	 * ids without grouping, so 12345 stays "12345" rather than "12,345". A constant 0 sits between
	 * driver and car.
	 */
	public static String getMessageLogin(long logDriverId, long logCar) {
		String onrange = MyAppUtils.isCarBusy() || MyAppUtils.hasJob() ? "1" : "0";
		return MessageFormat.format("{0};{1};{2,number,#};0;{3,number,#};{4}", MESSAGE_LOGIN, MyAppUtils.getLoggedInDevice(), logDriverId, logCar, onrange);
	}
	
	/**
	 * Fills the start line with the currently logged-in driver and car.
	 */
	public static String getMessageStart() {
		return getMessageStart(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar());
	}

	/**
	 * Same fields as the login line under the start keyword, plus the app version name as a final
	 * field.
	 */
	public static String getMessageStart(long logDriverId, long logCar) {
		String onrange = MyAppUtils.isCarBusy() || MyAppUtils.hasJob() ? "1" : "0";
		return MessageFormat.format("{0};{1};{2,number,#};0;{3,number,#};{4};{5}", MESSAGE_START, MyAppUtils.getLoggedInDevice(), logDriverId, logCar, onrange, MyApp.VersionName);
	}

	public static String getMessagePosition(Location location) {
		// Converts m/s to km/h, a factor of 3.6, rounded; 10 m/s gives 36.
		int speed = Math.round(3600f * location.getSpeed() / 1000f);
		
		// Field order is driver, constant 0, car, time, latitude, longitude, km/h speed, raw float
		// bearing, then '1' if LocalService.mRide is active.
		StringBuilder sb = new StringBuilder(MESSAGE_POSITION).append(';')
		.append(MyAppUtils.getLoggedInDriver()).append(';')
		.append('0').append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now())).append(';')
		.append(MyAppUtils.decimalFormat_6.format(location.getLatitude()).replace(",", ".")).append(';')
		.append(MyAppUtils.decimalFormat_6.format(location.getLongitude()).replace(",", ".")).append(';')
		.append(speed).append(';')
		.append(location.getBearing()).append(';')
		.append(LocalService.mRide.isActive() ? '1':'0');
		
		return sb.toString();
	}

	public static String getMessageMsg(long dispatcherId, long messageId, String messageFree) {
		// The last location must be present, since its latitude, longitude and speed are read
		// without a check. Unlike the position line, speed here is the raw m/s float.
		Location location = MyAppUtils.getLastLocation();
	
		StringBuilder sb = new StringBuilder(MESSAGE_MSG).append(';')
		.append(dispatcherId).append(';')
		.append(messageId).append(';')
		.append(messageFree).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.dateNow())).append(';')
		.append(MyAppUtils.decimalFormat_6.format(location.getLatitude()).replace(",", ".")).append(';')
		.append(MyAppUtils.decimalFormat_6.format(location.getLongitude()).replace(",", ".")).append(';')
		.append(location.getSpeed());
	
		return sb.toString();
	}

	public static String getMessageMsgn(long dispatcherId, long messageServerId) {
		// Shorthand for a bare receipt: job id 0, receipt flag only, start time now, no end
		// date, zero amounts and an empty notice.
		return getMessageMsgn(dispatcherId, messageServerId, 0, true, false, false, false, MyAppUtils.now(), 0, 0, 0, "");
	}
	
	/**
	 * Flags are written as '1' or '0', and a date of 0 becomes an empty field. An extra empty
	 * field sits between timeout and notice, and the line ends with ';'. For example, acceptance
	 * with dispatcher 5, server 7 and job 9 gives "msgn;5;7;9;1;1;0;0;<now>;;0.0;0.0;;;".
	 */
	public static String getMessageMsgn(long dispatcherId, long messageServerId,
			long jobServerId, boolean receipt, boolean accept, boolean rejected,
			boolean schedule, long dateStart, long dateEnd,
			double paymentValue, double timeoutValue, String notice) {
		StringBuilder sb = new StringBuilder(MESSAGE_MSGN).append(';')
		.append(dispatcherId).append(';')
		.append(messageServerId).append(';')
		.append(jobServerId).append(';')
		.append(receipt ? '1':'0').append(';')
		.append(accept ? '1':'0').append(';')
		.append(rejected ? '1':'0').append(';')
		.append(schedule ? '1':'0').append(';')
		.append(dateStart == 0L ? "" : MyDateUtils.dateFormatServer.format(dateStart)).append(';')
		.append(dateEnd == 0L ? "" : MyDateUtils.dateFormatServer.format(dateEnd)).append(';')
		.append(paymentValue).append(';')
		.append(timeoutValue).append(';')
		.append(';')
		.append(notice).append(';');
		
		return sb.toString();
	}

	/**
	 * Car comes before driver here, the reverse of the position line.
	 */
	public static String getMessageDrvend() {
		StringBuilder sb = new StringBuilder(MESSAGE_DRVEND).append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyAppUtils.getLoggedInDriver());
		return sb.toString();
	}

	/**
	 * Event code only, with no time; getMessageEventWithTime adds the current time as a third
	 * field.
	 */
	public static String getMessageEvent(int eventType) {
		return new StringBuilder(MESSAGE_EVENT).append(';').append(eventType).toString();
	}

	public static String getMessageEventWithTime(int eventType) {
		StringBuilder sb = new StringBuilder(MESSAGE_EVENT).append(';')
		.append(eventType).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now()));
		
		return sb.toString();
	}
	
	/**
	 * The address is appended as given, so a ';' inside it would split into extra fields and shift
	 * the coordinates and time.
	 */
	public static String getMessagePlaceTo(long mServerId, String address, double latitude, double longitude) {
		StringBuilder sb = new StringBuilder(MESSAGE_PLACE_TO).append(';')
		.append(mServerId).append(';')
		.append(address).append(';')
		.append(MyAppUtils.decimalFormat_6.format(latitude).replace(",", ".")).append(';')
		.append(MyAppUtils.decimalFormat_6.format(longitude).replace(",", ".")).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now()));
		
		return sb.toString();
	}

	/**
	 * Keyword only, with no fields or separator.
	 */
	public static String getMessageLogout() {
		return new StringBuilder(MESSAGE_LOGOUT).toString();
	}

	public static String getMessageGetStands() {
		return new StringBuilder(MESSAGE_GET_STANDS).toString();
	}

	/**
	 * The notification text is appended unchanged after the keyword.
	 */
	public static String getMessageNotification(String notification) {
		return new StringBuilder(MESSAGE_NOTIFICATION).append(';').append(notification).toString();
	}

	/**
	 * Carries MyAppUtils.now() as a raw number rather than a server-formatted date.
	 */
	public static String getMessageKeepAlive() {
		StringBuilder sb = new StringBuilder(MESSAGE_KEEPALIVE).append(';')
		.append(MyAppUtils.now());
		
		return sb.toString();
	}

	public static String getMessageStandEnter(long standId) {
		// The stand enter and exit messages share one layout: car, driver, stand id, time.
		StringBuilder sb = new StringBuilder(MESSAGE_STAND_ENTER).append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyAppUtils.getLoggedInDriver()).append(';')
		.append(standId).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now()));
		
		return sb.toString();
	}

	public static String getMessageStandExit(long standId) {
		StringBuilder sb = new StringBuilder(MESSAGE_STAND_EXIT).append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyAppUtils.getLoggedInDriver()).append(';')
		.append(standId).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now()));
		
		return sb.toString();
	}
	
	/**
	 * Sends only the stand id, with no driver, car or time.
	 */
	public static String getMessageStandOrder(long standId) {
		return new StringBuilder(MESSAGE_STAND_ORDER).append(';').append(standId).toString();
	}

	/**
	 * Job id followed by the current server-formatted time.
	 */
	public static String getMessageJobFinish(long jobid) {
		return new StringBuilder(MESSAGE_JOB_FINISH).append(';').append(jobid).append(';').append(MyDateUtils.dateFormatServer.format(MyAppUtils.now())).toString();
	}

	/**
	 * Order is call id, IMEI, driver, car, then time; driver precedes car here.
	 */
	public static String getMessageCallReceived(String callID) {
		StringBuilder sb = new StringBuilder(MESSAGE_CALL_RECEIVED).append(';')
		.append(callID).append(';')
		.append(MyAppUtils.getIMEI()).append(';')
		.append(MyAppUtils.getLoggedInDriver()).append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now()))
		;
		
		return sb.toString();
	}

	/**
	 * A fixed "1" follows the keyword. Then comes the same IMEI, driver, car and time block as
	 * callrcv, followed by dispatcher, place id and place name.
	 */
	public static String getMessageCallJob(long dispatcherId, long placeId, String placeName) {
		StringBuilder sb = new StringBuilder(MESSAGE_CALL_JOB).append(';');
		
		sb = sb.append("1").append(';')
		.append(MyAppUtils.getIMEI()).append(';')
		.append(MyAppUtils.getLoggedInDriver()).append(';')
		.append(MyAppUtils.getLoggedInCar()).append(';')
		.append(MyDateUtils.dateFormatServer.format(MyAppUtils.now())).append(';')
		.append(dispatcherId).append(';')
		.append(placeId).append(';')
		.append(placeName)
		;
		
		return sb.toString();
	}
}
