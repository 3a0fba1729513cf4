/*
 * Checks LockActivity's status display and its unlock toggle. After granting fine location and
 * starting MainActivity, it feeds one GPS location through the service's location manager and a
 * low-battery broadcast. It then idles the main looper so both reach the screen, and reads the
 * info text and the speed. Long presses on the lock button toggle the unlock button, and a click
 * on the visible unlock button finishes the activity.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.R;

/** The lock screen, started directly (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
	private MainActivity main;
	private LockActivity lock;

	@After
	public void tearDown() {
		// Destroys the lock screen before MainActivity, then stops AppHost.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(lock);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void showsClockServerRideGpsBatteryAndLoginAndLongPressTogglesUnlock() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppHost.startMain();
		lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		assertTrue(((TextView) lock.findViewById(R.id.txtTime)).getText().toString().matches("\\d\\d:\\d\\d.*"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1486);
		fix.setLongitude(17.1077);
		fix.setAccuracy(5);
		fix.setSpeed(10); // 36 km/h starts a ride
		shadowOf(AppHost.service.mLocationManager).simulateLocation(fix);
		// Battery level 8, shown as 8% followed by the warning marks.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 8));
		// Runs the queued location and battery callbacks before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();

		String info = ((TextView) lock.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(info, info.contains(lock.getText(R.string.server_connected) + ": 127.0.0.1:" + AppHost.server.getPort()));
		assertTrue(info, info.contains(lock.getText(R.string.ride_is_active)));
		assertTrue(info, info.contains(lock.getText(R.string.accuracy) + ": 5.0m"));
		assertTrue(info, info.contains(lock.getText(R.string.battery) + ": 8% !!!")); // 10 % or less is a warning
		assertTrue(info, info.contains(lock.getText(R.string.car) + ": BA123"));
		assertTrue(info, info.contains(lock.getText(R.string.driver) + ": Jano"));
		// 10 m/s times 3.6 gives the 36 shown in km/h.
		assertEquals("36", ((TextView) lock.findViewById(R.id.txtSpeed)).getText().toString());

		View unlock = lock.findViewById(R.id.btnUnlock);
		View lockButton = lock.findViewById(R.id.btnLock);
		assertEquals(View.INVISIBLE, unlock.getVisibility());
		lockButton.performLongClick();
		assertEquals(View.VISIBLE, unlock.getVisibility());
		// While unlock is visible the window brightness is 0.8.
		assertEquals(0.8f, lock.getWindow().getAttributes().screenBrightness, 0.001);
		// Back does not finish the screen, even with unlock visible.
		lock.onBackPressed();
		assertFalse(lock.isFinishing());
		// A second long press hides unlock again; a third shows it, and clicking it finishes the
		// screen.
		lockButton.performLongClick();
		assertEquals(View.INVISIBLE, unlock.getVisibility());
		lockButton.performLongClick();
		unlock.performClick();
		assertTrue(lock.isFinishing());
	}
}
