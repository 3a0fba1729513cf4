/*
 * Shows a lock screen that stays open while navigating, with a large clock, speed and ride
 * distance, plus an info panel for server link, ride, GPS fix, battery, car and driver. The screen
 * starts with its unlock button and brightness slider hidden and dim; a long press on the lock
 * button reveals or hides them. GPS updates from the bound service, the battery broadcast and the
 * minute tick each store their value in a field, then call refresh or refreshTime. refresh
 * rebuilds the whole panel from those fields each time.
 */
package sk.quadevio.android.nca.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import sk.quadevio.android.nca.IGpsDisplay;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Navigation;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.LocalService;

public class LockActivity extends BindServiceActivity implements IGpsDisplay {

	/**
	 * Latest fix from the service; it is null until the first fix and after clearGpsData, and the
	 * GPS part of the panel is left out while it is null.
	 */
	private Location location;
	/**
	 * Stays 0 until the first battery broadcast, so at first the panel shows 0% in the warning
	 * colour.
	 */
	private int batteryLevel = 0;
	/**
	 * Ride values sent with each fix; clearGpsData keeps it, so the ride lines stay after the fix
	 * is lost.
	 */
	private Bundle data;
	private TextView txtInfo;
	private TextView txtTime;
	private TextView txtDate;
	private TextView txtRideDistance;
	private TextView txtSpeed;
	private Button btnUnlock;
	private SeekBar seekBrightness;

