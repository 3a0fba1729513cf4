/*
 * Checks incoming calls. A ringing call is blocked when the setting is on, and not once the main
 * screen is destroyed. An answered call opens the location picker, whose choice sends a calljob
 * and whose calljobresult dials the car. Closing the picker early must crash nothing. phoneState
 * feeds states as ACTION_PHONE_STATE_CHANGED broadcasts. Results are read from the "NCA" log tag,
 * from recorded intents and from AppHost's server. tearDown first sends IDLE, then destroys the
 * location screen before the main one, then stops AppHost.
 */
package sk.quadevio.android.nca.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.LocationActivity;
import sk.quadevio.android.nca.activities.MainActivity;

/** Incoming calls: blocking, and an answered call leading to a call job for the caller. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
	/**
	 * Kept so tearDown can destroy whatever is still open; set to null once a test destroys it
	 * itself.
	 */
	private Activity main, location;

	@After
	public void tearDown() {
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null); // the receiver keeps the last state in statics
		// The location screen goes first, as it was opened over the main screen.
		for (Activity activity : new Activity[] {location, main})
			if (activity != null)
				InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		AppHost.stop();
	}

	/**
	 * Broadcasts the phone state, with a possibly null number extra, and runs the main looper so
	 * receivers handle it before returning.
	 */
	private static void phoneState(String state, String number) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True if any entry logged under the "NCA" tag contains the text.
	 */
	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("NCA").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void ringingCallIsBlockedWhenTheSettingIsOn() throws Exception {
		// Permission and setting are in place before the main screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("others.block_incomming_calls", true).commit();
		main = AppHost.startMain();
		// Ringing is set through the TelephonyManager shadow, not a broadcast, and the looper is
		// idled so the listener runs.
		shadowOf(main.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0905111222");
		shadowOf(Looper.getMainLooper()).idle();
		// the hidden endCall is not reachable here: the failure is only logged, as the code intends
		assertTrue(logged("Prichadzajuci hovor - blokovany"));
	}

	@Test
	public void mainScreenDestroyedWithoutLogoutBlocksNoMoreCalls() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("others.block_incomming_calls", true).commit();
		main = AppHost.startMain();
		TelephonyManager telephony = main.getSystemService(TelephonyManager.class);
		// Destroyed without logging out; the same ringing state must then log no blocking.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		main = null;
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0905111222");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(logged("Prichadzajuci hovor - blokovany"));
	}

	@Test
	public void leavingTheLocationsBeforeTheRequestIsSentCrashesNothing() throws Exception {
		main = AppHost.startMain();
		// Two locations; the "pou" table is expected to hold both rows.
		AppHost.server.send("loclst;2;1_Letisko_48.170000_17.212000;2_Stanica_48.158000_17.106000;l1");
		assertTrue(AppHost.pumpUntil(() -> DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "pou") == 2, 10000));
		location = Robolectric.buildActivity(LocationActivity.class).setup().get();
		GridView grid = location.findViewById(R.id.gridView);
		// Taps the second location, then destroys the screen before its request goes out.
		grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
		// A one-slot array lets the lambda store the exception.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught exception during the pump is caught here; the previous handler is restored
		// afterwards.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(location);
		location = null;
		// Stops early once a crash is caught, otherwise runs the looper for 7 s.
		AppHost.pumpUntil(() -> crash[0] != null, 7000);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// The message shows the crash, if there was one.
		assertNull(String.valueOf(crash[0]), crash[0]);
	}

	@Test
	public void answeredCallOpensLocationsAndCallJobResultDialsTheCar() throws Exception {
		main = AppHost.startMain();
		AppHost.server.send("loclst;2;1_Letisko_48.170000_17.212000;2_Stanica_48.158000_17.106000;l1");
		assertTrue(AppHost.pumpUntil(() -> DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "pou") == 2, 10000));
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0905111222");
		// Off-hook carries no number, yet the log and intent show the ringing one: the receiver
		// remembers it between broadcasts.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertTrue(logged("(!) Prijaty prichadzajuci hovor: 0905111222"));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0905111222", started.getStringExtra("number"));

		location = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
		GridView grid = location.findViewById(R.id.gridView);
		// Both locations from the list are offered.
		assertEquals(2, grid.getCount());
		grid.performItemClick(null, 1, grid.getItemIdAtPosition(1)); // Stanica
		String callJob = Screen.sent("calljob;", 15000);
		assertNotNull(callJob);
		// Expected shape: fixed fields 12 and 5, then 0, the chosen location id 2 and its name,
		// ending in a number.
		assertTrue(callJob, callJob.matches("calljob;1;[^;]+;12;5;[^;]+;0;2;Stanica;\\d+"));

		// The result's phone number is dialled with ACTION_CALL, and its other fields appear in a
		// toast joined by ", ".
		AppHost.server.send("calljobresult;1;5;0905333444;BA123;Hlavna;3 min;c1");
		// The location screen finishes once the result arrives.
		assertTrue(AppHost.pumpUntil(location::isFinishing, 10000));
		Intent call = shadowOf(location).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0905333444", call.getDataString());
		assertEquals("BA123, Hlavna, 3 min",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString());
	}

	@Test
	public void answeredCallFromHiddenNumberOpensNothing() throws Exception {
		main = AppHost.startMain();
		// A null number on ringing: the log shows a placeholder and no screen is started.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertTrue(logged("(!) Prijaty prichadzajuci hovor: neznáme"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
