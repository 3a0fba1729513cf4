/*
 * Feeds GPS locations through the running LocalService's location manager and checks the records
 * the app sends. The tests cover pos records by distance and by interval, ride start with drvend,
 * stand arrival with standenter and standexit, and evt 17 and 18 when GPS is switched off and back
 * on. setUp grants fine location, shortens the ride stop time, the zone timeout and the city
 * interval, then starts MainActivity through AppHost. tearDown destroys the activity before
 * stopping the app.
 */
package sk.quadevio.android.nca.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.activities.MainActivity;

/** GPS fixes fed through the location manager: positions, rides, stand zones, GPS off and on. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationListenerTest {
	private static final double LAT = 48.1486, LON = 17.1077; // stand Hlavna, radius 150 m
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// a ride ends 1 min below the start speed; the stand exit goes 1 s after leaving the zone
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ride.stop", "1").putString("stands.zone_timeout", "0")
				.putString("gps.city.interval", "2").commit();
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	private static void fix(double lat, double lon, float speedMs) {
		// Builds a GPS location with 5 m accuracy and the current wall-clock time, hands it to the
		// service's location manager, and idles the looper so the listener has run before the test
		// reads the output.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speedMs);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(AppHost.service.mLocationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsPositionsByDistanceAndInterval() throws Exception {
		fix(LAT, LON, 0);
		String first = Screen.sent("pos;", 20000);
		// Fields: driver 12, 0, car 5, time, coordinates with six decimals, 0 km/h, 0.0, ride flag
		// 0, and a row id.
		assertTrue(first, first.matches("pos;12;0;5;[^;]+;48\\.148600;17\\.107700;0;0\\.0;0;\\d+"));
		assertEquals("Š:", ((TextView) main.findViewById(R.id.txtGps)).getText().toString().substring(0, 2));

		fix(LAT + 0.0018, LON, 5); // 200 m on at 18 km/h: more than the 100 m city distance
		assertNotNull(Screen.sent("pos;12;0;5;", 20000));
		fix(LAT + 0.0019, LON, 5); // 11 m within the 2 s city interval: kept back
		assertNull(Screen.sent("pos;", 1000));
		// This is a real sleep rather than looper time, to get past the 2 s city interval.
		Thread.sleep(2100);
		fix(LAT + 0.0020, LON, 5); // 11 m, but the interval has passed
		assertNotNull(Screen.sent("pos;12;0;5;", 20000));
	}

	@Test
	public void rideStartsAboveStartSpeedAndEndsAfterStopTime() {
		fix(LAT, LON, 10); // 36 km/h > 20
		assertTrue(MyAppUtils.isRideActive());
		String start = Screen.sent("pos;", 20000);
		// 10 m/s appears as 36 km/h, and the ride flag is 1 now that a ride is active.
		assertTrue(start, start.matches("pos;12;0;5;[^;]+;48\\.148600;17\\.107700;36;0\\.0;1;\\d+"));

		// 61 s of looper time passes the 1 min ride.stop with no faster location, so drvend is
		// sent and the ride ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNotNull(Screen.sent("drvend;5;12;", 20000));
		assertFalse(MyAppUtils.isRideActive());
	}

	@Test
	public void rideAtExactlyTheStartSpeedNeverStarts() {
		fix(LAT, LON, 20 / 3.6f); // 20 km/h, not above 20
		// The speed field shows exactly 20 km/h while the ride flag stays 0.
		assertTrue(Screen.sent("pos;", 20000).matches(".*;20;0\\.0;0;\\d+"));
		assertFalse(MyAppUtils.isRideActive());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNull(Screen.sent("drvend;", 2000));
	}

	@Test
	public void enteringStandZoneOffersArrivalAndLeavingItSendsStandExit() throws Exception {
		// A one-element array so the receiver can set the flag from inside the anonymous class.
		boolean[] standsUpdated = {false};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				standsUpdated[0] = true;
			}
		}, new IntentFilter("sk.quadevio.nca.messages.UpdateStands"));
		// One stand, Hlavna, with id 10 at LAT/LON, followed by the filler 0 and the token s1.
		AppHost.server.send("stands;Hlavna_40_5_2_10_48.148600_17.107700_150;0;s1");
		// Waiting for the UpdateStands broadcast ensures the stand is known before the first
		// location arrives.
		assertTrue(AppHost.pumpUntil(() -> standsUpdated[0], 20000));

		fix(LAT + 0.0005, LON, 0); // 56 m from the stand
		assertTrue(AppHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(LocalService.POS_STATUS_STAND_IN, AppHost.service.getPositionStatus());
		// A long click on the arrival button sends standenter with stand 10 and sets the current
		// stand.
		dialog.findViewById(R.id.btnStandArrival).performLongClick();
		assertNotNull(Screen.sent("standenter;5;12;10;", 20000));
		assertEquals(10, MyAppUtils.getStandId());

		fix(LAT + 0.0030, LON, 0); // 334 m: outside radius and zone border
		assertTrue(AppHost.pumpUntil(() -> AppHost.service.getPositionStatus() == LocalService.POS_STATUS_STAND_OUT, 20000));
		// Leaving the zone changes the status at once, but standexit is held back for the first
		// 500 ms.
		assertNull(Screen.sent("standexit;", 500));
		// After 1.1 s of real time, the next location sends standexit and clears the stand id to
		// 0.
		Thread.sleep(1100);
		fix(LAT + 0.0031, LON, 0);
		assertNotNull(Screen.sent("standexit;5;12;10;", 20000));
		assertEquals(0, MyAppUtils.getStandId());
	}

	@Test
	public void gpsSwitchedOffAndOnSendsEvents17And18() {
		fix(LAT, LON, 0);
		TextView txtGps = main.findViewById(R.id.txtGps);
		assertFalse(txtGps.getText().toString().isEmpty());
		// Disabling the GPS provider sends evt 17 and clears txtGps; enabling it again sends evt
		// 18.
		shadowOf(AppHost.service.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertNotNull(Screen.sent("evt;17;", 20000));
		assertTrue(txtGps.getText().toString().isEmpty());
		shadowOf(AppHost.service.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertNotNull(Screen.sent("evt;18;", 20000));
	}
}
