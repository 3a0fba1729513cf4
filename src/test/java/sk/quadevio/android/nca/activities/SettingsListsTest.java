/*
 * Checks the lists behind the settings page. setUp starts AppHost and builds the login screen. It
 * waits until two drivers and two cars have arrived from AppHost's server, then sets permission
 * level 2. One test ticks drivers and cars and checks what the paused login screen shows once
 * resumed. The other fills the outgoing buffer without acknowledgements and checks what the buffer
 * screen lists and counts.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;

/** The lists behind the settings page: drivers and cars allowed on this device, the message buffer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {
	/**
	 * The controller is kept, not just the activity, so the test can pause and resume the login
	 * screen.
	 */
	private ActivityController<LoginActivity> login;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorDrivers(null).getCount() == 2
				&& MyApp.mDbHelper.getCursorCars(null).getCount() == 2, 20000));
		MyApp.mPermissionLevel = 2;
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void ticksOnDriversAndCarsDecideWhatTheLoginLists() {
		Spinner drivers = login.get().findViewById(R.id.spinnerDriver);
		Spinner cars = login.get().findViewById(R.id.spinnerCar);
		// Nothing is ticked yet, so the login offers no driver.
		assertEquals(0, drivers.getCount());
		// Paused while the settings screens change the ticks; the resume below must then show the
		// new lists.
		login.pause();
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();

		DriversActivity driversScreen = PrefScreensTest.open(prefs, R.string.drivers, DriversActivity.class);
		ListView list = driversScreen.findViewById(R.id.listView);
		// Both drivers from setUp are listed.
		assertEquals(2, list.getCount());
		// rows are sorted by name: Fero, Jano
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// refresh asks the server for the lists again; the tick stays
		long asked = AppHost.server.count("getlst;");
		// Refresh is clicked through the shadow menu; the count taken just before excludes the
		// getlst requests already sent by the login.
		shadowOf(driversScreen).clickMenuItem(R.id.refresh);
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.count("getlst;") > asked, 20000));

		CarsActivity carsScreen = PrefScreensTest.open(prefs, R.string.cars, CarsActivity.class);
		((CheckBox) carsScreen.findViewById(R.id.chkToggle)).setChecked(true);
		assertTrue(((ListView) carsScreen.findViewById(R.id.listView)).isItemChecked(1));

		login.resume();
		// After the resume: the one ticked driver, with id 12 (the second row by name), and both
		// cars.
		assertEquals(1, drivers.getCount());
		assertEquals(2, cars.getCount());
		assertEquals(12, drivers.getItemIdAtPosition(0));
	}

	@Test
	public void bufferViewListsUnacknowledgedMessagesOfKnownDriversAndCarsAndCountsAll() {
		// The server stops acknowledging, so sent messages stay in the buffer.
		AppHost.server.setAutoAck(false);
		// Logs in driver 12 with car 5, which the lists know, so messages 1 and 2 belong to a
		// known driver and car.
		AppHost.service.onLogin(12, 5, "Jano", "BA123");
		AppHost.service.sendMessage(OutgoingMessageUtils.getMessageEvent(1), true, null, null);
		AppHost.service.sendMessage(OutgoingMessageUtils.getMessageEvent(2), true, null, null);
		// a driver the lists do not know: counted in the title, left out of the rows
		MyAppUtils.saveLoginPreferences(99, 5, "Cudzi", "BA123");
		// This message is stored under driver 99, whom the lists do not hold.
		AppHost.service.sendMessage(OutgoingMessageUtils.getMessageEvent(3), true, null, null);

		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		BufferActivity buffer = PrefScreensTest.open(prefs, R.string.communication_buffer, BufferActivity.class);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < buffer.getListView().getCount(); i++)
			rows.add(((Cursor) buffer.getListView().getItemAtPosition(i)).getString(2));
		assertTrue(rows.toString(), rows.contains("evt;1") && rows.contains("evt;2") && !rows.contains("evt;3"));
		String title = buffer.getTitle().toString();
		// The title reads "Total: N Limit: 500"; split(" ")[1] picks out N.
		assertTrue(title, title.matches("Total: \\d+ Limit: 500"));
		// N must be greater than the number of listed rows, since the total also counts the
		// unknown driver's message.
		assertTrue(title, Integer.parseInt(title.split(" ")[1]) > rows.size());
	}
}
