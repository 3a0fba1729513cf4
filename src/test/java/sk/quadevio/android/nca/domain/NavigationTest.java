/*
 * Checks which view intent the navigation page (openPage(4)) starts, using a location fix fed
 * through the shadow LocationManager. setUp grants the location permission, starts MainActivity
 * and simulates a fix at 48.5, 17.25. It waits until the app's stored last location shows that
 * fix, then makes startActivity fail for intents no registered activity resolves and clears the
 * started-activity queue. Each test decides which targets exist through install before calling
 * openPage, and tearDown destroys the activity before stopping the host.
 */
package sk.quadevio.android.nca.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.MainActivity;

/** Navigation (menu bit 4, openPage(4)): Waze, else a geo: map, else the "not found" dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class NavigationTest {
	/**
	 * Shared application whose shadow holds the granted permissions, the package manager entries
	 * added by install and the queue of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppHost.startMain();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(17.25);
		fix.setAccuracy(10);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fix reaches the app asynchronously, so without this wait openPage could read an
		// older location and the expected data strings would not match.
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getLastLocation().getLatitude() == 48.5, 5000));
		// startActivity fails as on a device when no installed app takes the intent
		shadowOf(app).checkActivities(true);
		// Drops activities started during startup, so getNextStartedActivity in a test only sees
		// what openPage launched.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void opensWazeAtTheLastPosition() {
		// Both schemes resolve here, and the expected data string shows the dedicated navigation
		// scheme is preferred over geo:.
		install("waze");
		install("geo");
		main.openPage(4, null);
		// The coordinates come straight from the simulated fix, latitude 48.5 then longitude
		// 17.25.
		assertEquals("waze://?ll=48.5,17.25", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void fallsBackToAMapAndThenToTheNotFoundDialog() {
		main.openPage(4, null);
		// With no viewer installed, checkActivities(true) makes the launch fail, so nothing is
		// queued and the not-found dialog is shown instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(main.getText(R.string.navigation_not_found).toString(), Screen.dialogText(Screen.dialog()));
		Screen.dialog().dismiss();

		// Only geo: resolves now, so the fallback map form geo:lat,lon is started.
		install("geo");
		main.openPage(4, null);
		assertEquals("geo:48.5,17.25", shadowOf(app).getNextStartedActivity().getDataString());
	}

	private void install(String scheme) {
		// Component names follow the scheme, so install("geo") registers test.geo/test.geo.Viewer.
		ComponentName viewer = new ComponentName("test." + scheme, "test." + scheme + ".Viewer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit startActivity calls only match filters that declare CATEGORY_DEFAULT, so
		// without it the fake viewer would never resolve.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The activity is added first, so the filter in the next line has an activity to attach
		// to.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}
}
