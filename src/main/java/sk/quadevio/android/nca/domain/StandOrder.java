/*
 * A Parcelable queue entry that pairs a car id with its position and name. Identity rests on carId
 * alone, so new StandOrder(carId) finds an entry in a collection whatever its order or name.
 */
package sk.quadevio.android.nca.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One car in the queue at a stand: its 1-based position, its id and its name. Two entries are
 * equal when they name the same car.
 */
public class StandOrder implements Parcelable {

	private int order;
	private long carId;
	private String carName;

	/**
	 * Order stays 0 and the name stays null until their setters are called.
	 */
	public StandOrder(long carId) {
		this.carId = carId;
	}

	/**
	 * Reads the int, long and string in the order writeToParcel writes them; changing one side
	 * means changing the other.
	 */
	private StandOrder(Parcel in) {
		this.order = in.readInt();
		this.carId = in.readLong();
		this.carName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.order);
		dest.writeLong(this.carId);
		dest.writeString(this.carName);
	}

	public static final Parcelable.Creator<StandOrder> CREATOR = new Parcelable.Creator<StandOrder>() {

		@Override
		public StandOrder createFromParcel(Parcel source) {
			return new StandOrder(source);
		}

		@Override
		public StandOrder[] newArray(int size) {
			return new StandOrder[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		return o instanceof StandOrder && ((StandOrder) o).carId == carId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the way Long.hashCode does, which fits equals comparing
		// only carId.
		return (int) (carId ^ (carId >>> 32));
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getCarId() {
		return carId;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}
}
