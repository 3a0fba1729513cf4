/*
 * Holds one stand record: a name, three counters, a server id and a circle given by latitude,
 * longitude and radius. A record is filled either through the full constructor or from a database
 * cursor row. It can be passed between Android components as a Parcelable.
 */
package sk.quadevio.android.nca.domain;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Stand implements Parcelable {

	private String name;
	private int total;
	private int today;
	private int cars;
	private long serverId;
	private double radius;
	private double lng;
	private double lat;

	public Stand() {
	}

	/**
	 * Takes lat before lng, while fillAttributes reads lng first; swapping the two arguments
	 * silently moves the circle.
	 */
	public Stand(String name, int total, int today, int cars, long serverId, double lat, double lng, double radius) {
		this.name = name;
		this.total = total;
		this.today = today;
		this.cars = cars;
		this.serverId = serverId;
		this.lng = lng;
		this.lat = lat;
		this.radius = radius;
	}

	/**
	 * Reads values in the same order writeToParcel writes them. Only the name and the three
	 * counters travel, so a received copy keeps serverId, coordinates and radius at zero.
	 */
	private Stand(Parcel in) {
		this.name = in.readString();
		this.total = in.readInt();
		this.today = in.readInt();
		this.cars = in.readInt();
	}

	/**
	 * Expects the cursor to sit on a row that has name, serverid, lng, lat and radius columns. It
	 * leaves total, today and cars as they were.
	 */
	public void fillAttributes(Cursor cursor) {
		name = cursor.getString(cursor.getColumnIndex("name"));
		serverId = cursor.getLong(cursor.getColumnIndex("serverid"));
		lng = cursor.getDouble(cursor.getColumnIndex("lng"));
		lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		radius = cursor.getDouble(cursor.getColumnIndex("radius"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return serverId + ", " + this.name + ", lng: " + lng + ", lat: " + lat + ", radius: " + radius;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("Stand", "Stanoviste: " + this.name + "," + this.total + "," + this.today + "," + this.cars);
		dest.writeString(this.name);
		dest.writeInt(this.total);
		dest.writeInt(this.today);
		dest.writeInt(this.cars);
	}

	public static final Parcelable.Creator<Stand> CREATOR = new Parcelable.Creator<Stand>() {

		@Override
		public Stand createFromParcel(Parcel source) {
			return new Stand(source);
		}

		@Override
		public Stand[] newArray(int size) {
			return new Stand[size];
		}
	};

	public String getName() {
		return name;
	}

	public int getTotal() {
		return total;
	}

	public int getToday() {
		return today;
	}

	public int getCars() {
		return cars;
	}

	public long getServerId() {
		return serverId;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public double getRadius() {
		return radius;
	}
}
