package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.MainActivity;
import stubs.DispatchStandIn;

/** Orders page (page 128): ordrs/ord fill it, a tap accepts an order, orda/ordr/jobc and the expiry timer update it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageOrdersTest {
	private MainActivity main;
	private DispatchStandIn server;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		server = AppHost.server;
		server.send("usrlst;2;3_Dispecing;4_Noc;u1");
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void tappedOrderAmongSeveralIsAcceptedAndBecomesAJob() {
		// A zero lock timeout lets a tap open the acceptance dialog at once.
		// lockedOrderShowsCountdownAndIgnoresTap leaves the preference unset, and its row shows a
		// countdown and ignores taps.
		lockOrders("0");
		StringBuilder ordrs = new StringBuilder("ordrs;");
		// Nine orders with server ids 4001 to 4009 and a second number 601 to 609. For i = 9 the
		// entry starts "3%4009%Obj%...%609%SK#BA#Ulica9#5".
		for (int i = 1; i <= 9; i++)
			ordrs.append(i > 1 ? "|" : "").append("3%400").append(i).append("%Obj%2025-01-15 08:00:00#2025-01-15 10:00:00%60")
					.append(i).append("%SK#BA#Ulica").append(i).append("#5%SK#BA#Letisko#1%48.15,17.11%48.17,17.21");
		server.send(ordrs.append(";o1").toString());
		// Waits up to 10 s for all nine rows, then checks that the orders opened page 128 and were
		// acknowledged.
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getCount() == 9, 10000));
		assertEquals(128, Screen.pageShown(main));
		assertNotNull(Screen.sent("not;o1", 1000));

		// the driver scrolls down: the rows shown are reused ones
		ListView list = list();
		list.setSelection(3);
		// A condition that never holds simply runs the looper for 100 ms so the list can lay out
		// after each scroll.
		AppHost.pumpUntil(() -> false, 100);
		list.setSelection(8);
		AppHost.pumpUntil(() -> false, 100);
		int last = list.getChildCount() - 1;
		View row = list.getChildAt(last);
		// After scrolling, the last visible child must be adapter position 8. Its recycled view
		// must show order 9's pickup.
		assertEquals(8, list.getFirstVisiblePosition() + last);
		// "SK#BA#Ulica9#5" is rendered without the country and with spaces: "BA Ulica9 5".
		assertEquals("BA Ulica9 5", ((TextView) row.findViewById(R.id.txtPlaceFrom)).getText().toString());
		list.performItemClick(row, 8, list.getItemIdAtPosition(8));

		AlertDialog dialog = (AlertDialog) Screen.dialog();
		assertTrue(Screen.dialogText(dialog).contains("BA Ulica9 5"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String accept = Screen.sent("msgn;", 5000);
		// The acceptance names dispatcher 3, order 4009 and its number 609, matching the ninth
		// built entry.
		assertTrue(accept, accept.startsWith("msgn;3;4009;609;1;1;0;0;"));

		// Confirming 4009 switches to page 2, stores one job and leaves eight orders in the list.
		server.send("orda;4009;o2");
		assertTrue(AppHost.pumpUntil(() -> Screen.pageShown(main) == 2, 5000));
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertEquals(8, list.getCount());
		assertEquals(main.getText(R.string.order_is_accepted).toString(), Screen.toast());
	}

	@Test
	public void lockedOrderShowsCountdownAndIgnoresTap() {
		// A single order with no lock preference set, so the countdown view must be visible.
		server.send("ord;3;0;5;4101;Obj;2025-01-15 08:00:00#2025-01-15 11:00:00;1;701;SK#BA#Obchodna#3;SK#BA#Stanica#1;48.14,17.10;48.16,17.10;0;60;o3");
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getChildCount() == 1, 10000));
		assertTrue(Screen.sent("not;o3;", 1000) != null);
		View row = list().getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtTimeout).getVisibility());

		list().performItemClick(row, 0, list().getItemIdAtPosition(0));
		AppHost.pumpUntil(() -> false, 100);
		// Pumps 100 ms after the tap; a locked order opens no dialog.
		assertNull(Screen.dialog());
	}

	@Test
	public void reservedAndCanceledOrdersLeaveTheList() {
		server.send("ordrs;3%4201%A%2025-01-15 08:00:00%801%SK#BA#Mytna#5|4%4202%B%2025-01-15 08:00:00%802%SK#BA#Mytna#6;o4");
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getCount() == 2, 10000));

		// ordr removes 4201 with the reserved toast. jobc then removes 4202 with the canceled
		// toast, and the empty list shows txtInfo.
		server.send("ordr;4201;o5");
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 1, 5000));
		assertEquals(main.getText(R.string.order_is_reserved).toString(), Screen.toast());

		server.send("jobc;4202;o6");
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 0, 5000));
		assertEquals(main.getText(R.string.order_is_canceled).toString(), Screen.toast());
		assertEquals(View.VISIBLE, page().getLayout().findViewById(R.id.txtInfo).getVisibility());
	}

	@Test
	public void expiredOrdersArePurgedButTheOneInTheDialogOnlyOnNo() {
		lockOrders("0");
		// Order 4301 ends in 2 and the later order 4302 ends in 1. 4302 is purged first, while
		// 4301 stays as long as its dialog is open.
		server.send("ord;3;0;5;4301;A;2025-01-15 08:00:00;1;901;SK#BA#Mytna#5;SK#BA#Letisko#1;48.14,17.10;48.16,17.10;0;2;o7");
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getCount() == 1, 10000));
		list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));
		AlertDialog dialog = (AlertDialog) Screen.dialog();
		server.send("ord;3;0;5;4302;B;2025-01-15 08:00:00;1;902;SK#BA#Mytna#6;SK#BA#Letisko#1;48.14,17.10;48.16,17.10;0;1;o8");
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 2, 5000));

		// the timer purges 4302 after its second; 4301, in the dialog, waits for the driver
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 1, 5000));
		assertEquals(4301, ((OrderRowHolder) list().getChildAt(0).getTag()).order.getMessageServerId());
		// Choosing No removes 4301 at last. A wait of 0 ms confirms that no acceptance line was
		// sent.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 0, 5000));
		assertNull(Screen.sent("msgn;", 0));
	}

	@Test
	public void closedPageNoLongerPurgesOrders() {
		server.send("ord;3;0;5;4401;A;2025-01-15 08:00:00;1;1001;SK#BA#Mytna#5;SK#BA#Letisko#1;48.14,17.10;48.16,17.10;0;3;o9");
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getCount() == 1, 10000));
		// Pumps 5 s after closing, and the stored order must remain: a closed page no longer runs
		// the timer.
		main.closePage(128);
		AppHost.pumpUntil(() -> false, 5000);
		assertEquals(1, MyApp.mDbHelper.getTableOrders().getOrderCount());
	}

	private void lockOrders(String seconds) {
		// commit writes the value synchronously, so the page reads it before the first order
		// arrives.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("orders.locked_timeout", seconds).commit();
	}

	private PageOrders page() {
		return (PageOrders) main.getPagerAdapter().getPageByKey(128);
	}

	private ListView list() {
		// Returns null while the page is not open, so the wait conditions can poll before the
		// first order opens it.
		return page() == null ? null : (ListView) page().getLayout().findViewById(R.id.listView1);
	}

	@Test
	public void ordersAfterOneAlreadyStoredAreStillListed() {
		server.send("ordrs;3%4501%A%2025-01-15 08:00:00%811%SK#BA#Mytna#5;o9");
		assertTrue(AppHost.pumpUntil(() -> list() != null && list().getCount() == 1, 10000));
		// the server sends 4501 again, before a new order
		server.send("ordrs;3%4501%A%2025-01-15 08:00:00%811%SK#BA#Mytna#5|3%4502%B%2025-01-15 08:00:00%812%SK#BA#Mytna#6;o10");
		// Re-sending the stored 4501 must neither drop the new 4502 nor duplicate 4501, so exactly
		// two rows are expected.
		assertTrue(AppHost.pumpUntil(() -> list().getCount() == 2, 5000));
	}
}