	/**
	 * The only way out is the unlock button, which appears only after a long press on the lock
	 * button.
	 */
	@Override
	public void onBackPressed() {
		// zablokovat 'Back' button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.lock);

		txtInfo = (TextView) findViewById(R.id.txtInfo);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtRideDistance = (TextView) findViewById(R.id.txtRideDistance);

		btnUnlock = (Button) findViewById(R.id.btnUnlock);
		btnUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnLock = ((Button) findViewById(R.id.btnLock));
		btnLock.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (btnUnlock.isShown()) {
					// Hiding the controls brings back the slider's level, e.g. progress 10 gives
					// 10 / 20 = 0.5.
					setBrightness(seekBrightness.getProgress() / 20f);
					btnUnlock.setVisibility(View.INVISIBLE);
					seekBrightness.setVisibility(View.INVISIBLE);
				} else {
					// The controls are shown at a fixed 0.8 so they are readable.
					setBrightness(0.8f);
					btnUnlock.setVisibility(View.VISIBLE);
					seekBrightness.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

		// The long-press listener reads this field only when pressed, so assigning it after the
		// listener is set up is fine.
		seekBrightness = (SeekBar) findViewById(R.id.seekBrightness);
		seekBrightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

		btnUnlock.setVisibility(View.INVISIBLE);
		seekBrightness.setVisibility(View.INVISIBLE);
		// Starts at the lowest allowed step: 1 / 20 = 0.05, the same value set on the next line.
		seekBrightness.setProgress(1);
		setBrightness(0.05f);
	}

	private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
			// Step 0 would give brightness 0, so the slider is pushed back to 1. That setProgress
			// call runs this listener again with 1, which passes the check.
			if (progress < 1) {
				progress = 1;
				seekBrightness.setProgress(1);
			}
			setBrightness((float) progress / 20f);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		// Registered here and unregistered in onStop, so each start is paired with one stop.
		// Battery change is a sticky broadcast, so the current level arrives soon after
		// registering.
		registerReceiver(this.mBatInfoReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		registerReceiver(this.mSystemTimeChanged, new IntentFilter("android.intent.action.TIME_TICK"));
		// The time tick comes only once a minute, so the clock is filled in now rather than
		// waiting up to a minute.
		refreshTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(this.mBatInfoReceiver);
		unregisterReceiver(this.mSystemTimeChanged);
	}

	@Override
	protected void onPause() {
		super.onPause();
		serviceWrapper.removeGpsDisplay(this); // nebudem posielat nic dalsie na
												// display, uz nie je aktivny
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		serviceWrapper.addGpsDisplay(this);
	}

	private void refresh() {

		// Built with made-up colour tags such as <white>, which are swapped for FONT tags at the
		// end before Html.fromHtml parses them.
		String str = "";
		boolean connected = LocalService.isServerConnected();
		if (connected) { // connected
			str += getText(R.string.server_connected) + ": <green>" + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort() + "</green><br>";
		} else {
			str += "<br>" + getText(R.string.server_disconnected) + ": <orange>" + MyAppUtils.getServerIp() + ":" + MyAppUtils.getServerPort() + " !!!</orange><br>";
		}

		if (data != null) {
			long rideStartTime = data.getLong("ride_starttime");
			double rideDistance = data.getDouble("ride_distance");
			boolean rideActive = data.getBoolean("ride_active");

			if (rideActive) {
				str += "<br><yellow>" + getText(R.string.ride_is_active) + "</yellow><br>" + 
							getText(R.string.end_ride) + ": <white>" + data.getInt("ride_end_countdown") + "min</white><br><br>" +
							getText(R.string.start) + ": <white>" + MyDateUtils.dateFormatMessage.format(rideStartTime) + "</white><br>" +
							getText(R.string.time) + ": <white>" + MyAppUtils.getAge(MyAppUtils.now() - rideStartTime) + "</white><br>" +
							getText(R.string.distance) + ": <white>" + MyAppUtils.decimalFormat_2.format(rideDistance / 1000) + "km</white><br>";
			}
			// Distance is in metres; dividing by 1000 gives km, e.g. 12345 becomes 12.345 before
			// formatting.
			txtRideDistance.setText(MyAppUtils.decimalFormat_2.format(rideDistance / 1000));
		}
		if (location != null) {
			// Speed in m/s times 3600 / 1000 gives km/h, e.g. 10 m/s shows 36.
			txtSpeed.setText(String.valueOf(Math.round(location.getSpeed() * 3600 / 1000)));

			str += "<br>" + getText(R.string.latitude) + ": <white>" + Navigation.convertDecimalToDMS(location.getLatitude()) + "</white><br>";
			str += getText(R.string.longitude) + ": <white>" + Navigation.convertDecimalToDMS(location.getLongitude()) + "</white><br>";

			if (location.hasAccuracy())
				str += getText(R.string.accuracy) + ": <white>" + location.getAccuracy() + "m</white><br>";

			if (location.hasBearing())
				str += getText(R.string.angle) + ": <white>" + location.getBearing() + "°</white><br>";

			if (location.hasAltitude())
				str += getText(R.string.altitude) + ": <white>" + location.getAltitude() + "m</white><br>";

			if (location.getProvider() != null)
				str += getText(R.string.provider) +
						": <white>" + location.getProvider() + "</white><br>";
		}

		// The threshold is strict: at 11% the level shows green, at 10% or less it turns orange
		// with "!!!".
		if (batteryLevel > 10)
			str += (str.isEmpty() ? "" : "<br>") +
					getText(R.string.battery) + ": <green>" + batteryLevel + "%</green><br>";
		else
			str += (str.isEmpty() ? "" : "<br>") + 
				getText(R.string.battery) + ": <orange>" + batteryLevel + "% !!!</orange><br>";

		str += (str.isEmpty() ? "" : "<br>") +
					getText(R.string.car) + ": <white>" + MyAppUtils.getLoggedInCarName() + "</white><br>" +
					getText(R.string.driver) + ": <white>" + MyAppUtils.getLoggedInDriverName() + "</white><br>" +
					getText(R.string.device) + ": <white>" + MyAppUtils.getLoggedInDevice() + "</white><br>" +
					getText(R.string.database) + ": <white>13</white><br>" +
					getText(R.string.version) + ": <white>" + MyApp.VersionName + "</white><br>";

		// Each closing tag maps to the same </FONT>, so the four swaps can run in any order.
		str = str.replace("<white>", "<FONT COLOR='white'>").replace("</white>", "</FONT>");
		str = str.replace("<yellow>", "<FONT COLOR='yellow'>").replace("</yellow>", "</FONT>");
		str = str.replace("<green>", "<FONT COLOR='green'>").replace("</green>", "</FONT>");
		str = str.replace("<orange>", "<FONT COLOR='#ff9900'>").replace("</orange>", "</FONT>");
		
		txtInfo.setText(Html.fromHtml(str));
	}

	private void refreshTime() {
		String str = MyDateUtils.dateFormatTime.format((MyAppUtils.now()));
		txtTime.setText(str);
		str = MyDateUtils.dateFormatDate.format((MyAppUtils.now()));
		txtDate.setText(str);
	}

	@Override
	public void showGpsData(Location loc, Bundle data) {
		this.location = loc;
		this.data = data;
		refresh();
	}

	@Override
	public void clearGpsData() {
		this.location = null;
		refresh();
	}

	private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			batteryLevel = intent.getIntExtra("level", 0);
			refresh();
		}
	};
	
	private final BroadcastReceiver mSystemTimeChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTime();
		}
	};

}
