/*
 * Collects the date patterns used by the message classes. The FastDateFormat constants are shared
 * and used for formatting, such as the reply time in MsgOrd. getDateFormatServer returns a new
 * SimpleDateFormat for each call, which MsgOrdrs uses to parse server dates, so no parser instance
 * is shared between threads.
 */
package sk.quadevio.android.nca.messages;

import java.text.SimpleDateFormat;

import org.apache.commons.lang.time.FastDateFormat;

public class MyDateUtils {

	/**
	 * SS prints milliseconds at least two digits wide, so 5 ms becomes "05" and 123 ms stays
	 * "123".
	 */
	private static final String PATTERN_HH_MM_SS_SS = "HH:mm:ss:SS";
	private static final String PATTERN_HH_MM = "HH:mm";
	private static final String PATTERN_DD_MM_YYYY = "dd.MM.yyyy";
	private static final String PATTERN_DD_MM_HH_MM = "dd.MM HH:mm";
	private static final String PATTERN_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss";
	/**
	 * Server timestamps both ways use this pattern, for example "2001-02-03 04:05:06".
	 */
	private static final String PATTERN_SERVER = "yyyy-MM-dd HH:mm:ss";

	public static final FastDateFormat dateFormatTime = FastDateFormat
			.getInstance(PATTERN_HH_MM);

	public static final FastDateFormat dateFormatTimeDetails = FastDateFormat
			.getInstance(PATTERN_HH_MM_SS_SS);

	public static final FastDateFormat dateFormatDate = FastDateFormat
			.getInstance(PATTERN_DD_MM_YYYY);

	public static final FastDateFormat dateFormatMessage = FastDateFormat
			.getInstance(PATTERN_DD_MM_HH_MM);

	public static final FastDateFormat dateFormat = FastDateFormat
			.getInstance(PATTERN_DD_MM_YYYY_HH_MM_SS);

	public static final FastDateFormat dateFormatServer = FastDateFormat
			.getInstance(PATTERN_SERVER);

	public static final SimpleDateFormat getDateFormatServer() {
		// A fresh instance per call, because SimpleDateFormat keeps parsing state and is not safe
		// to share.
		return new SimpleDateFormat(PATTERN_SERVER);
	}

}
