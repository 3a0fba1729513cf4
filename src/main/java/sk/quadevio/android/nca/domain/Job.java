/*
 * Holds one job, filled either from the current row of a database cursor or copied from an Order
 * when it is accepted. The cursor path reads every column by name, looks up the dispatcher name
 * through MyApp.mDbHelper and records the row as "n/count". The Order path copies ids, message,
 * addresses and coordinates, stamps dateAccept with the current time and clears the reject and
 * done dates. Addresses are served through two reused Adress holders refreshed from placeFrom and
 * placeTo on each call, and the audio file name is built from messageServerId.
 */
package sk.quadevio.android.nca.domain;

import android.database.Cursor;
import android.util.Log;

import java.io.File;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

public class Job {
	private long id;
	private long jobServerId;
	private long messageServerId;
	private long carId;
	private long driverId;
	private long dispatcherId;
	private String message;
	private String dispatcherName;
	private String placeFrom;
	private String placeTo;

	private double fromLongitude;
	private double toLongitude;
	private double fromLatitude;
	private double toLatitude;

	private String position;
	private int cursorPosition;

	/**
	 * Stored exactly as the column value; Order multiplies its own timeout column by 1000, this
	 * class does not.
	 */
	private int timeout = 0;

	/**
	 * Boxed Long, but the cursor path always stores a number, so null appears only before a fill
	 * or, for reject and done, after fillAttributes(Order).
	 */
	private Long dateReceipt;
	private Long dateSent;
	private Long dateAccept;
	private Long dateReject;
	private Long dateDone;

	/**
	 * Final and shared: getAdressFrom returns this same object every time after resetting its
	 * source, so a held reference follows later fills once the getter runs again.
	 */
	private final Adress adressFrom = new Adress();
	private final Adress adressTo = new Adress();

	private int carCount;

