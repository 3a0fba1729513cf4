/*
 * Holds one offered order read from the current row of a database cursor, and refuses a cursor not
 * yet moved onto a row. As in Job, addresses are exposed through two reused Adress holders
 * refreshed from placeFrom and placeTo, and Job.fillAttributes(Order) copies most fields from
 * here. isActive and getActivationTimeout measure the time since dateReceipt against
 * MyAppUtils.getOrderLockedTimeout() seconds. The first says whether that lock period has passed,
 * the second how many whole seconds remain.
 */
package sk.quadevio.android.nca.domain;

import android.database.Cursor;
import android.util.Log;

import java.io.File;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

public class Order {
    private long messageServerId;
    private long id;
    private long jobServerId;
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

    private String order;
    /**
     * Zero-based cursor row; order holds the same row as a one-based "n/count" text.
     */
    private int position;

    /**
     * Scaled to milliseconds when filled from the cursor; setTimeout stores its value unchanged.
     */
    private int timeout = 0;

    private Long dateSent;
    private Long dateReceipt;
    private Long dateAccept;
    private Long dateJob;

    private final Adress adressFrom = new Adress();
    private final Adress adressTo = new Adress();

    /**
     * Metoda vyplni atributy na zaklade informacii z cursora
     *
     * @param cursor
     */
    public void fillAttributes(Cursor cursor) throws Exception {
        // Position -1 means neither moveToFirst nor moveToNext has run yet; only that case is
        // rejected here.
        if (cursor.getPosition()==-1) {
            throw new Exception("Nenastaveny index kurzora");
        }

        id = cursor.getLong(cursor.getColumnIndex("_id"));
        jobServerId = cursor.getLong(cursor.getColumnIndex("job_id"));
        messageServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
        dispatcherId = cursor.getLong(cursor.getColumnIndex("dispatcher_id"));
        driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
        carId = cursor.getLong(cursor.getColumnIndex("car_id"));

        message = cursor.getString(cursor.getColumnIndex("message"));

        // The dispatcher name comes from a "name" column, so the query must supply it; Job looks
        // it up by id instead.
        dispatcherName = cursor.getString(cursor.getColumnIndex("name"));

        placeFrom = cursor.getString(cursor.getColumnIndex("place_from"));
        placeTo = cursor.getString(cursor.getColumnIndex("place_to"));

        fromLongitude = cursor.getDouble(cursor.getColumnIndex("from_longitude"));
        toLongitude = cursor.getDouble(cursor.getColumnIndex("to_longitude"));
        fromLatitude = cursor.getDouble(cursor.getColumnIndex("from_latitude"));
        toLatitude = cursor.getDouble(cursor.getColumnIndex("to_latitude"));

        dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
        dateReceipt = cursor.getLong(cursor.getColumnIndex("date_receipt"));
        dateAccept = cursor.getLong(cursor.getColumnIndex("date_accept"));
        dateJob = cursor.getLong(cursor.getColumnIndex("date_job"));

        // Scaled by 1000, e.g. a column value of 30 is stored as 30000.
        timeout = cursor.getInt(cursor.getColumnIndex("timeout")) * 1000;

        position = cursor.getPosition();
        // Position 2 of 7 rows gives "3/7".
        order = (position + 1) + "/" + cursor.getCount();
    }

    /**
     * Vrati objekt Adress s adresou zaciatku
     */
    public Adress getAdressFrom() {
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
        return new File(MyApp.PATH_DOWNLOADS + messageServerId + ".mp3");
    }

    public long getId() {
        return id;
    }

    public long getJobServerId() {
        return jobServerId;
    }

    public long getMessageServerId() {
        return messageServerId;
    }

    public String getMessage() {
        return message;
    }

    public long getDispatcherId() {
        return dispatcherId;
    }

    public long getDriverId() {
        return driverId;
    }

    public long getCarId() {
        return carId;
    }


    public String getDispatcherName() {
        return dispatcherName;
    }

    public double getFromLongitude() {
        return fromLongitude;
    }

    public double getToLongitude() {
        return toLongitude;
    }

    public double getFromLatitude() {
        return fromLatitude;
    }

    public double getToLatitude() {
        return toLatitude;
    }

    public String getOrder() {
        return order;
    }

    public Long getDateAccept() {
        return dateAccept;
    }

    public Long getDateJob() {
        return dateJob;
    }

    public Long getDateReceipt() {
        return dateReceipt;
    }

    public Long getDateSent() {
        return dateSent;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Logs the ids and raw addresses to Logcat under tag "Order" and returns nothing.
     */
    public void getInfo() {
        Log.i("Order", "id = " + id);
        Log.i("Order", "jobServerId = " + jobServerId);
        Log.i("Order", "messageServerid = " + messageServerId);
        Log.i("Order", "placeFrom = " + placeFrom);
        Log.i("Order", "placeTo = " + placeTo);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isActive() {
        // Null only before a fill, since the cursor path always stores a number.
        if (dateReceipt == null)
            return false;

        // The lock timeout is in seconds and is compared in milliseconds. With 10 s and a receipt
        // 12000 ms ago, 12000 > 10000, so the order is active; exactly 10000 is not.
        if (((MyAppUtils.now() - dateReceipt) > MyAppUtils.getOrderLockedTimeout() * 1000L))
            return true;
        else
            return false;
    }

    public int getActivationTimeout() {
        if (dateReceipt == null)
            return 0;

        // celociselne delenie na sekundy
        float time = (MyAppUtils.getOrderLockedTimeout() * 1000L - (MyAppUtils.now() - dateReceipt)) / 1000L;

        // Once the lock has passed the value is negative, e.g. -2 after 12000 ms, and it is
        // reported as 0.
        if (time<0)
            return 0;

        return (Math.round(time));
    }
}
