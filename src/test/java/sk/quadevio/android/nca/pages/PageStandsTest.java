/*
 * Tests the stands page (key 32) and the dialog of a single stand. Opening the page sends
 * getstands and lists the stands from the server's reply, and taps on a row are throttled. With
 * location permission and a GPS fix close to a stored stand, the stand dialog appears on its own.
 * A long press reports arrival, the status button reopens the dialog, and the queue button
 * requests the queue and shows it. A rejection line from the server replaces the dialog text. Each
 * test sets main itself, and tearDown destroys it.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.TestSupport;
import sk.quadevio.android.nca.activities.MainActivity;

/** Stands (page 32) and a stand's dialog: getstands/stands, arrival (standenter), the queue (getstand/stand), standr. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageStandsTest {
	private MainActivity main;

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void standsPageListsTheServersStands() throws Exception {
		main = AppHost.startMain();
		main.openPage(32, null);
		assertTrue(Screen.sent("getstands;", 5000) != null);
		PageStands page = (PageStands) main.getPagerAdapter().getPageByKey(32);
		ListView list = page.getLayout().findViewById(R.id.listView);
		// The server's reply yields one row: stand Hlavna, 5 for today and 2 cars.
		assertTrue(AppHost.pumpUntil(() -> list.getChildCount() == 1, 5000));
		assertEquals("Hlavna", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		assertEquals("5", ((TextView) list.getChildAt(0).findViewById(R.id.txtToday)).getText().toString());
		assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.txtCars)).getText().toString());

		// a tap within 5 s of the last list asks for none
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(Screen.sent("getstands;", 300));
		// nor does a second tap start a second 3-minute loop
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Pumps 5.5 s so the 5 s window is over before the loop's 180 is idled away. Exactly one
		// more getstands follows, 2 in total, so the two taps did not start two loops.
		AppHost.pumpUntil(() -> false, 5500);
		TestSupport.idle(180);
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.count("getstands;") >= 2, 5000));
		AppHost.pumpUntil(() -> false, 300);
		assertEquals(2, AppHost.server.count("getstands;"));
	}

	@Test
	public void arrivalAtAStandQueueAndRejection() throws Exception {
		// Location updates only reach the app with this permission granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = AppHost.startMain();
		AppHost.server.send("vehlst;2;5_BA123;6_BA456;v1");
		// Stores stand id 10 at 48.1486, 17.1077. Vehicles 5 and 6 come from the vehlst line
		// above.
		AppHost.server.send("stands;Hlavna_40_5_2_10_48.148600_17.107700_150;0;s1");
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getTableStands().getStands().size() == 1, 5000));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The fix is about 13 m from the stand's coordinates (0.0001° north and east), which is
		// close enough for the dialog to open.
		fix.setLatitude(48.1487);
		fix.setLongitude(17.1078);
		fix.setAccuracy(10);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertTrue(AppHost.pumpUntil(() -> Screen.dialog() != null, 5000));
		Dialog stand = Screen.dialog();
		TextView arrival = stand.findViewById(R.id.btnStandArrival);
		assertEquals("Stanovište Hlavna", arrival.getText().toString());
		arrival.performLongClick();
		String enter = Screen.sent("standenter;", 5000);
		// The arrival line carries stand id 10 as its fourth field, and 10 is also saved as the
		// current stand.
		assertTrue(enter, enter.startsWith("standenter;5;12;10;"));
		assertEquals(10, MyAppUtils.getStandId());
		assertTrue(!stand.isShowing());

		// The status button shows the same dialog instance again.
		main.findViewById(R.id.btnStatus).performClick();
		assertTrue(stand.isShowing());
		stand.findViewById(R.id.btnStandOrder).performClick();
		assertTrue(Screen.sent("getstand;10;", 5000) != null);
		// A queue of vehicle ids 5 and 6 is shown by position with the names from vehlst: "1.
		// BA123" and "2. BA456".
		AppHost.server.send("stand;10;5,6;q1");
		assertTrue(AppHost.pumpUntil(() -> Screen.dialog() != null && Screen.dialog() != stand, 5000));
		assertEquals("1. BA123\n2. BA456", Screen.dialogText(Screen.dialog()).trim());

		// The rejection is acknowledged as "not;sr1", and the open dialog's text then starts with
		// the rejection sentence.
		AppHost.server.send("msgstandr;sr1");
		assertNotNull(Screen.sent("not;sr1", 5000));
		assertTrue(Screen.dialogText(Screen.dialog()).startsWith("Zákazku ste odmietli."));
	}
}