	/**
	 * Metoda vyplni atributy na zaklade informacii z cursora
	 * @param cursor
	 */
	public void fillAttributes(Cursor cursor) {
		// The cursor must already sit on a row and expose every column named below.
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		jobServerId = cursor.getLong(cursor.getColumnIndex("job_id"));
		messageServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
		dispatcherId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));

		// Needs MyApp.mDbHelper to be ready and costs one dispatcher lookup per filled row.
		dispatcherName = MyApp.mDbHelper.getTableDispatcher().getName(dispatcherId);

		driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
		carId = cursor.getLong(cursor.getColumnIndex("car_id"));

		message = cursor.getString(cursor.getColumnIndex("message"));
		placeFrom = cursor.getString(cursor.getColumnIndex("place_from"));
		placeTo = cursor.getString(cursor.getColumnIndex("place_to"));

		fromLongitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
		toLongitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
		fromLatitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
		toLatitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));

		dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
		dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));
		dateAccept = cursor.getLong(cursor.getColumnIndex("date_accept"));
		dateReject = cursor.getLong(cursor.getColumnIndex("date_rejected"));
		dateDone = cursor.getLong(cursor.getColumnIndex("date_done"));

		timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
		carCount = cursor.getInt(cursor.getColumnIndex("car_count"));

		cursor.getInt(cursor.getColumnIndex("notfound_click"));

		cursorPosition = cursor.getPosition();
		// A cursor at position 0 of 5 rows gives "1/5".
		position = (cursorPosition + 1) + "/" + cursor.getCount();
	}

	/**
	 * Metoda vyplni atributy na zaklade atributov Order
	 * @param order
	 */
	public void fillAttributes(Order order) {
		// Only the fields set here change; id, timeout, carCount, position and cursorPosition keep
		// whatever they held before.
		message = order.getMessage();

		carId = order.getCarId();
		driverId = order.getDriverId();

		jobServerId = order.getJobServerId();
		messageServerId = order.getMessageServerId();
		dispatcherId = order.getDispatcherId();
		dispatcherName = order.getDispatcherName();

		// Copies the raw '#'-separated sources, so this Job's own address getters parse them
		// again.
		placeFrom = order.getAdressFrom().getSource();
		placeTo = order.getAdressTo().getSource();

		fromLongitude = order.getFromLongitude();
		toLongitude = order.getToLongitude();
		fromLatitude = order.getFromLatitude();
		toLatitude = order.getToLatitude();

		dateSent = order.getDateSent();
		dateReceipt = order.getDateReceipt();
		// The acceptance time is taken at the moment of copying, not from the order.
		dateAccept = MyAppUtils.now();

		dateReject = null;
		dateDone = null;
	}


	/**
	 * Vrati objekt Adress s adresou zaciatku
	 */
	public Adress getAdressFrom() {
		// Resetting the source on each call keeps the shared holder in step with the latest fill.
		adressFrom.setSource(placeFrom);
		return adressFrom;
	}

	/**
	 * Vrati objekt Adress s adresou ciela
	 */
	public Adress getAdressTo() {
		adressTo.setSource(placeTo);
		return adressTo;
	}

	public File getAudiotrack() {
		// The id is appended straight to MyApp.PATH_DOWNLOADS with no separator added, e.g. id 42
		// gives PATH_DOWNLOADS + "42.mp3". new File does not check that the file exists.
		return new File(MyApp.PATH_DOWNLOADS + messageServerId + ".mp3");
	}

	public long getId() {
		return id;
	}

	public long getJobServerId() {
		return jobServerId;
	}

	public void setJobServerId(long jobServerId) {
		this.jobServerId = jobServerId;
	}

	public long getMessageServerId() {
		return messageServerId;
	}

	public void setMessageServerId(long messageServerId) {
		this.messageServerId = messageServerId;
	}


	public long getDispatcherId() {
		return dispatcherId;
	}

	public void setDispatcherId(long dispatcherId) {
		this.dispatcherId = dispatcherId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDispatcherName() {
		return dispatcherName;
	}

	public void setDispatcherName(String dispatcherName) {
		this.dispatcherName = dispatcherName;
	}

	public double getFromLongitude() {
		return fromLongitude;
	}

	public void setFromLongitude(double fromLongitude) {
		this.fromLongitude = fromLongitude;
	}

	public double getToLongitude() {
		return toLongitude;
	}

	public void setToLongitude(double toLongitude) {
		this.toLongitude = toLongitude;
	}

	public double getFromLatitude() {
		return fromLatitude;
	}

	public void setFromLatitude(double fromLatitude) {
		this.fromLatitude = fromLatitude;
	}

	public double getToLatitude() {
		return toLatitude;
	}

	public void setToLatitude(double toLatitude) {
		this.toLatitude = toLatitude;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public long getDriverId() {
		return driverId;
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	public long getCarId() {
		return carId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}



	public Long getDateSent() {
		return dateSent;
	}

	public void setDateSent(Long dateSent) {
		this.dateSent = dateSent;
	}

	public Long getDateReceipt() {
		return dateReceipt;
	}

	public void setDateReceipt(Long dateReceipt) {
		this.dateReceipt = dateReceipt;
	}

	public Long getDateAccept() {
		return dateAccept;
	}

	public void setDateAccept(Long dateAccept) {
		this.dateAccept = dateAccept;
	}

	public Long getDateReject() {
		return dateReject;
	}

	public void setDateReject(Long dateReject) {
		this.dateReject = dateReject;
	}

	public Long getDateDone() {
		return dateDone;
	}

	public void setDateDone(Long dateDone) {
		this.dateDone = dateDone;
	}

	public int getTimeout() {
		return timeout;
	}


	public int getCursorPosition() {
		return cursorPosition;
	}


	/**
	 * Writes the ids and raw addresses to Logcat under tag "Job" and returns nothing.
	 */
	public void getInfo() {
		Log.i("Job", "id = " + id);
		Log.i("Job", "serverId = " + jobServerId);
		Log.i("Job", "messageServerid = " + messageServerId);
		Log.i("Job", "placeFrom = " + placeFrom);
		Log.i("Job", "placeTo = " + placeTo);
	}


	public int getCarCount() {
		return carCount;
	}

	public void setCarCount(int carCount) {
		this.carCount = carCount;
	}
}
