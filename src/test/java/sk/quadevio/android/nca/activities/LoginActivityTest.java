/*
 * Tests the login screen against AppHost's test server. setUp starts the host and builds
 * LoginActivity, waits until two cars and two drivers are stored, then marks car 5 and every
 * driver as permitted. One test checks the navcom greeting, the server time and the lists loaded
 * into the spinners. The other selects driver 13 and clicks the hidden login button with a wrong
 * and then the right password. It then starts MainActivity and waits for the server to receive and
 * acknowledge the login record.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Kept as a controller so a test can pause and resume the screen before using it.
	 */
	private ActivityController<LoginActivity> login;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The lists arrive from the server asynchronously; the permission updates below need those
		// rows to exist first.
		assertTrue(AppHost.pumpUntil(() -> DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), DatabaseHelper.TABLE_CARS) == 2
				&& DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), DatabaseHelper.TABLE_DRIVERS) == 2, 20000));
		// an admin allows car 5 and both drivers on this device (Preferences, Cars and Drivers)
		ContentValues allowed = new ContentValues();
		allowed.put("permission", 1);
		MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_CARS, allowed, "_id = ?", new String[] {"5"});
		// A null where clause updates every driver row.
		MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_DRIVERS, allowed, null, null);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void startsWithListsFromServerAndHidesLoginWithoutLicenceKey() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		LoginActivity activity = login.get();
		// The navcom record carries the device, four zeros and the app version.
		assertEquals("navcom;" + MyAppUtils.getLoggedInDevice() + ";0;0;0;0;" + MyApp.VersionName,
				AppHost.server.waitFor("navcom;", 0));
		// The server time must lie within one minute of the device clock.
		assertTrue(Math.abs(System.currentTimeMillis() - MyAppUtils.getServerTime()) < 60000);

		activity.getAllLists();
		Spinner cars = activity.findViewById(R.id.spinnerCar);
		Spinner drivers = activity.findViewById(R.id.spinnerDriver);
		// Only car 5 is permitted, so the car spinner holds one entry, while both drivers appear.
		assertTrue(AppHost.pumpUntil(() -> cars.getCount() == 1 && drivers.getCount() == 2, 20000));
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.count("getlst;") == 2, 5000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void loginButtonChecksThePasswordThenLogsInAndTheServerAcknowledges() {
		// Pausing and resuming runs the screen's resume path again before the button is used.
		login.pause().resume();
		LoginActivity activity = login.get();
		View button = activity.findViewById(R.id.btnLogin);
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertNull(MyAppUtils.getLicenseKey());
		// behind the licence check: the code the hidden button runs
		Spinner drivers = activity.findViewById(R.id.spinnerDriver);
		// Selects the driver whose item id is 13, whatever its position.
		for (int i = 0; i < drivers.getCount(); i++)
			if (drivers.getItemIdAtPosition(i) == 13)
				drivers.setSelection(i);
		EditText password = activity.findViewById(R.id.edtPwd);
		// Cleared so the later checks see only what the click starts.
		shadowOf(activity).clearNextStartedActivities();
		password.setText("4321");
		button.performClick();
		// Password 4321 is rejected: a dialog shows, no activity starts and the service stays
		// logged out.
		AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wrong.isShowing());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(LocalService.isLoggedIn());
		wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's dismissal run before the next click.
		shadowOf(Looper.getMainLooper()).idle();

		// Password 1234 logs in driver 13 with car 5 and starts MainActivity.
		password.setText("1234");
		button.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(LocalService.isLoggedIn());
		assertEquals(13, MyAppUtils.getLoggedInDriver());
		assertEquals(5, MyAppUtils.getLoggedInCar());

		// MainActivity is built from the returned intent so that the login record gets sent and
		// acknowledged.
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// acknowledged: the stand-in's not;<id> takes the login out of the buffer
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.getReceived().stream().anyMatch(r -> r.startsWith("login;"))
				&& DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), DatabaseHelper.TABLE_BUFFER, "prefix = ?", new String[] {"login"}) == 0, 20000));
		// The login record holds the device, driver 13, a zero, car 5, a zero and the login
		// message id.
		assertEquals("login;" + MyAppUtils.getLoggedInDevice() + ";13;0;5;0;" + MyAppUtils.getLoginMessageId(),
				AppHost.server.waitFor("login;", 0));
	}
}
