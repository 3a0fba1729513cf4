/*
 * Checks the dispatchers page (key 16) against online updates from the host's server. setUp starts
 * MainActivity and has the server send a two-entry user list, 3 Dispecing and 4 Noc. It waits for
 * the app's "not;u1" reply, then opens the page and waits until both rows are drawn. Tests then
 * send ond lines naming one dispatcher id and check the row text, the colour and the checked
 * state. tearDown destroys the activity before stopping the host.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.activities.MainActivity;

/** Dispatchers page (page 16): getond/ond mark them online or offline; a tap needs licence bit 1024. */
@RunWith(RobolectricTestRunner.class)
public class PageDispatchersTest {
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		// The user list holds a count, id_name entries and a closing tag u1, which the app
		// acknowledges with not;u1.
		AppHost.server.send("usrlst;2;3_Dispecing;4_Noc;u1");
		assertNotNull(Screen.sent("not;u1", 5000));
		main.openPage(16, null);
		list = main.getPagerAdapter().getPageByKey(16).getLayout().findViewById(R.id.listView);
		// Rows are laid out after the adapter fills, so the test polls until both children exist.
		assertTrue(AppHost.pumpUntil(() -> list.getChildCount() == 2, 5000));
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void onlineListMarksDispatchers() {
		// Opening the page asks the server for the online list with getond.
		assertNotNull(Screen.sent("getond", 5000));
		// Id 3 is Dispecing in row 0, so it turns online and green, while Noc in row 1 stays
		// offline.
		AppHost.server.send("ond;3;o1");
		TextView first = list.getChildAt(0).findViewById(R.id.txtOnline);
		assertTrue(AppHost.pumpUntil(() -> "online".equals(first.getText().toString()), 5000));
		assertEquals("Dispecing", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
		assertEquals(Color.GREEN, first.getCurrentTextColor());
		assertEquals("offline", ((TextView) list.getChildAt(1).findViewById(R.id.txtOnline)).getText().toString());
		// dispatcher 3 goes offline: its reused row is no longer drawn in the online colour
		AppHost.server.send("ond;4;o2");
		// The text view is looked up again after the update, because the row may have been
		// rebound.
		TextView first2 = list.getChildAt(0).findViewById(R.id.txtOnline);
		assertTrue(AppHost.pumpUntil(() -> "offline".equals(first2.getText().toString()), 5000));
		assertNotEquals(Color.GREEN, first2.getCurrentTextColor());
	}

	@Test
	public void dispatcherCheckedByHandStaysCheckedWhenTheOnlineListArrives() {
		Bundle checkable = new Bundle();
		checkable.putBoolean(PageDispatchers.EXTRA_CHECKABLE, true);
		// The normal page is closed first, so openPage builds a new one with the checkable extra.
		main.closePage(16);
		ListView picker = main.openPage(16, checkable).getLayout().findViewById(R.id.listView);
		assertTrue(AppHost.pumpUntil(() -> picker.getChildCount() == 2, 5000));
		// Row 1 (Noc) is checked by hand. The later online update must neither clear that check
		// nor check row 0.
		picker.performItemClick(picker.getChildAt(1), 1, picker.getItemIdAtPosition(1));
		AppHost.server.send("ond;3;o3");
		TextView first = picker.getChildAt(0).findViewById(R.id.txtOnline);
		assertTrue(AppHost.pumpUntil(() -> "online".equals(first.getText().toString()), 5000));
		assertTrue(picker.isItemChecked(1));
		assertFalse(picker.isItemChecked(0));
	}

	@Test
	public void tapWithoutLicenceBit1024OpensNoComposePage() {
		// Without bit 1024 the tap creates no page under key 1024, and the pager stays on page 16.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertNull(main.getPagerAdapter().getPageByKey(1024));
		assertEquals(16, Screen.pageShown(main));
	}
}
