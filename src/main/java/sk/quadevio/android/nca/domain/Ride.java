package sk.quadevio.android.nca.domain;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.IRideListener;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

/**
 * Objekt jazdy.
 */
public class Ride {

	/**
	 * Pointer na zakladny objekt.
	 */
	private final LocalService mService;
	/**
	 * Pointer na handler.
	 */
	private final Handler mHandler;
	/**
	 * Pointer na ukoncovaciu ulohu jazdy.
	 */
	private final RideTimeoutTask mRideTimeoutTask;

	/**
	 * Priznak ze prebieha jazda.
	 */
	private boolean isActive;
	/**
	 * Priznak nalozeneho pasazieta. Je potrebne preto aby sa v tom pripade
	 * nevykonalo ukoncenie jazdy.
	 */
	private boolean isCustomerBoarded;
	/**
	 * Cas zaciatku jazdy.
	 */
	private long startTime;
	/**
	 * Vzdialenost jazdy.
	 */
	private double distance;

	private IRideListener rideListener;

	/**
	 * Posts to the main looper, so the timeout task and stop() always run on the main thread,
	 * whichever thread creates the ride.
	 */
	public Ride(LocalService service) {
		mService = service;
		mHandler = new Handler(Looper.getMainLooper());
		mRideTimeoutTask = new RideTimeoutTask();
		startTime = MyAppUtils.now();
		distance = 0;
	}

	/**
	 * Start jazdy.
	 */
	public void start(Location location) {
		setActive(true);

		// The first run fires at once and counts down one step; later runs repost every 60000 ms.
		// With a timeout of 5 the ride stops about 5 minutes after the last speed above the limit.
		mHandler.post(mRideTimeoutTask);
		MyApp.mLog.writeln("Zaciatok jazdy", MyLog.INFO);

		// Reads the boarded flag from LocalService.mRide, not from this object. While a customer
		// is boarded, start time and distance carry over into the new ride.
		if (!LocalService.mRide.isCustomerOnBoard())
			resetCounter();

		// ak posledny koniec jazdy nie je prilis stary, posle jeho polohu,
		// inak posle aktualnu polohu
		if (!isRideOld(MyAppUtils.getLastRideEnd()))
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastRideEnd()), true, "(zaciatok jazdy)", null);
		else
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(location), true, "(zaciatok jazdy)", null);

		if (rideListener != null)
			rideListener.onStart(location);
	}

	/**
	 * Ukoncenie jazdy.
	 */
	public void stop() {
		// Pending countdown runs are removed before the boarded check. With a customer on board,
		// the ride stays active and nothing is left scheduled.
		if (!isActive)
			return;

		if (mHandler != null && mRideTimeoutTask != null)
			mHandler.removeCallbacks(mRideTimeoutTask);

		if (LocalService.mRide.isCustomerOnBoard())
			return;

		if (isActive()) {
			//position
			mService.sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastLocation()), true, "(stop)", null);
			// Goes between the position message and the end message, so the position is still sent
			// while the ride counts as active.
			setActive(false);
			mService.sendMessage(OutgoingMessageUtils.getMessageDrvend(), true, "(koniec jazdy)", null);
			// Ulozi poslednu polohu na konci jazdy.
			MyAppUtils.saveLastLocation(1, MyAppUtils.getLastLocation());

			MyApp.mLog.writeln("Koniec jazdy ("
					+ MyDateUtils.dateFormatTime.format(startTime) + "-"
					+ MyDateUtils.dateFormatTime.format(MyAppUtils.now()) + ")",
					MyLog.INFO);
			MyApp.mLog.writeln("Dlzka jazdy: "
					+ MyAppUtils.decimalFormat_2.format(distance) + " m", MyLog.INFO);
			MyApp.mLog.writeln("Trvanie jazdy: "
					+ MyAppUtils.getAge(MyAppUtils.now() - startTime), MyLog.INFO);
		}

		resetCounter();
	}

	/**
	 * Analyzuje rychlost. V pripade prekrocenia limitu odstartuje jazdu.
	 */
	public void analyzeSpeed(int speed, Location location) {
		// zacne jazdu ak speed prekroci nastaveny limit
		if (speed > MyAppUtils.getRideStartSpeed()) {
			// restart() only resets the counter. It does not post the task again.
			if (!isActive())
				start(location);
			else
				mRideTimeoutTask.restart();
		}
	}

	/**
	 * Spravi reset stopiek.
	 */
	private void resetCounter() {
		MyApp.mLog.writeln("Resetujem pocitadlo jazdy.", MyLog.WARNING);
		// Clears the running totals. isActive is left unchanged.
		startTime = MyAppUtils.now();
		distance = 0;
	}

	/**
	 * Prida vzdialenost jazdy.
	 */
	public void addDistance(double distance) {
		this.distance += distance;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Ulozi priznak aktivnej jazdy.
	 */
	public void setActive(boolean state) {
		isActive = state;
		MyAppUtils.saveRideIsActive(state);
	}

	public int getStopCountdown() {
		return mRideTimeoutTask.countdown;
	}

	public double getDistance() {
		return distance;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isCustomerOnBoard() {
		return isCustomerBoarded;
	}

	public void setCustomerBoarded(boolean isCustomerBoarded) {
		this.isCustomerBoarded = isCustomerBoarded;
		MyAppUtils.saveCustomerIsBoarded(isCustomerBoarded);
	}

	public void setRideListener(IRideListener rideListener) {
		this.rideListener = rideListener;
	}

	/**
	 * Compares millisecond times, so location must not be null. With a 600000 ms timeout, a
	 * location 11 minutes old counts as old.
	 */
	static public boolean isRideOld(Location location) {
		return MyAppUtils.now() - location.getTime() > MyAppUtils.getRideTimeoutInMillis();
	}

	/**
	 * Ukoncovacia uloha objektu jazdy. Zaznamena vypocty ked dobehne a vypne
	 * sam seba
	 */
	private class RideTimeoutTask implements Runnable {
		int countdown = MyAppUtils.getRideTimeout();

		public RideTimeoutTask() {
		}

		@Override
		public void run() {
			if (countdown == 0) {
				mHandler.removeCallbacks(this);

				// Restores the full countdown so the next start() begins from the configured
				// value.
				countdown = MyAppUtils.getRideTimeout();

				stop();
			} else {
				countdown--;
				mHandler.postDelayed(this, 60000);
			}
		}

		/**
		 * Restartuje odpocitavac
		 */
		void restart() {
			countdown = MyAppUtils.getRideTimeout();
		}
	}

}
