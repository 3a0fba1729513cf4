/*
 * Tests restart after a crash, where the service starts while the main activity is still flagged
 * as running. Stored login details and the running flag are written before AppHost.start creates
 * the service. The service then logs in from those details and starts MainActivity with a login
 * extra of false. Building that activity from the intent shows the crash dialog. The app then
 * connects with a navcom line for driver 12 in car 5 and never sends a login line.
 */
package sk.quadevio.android.nca.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;

/** Crash restore: the service comes up while the main screen was still marked as running. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceRestoreTest {
	private MainActivity main;

	@After
	public void tearDown() {
		// main stays null if the test fails before the activity is built.
		if (main != null)
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void serviceCreatedWhileMainWasRunningLogsInAgainAndOpensMainWithCrashDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stored as driver 12 and car 5, which the navcom line must later carry.
		MyAppUtils.saveLoginPreferences(12, 5, "Jano", "BA123");
		MyAppUtils.saveMainActivityRunning(true);
		AppHost.start(); // creates LocalService
		assertTrue(LocalService.isLoggedIn());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The default is true, so this passes only if the extra is present and false.
		assertFalse(restart.getBooleanExtra("login", true));

		AppHost.server.setAutoOk(false); // no server time: it would re-check the licence and log out
		// The recorded intent is turned into an activity by hand.
		main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		Dialog crash = ShadowDialog.getLatestDialog();
		assertTrue(crash.isShowing());
		assertEquals(app.getText(R.string.application_crash).toString(),
				((TextView) crash.findViewById(R.id.message)).getText().toString());
		// it connects as driver 12 in car 5, and the login message is not sent again
		assertTrue(Screen.sent("navcom;", 20000).matches("navcom;[^;]+;12;0;5;0;.*"));
		// Every line the server received is checked, so no login line may have been sent at any
		// point.
		assertTrue(AppHost.server.getReceived().stream().noneMatch(r -> r.startsWith("login;")));
	}
}
