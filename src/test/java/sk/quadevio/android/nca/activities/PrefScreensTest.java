/*
 * Checks the settings sub-screens. The connection test runs three times: against AppHost's server,
 * against a closed port and against a socket the test serves itself. A new device id must log
 * everything out. Values set on the others, UI and ride screens must be the ones MyAppUtils reads
 * back. Screens are reached through open(), which clicks a row on the preferences list and builds
 * the activity from the intent that click recorded, so the row-to-screen routing is checked on the
 * way. setUp sets permission level 2, and tearDown stops AppHost after each test.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.pages.PagePreferencesTest;

@RunWith(RobolectricTestRunner.class)
public class PrefScreensTest {

	@Before
	public void setUp() {
		MyApp.mPermissionLevel = 2;
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void connectionTestReachesTheServerAndANewDeviceIdLogsOut() throws Exception {
		// Only the host is started; the login screen built next fetches the driver list from
		// AppHost's server.
		AppHost.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Two drivers in the database show the login fetch is done; the test waits up to 20 s.
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorDrivers(null).getCount() == 2, 20000));
		// Set again after the login screen has run, so the level is 2 when the preferences screen
		// is built.
		MyApp.mPermissionLevel = 2;
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		PrefConnectionActivity connection = open(prefs, R.string.preferences_connection, PrefConnectionActivity.class);

		Preference test = connection.findPreference("connection_test");
		// The click listener is called directly; the result appears as text in the preference's
		// summary.
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		assertTrue(AppHost.pumpUntil(() -> test.getSummary().toString().contains(connection.getText(R.string.test_successful)), 20000));
		// The server must have received at least two navcom records within five seconds.
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.count("navcom;") >= 2, 5000));

		((EditTextPreference) connection.findPreference("connection.device_id")).setText("TAXI-7");
		// setText commits the new device id; 200 ms of looper time lets the logout it triggers
		// run.
		AppHost.pumpUntil(() -> false, 200);
		assertEquals("TAXI-7", MyAppUtils.getLoggedInDevice());
		// The logout resets the driver update time and empties both driver and car lists, finishes
		// all three screens, and the service stops itself.
		assertEquals(0, MyAppUtils.getLastUpdateDrivers());
		assertEquals(0, MyApp.mDbHelper.getCursorDrivers(null).getCount());
		assertEquals(0, MyApp.mDbHelper.getCursorCars(null).getCount());
		assertTrue(connection.isFinishing() && prefs.isFinishing() && login.isFinishing());
		assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
	}

	@Test
	public void connectionTestFailsWhenNothingAnswers() throws Exception {
		// Binds a free port and closes it at once, so nothing is listening there when the app
		// connects.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Points the connection settings at that closed port.
		MyAppUtils.getPreferences().edit().putString("connection.ip", "127.0.0.1")
				.putString("connection.port", String.valueOf(closedPort)).commit();
		PrefConnectionActivity connection = Robolectric.buildActivity(PrefConnectionActivity.class).setup().get();
		Preference test = connection.findPreference("connection_test");
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		assertTrue(AppHost.pumpUntil(() -> test.getSummary().toString().contains(connection.getText(R.string.test_unsuccessful)), 20000));
	}

	@Test
	public void connectionTestClosesItsConnectionOnceAnswered() throws Exception {
		// The test plays the server itself on loopback so it can see the whole exchange.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			MyAppUtils.getPreferences().edit().putString("connection.ip", "127.0.0.1")
					.putString("connection.port", String.valueOf(server.getLocalPort())).commit();
			PrefConnectionActivity connection = Robolectric.buildActivity(PrefConnectionActivity.class).setup().get();
			Preference test = connection.findPreference("connection_test");
			test.getOnPreferenceClickListener().onPreferenceClick(test);
			// Accepts the app's connection; the 5 s read timeout keeps a stuck exchange from
			// hanging the test.
			try (Socket app = server.accept()) {
				app.setSoTimeout(5000);
				// The reply is written before reading; readAllBytes below returns only at end of
				// stream, so reaching the assert shows the app closed its side.
				app.getOutputStream().write("OK$".getBytes(StandardCharsets.UTF_8));
				// the navcom, then the end of the stream: the test hangs up
				assertTrue(new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("navcom;"));
			}
			// The summary is checked after the socket is closed, for up to 20 s.
			assertTrue(AppHost.pumpUntil(() -> test.getSummary().toString().contains(connection.getText(R.string.test_successful)), 20000));
		}
	}

	@Test
	public void valuesSetOnOtherUiAndRideScreensAreWhatTheAppReads() {
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();

		PrefOthersActivity others = open(prefs, R.string.others, PrefOthersActivity.class);
		((CheckBoxPreference) others.findPreference("others.auto_acceptance_enable")).setChecked(true);
		((EditTextPreference) others.findPreference("orders.locked_timeout")).setText("25");
		// Values set through the preference widgets are read back by MyAppUtils as a boolean and
		// an int.
		assertTrue(MyAppUtils.isAutoAcceptanceEnabled());
		assertEquals(25, MyAppUtils.getOrderLockedTimeout());
		// The summary is refreshed to end with ": " and the new value.
		assertTrue(others.findPreference("orders.locked_timeout").getSummary().toString().endsWith(": 25"));

		PrefUIActivity ui = open(prefs, R.string.preferences_ui, PrefUIActivity.class);
		ListPreference hide = (ListPreference) ui.findPreference("ui.titlebar_hide_interval");
		// The list value "5" is read back as 5, and the summary shows it in seconds.
		hide.setValue("5");
		assertEquals(5, MyAppUtils.getTitlebarHideInterval());
		assertTrue(hide.getSummary().toString().endsWith(": 5 s"));

		PrefRideActivity ride = open(prefs, R.string.preferences_ride, PrefRideActivity.class);
		((EditTextPreference) ride.findPreference("ride.start")).setText("30");
		((EditTextPreference) ride.findPreference("gps.city.interval")).setText("15");
		assertEquals(30, MyAppUtils.getRideStartSpeed());
		assertEquals(15, MyAppUtils.getGpsCityInterval());

		// below level 1 the speech and auto-acceptance settings are shown but locked
		MyApp.mPermissionLevel = 0;
		// Built directly after the level drops to 0, so its preferences are set up under the lower
		// level.
		PrefOthersActivity locked = Robolectric.buildActivity(PrefOthersActivity.class).setup().get();
		assertFalse(locked.findPreference("ui.stt").isEnabled());
		assertFalse(locked.findPreference("others.auto_acceptance_enable").isEnabled());
		// Only some preferences are locked; the switchboard number stays editable.
		assertTrue(locked.findPreference("others.switchboard_number").isEnabled());
	}

	/** Taps the settings row and starts the screen it asks for. */
	static <T extends Activity> T open(PrefActivity prefs, int row, Class<T> screen) {
		PagePreferencesTest.clickRow((ListView) prefs.findViewById(R.id.listView1), row);
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		AppHost.pumpUntil(() -> false, 200);
		return activity;
	}
}
