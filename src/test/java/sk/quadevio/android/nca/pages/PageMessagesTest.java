package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.DispatchersActivity;
import sk.quadevio.android.nca.activities.MainActivity;

/** Messages (page 64: inbox, sent, delete) and compose (page 1024: dispatchers, templates, msg, msgid, msgn). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageMessagesTest {
	/**
	 * Main activity started by AppHost for each test; tearDown destroys it so the next test starts
	 * from a fresh one.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		// Two dispatchers as id_name pairs: 3 is Dispecing and 4 is Noc, the names the inbox row
		// and the delivery toasts show later.
		AppHost.server.send("usrlst;2;3_Dispecing;4_Noc;u1");
		// Each pushed line ends with a token that the app acknowledges as "not;<token>". Waiting
		// for it ensures the dispatchers are stored before any test uses them.
		assertNotNull(Screen.sent("not;u1", 5000));
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void inboxAndSentSwitchAndDelete() {
		// An incoming message from dispatcher 3, acknowledged as "not;t1;".
		AppHost.server.send("msg;3;0;5;2001;Ahoj, zavolaj prosim;2025-01-15 08:00:00;0;t1");
		assertNotNull(Screen.sent("not;t1;", 5000));
		// Stored straight into the sent table with no server id, so it never gets a delivery
		// report and its row shows not_delivered.
		MyApp.mDbHelper.getTableSent().saveMessage(4, null, "Rozumiem");
		Bundle inbox = new Bundle();
		inbox.putInt("actual_page", 2);
		main.openPage(64, inbox);
		PageMessages page = (PageMessages) main.getPagerAdapter().getPageByKey(64);
		ViewFlipper flipper = page.getLayout().findViewById(R.id.viewFlipper);
		ListView inboxList = page.getLayout().findViewById(R.id.listInbox);
		ListView sentList = page.getLayout().findViewById(R.id.listSent);
		// Rows are filled asynchronously, so the looper is pumped for up to 5 s until the single
		// inbox row exists.
		assertTrue(AppHost.pumpUntil(() -> inboxList.getChildCount() == 1, 5000));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Ahoj, zavolaj prosim", text(inboxList, 0, R.id.txtMessage));
		assertEquals("Dispecing", text(inboxList, 0, R.id.txtDispatcher));
		// The message has not been read yet, so the third date slot shows the unread label instead
		// of a time.
		assertEquals(main.getText(R.string.unread).toString(), text(inboxList, 0, R.id.txtDate3));

		// the options menu switches to the sent list; without licence bit 1024 it offers no new message
		main.findViewById(R.id.imgOptions).performClick();
		// The options menu opens as a popup window whose content is a ListView. Its second item
		// switches to the sent list.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, menu.getCount());
		assertEquals(main.getText(R.string.sent), ((MenuItem) menu.getItemAtPosition(1)).getTitle());
		// Position 1, the sent entry, with id 1.
		menu.performItemClick(null, 1, 1);
		assertTrue(AppHost.pumpUntil(() -> sentList.getChildCount() == 1, 5000));
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Rozumiem", text(sentList, 0, R.id.txtMessage));
		assertEquals(main.getText(R.string.not_delivered).toString(), text(sentList, 0, R.id.txtDate2));
		// a tap on a sent row prefills a new message only with licence bit 1024
		sentList.performItemClick(sentList.getChildAt(0), 0, sentList.getItemIdAtPosition(0));
		// Without licence bit 1024 the compose page is never opened, so the pager has no page
		// under that key.
		assertNull(main.getPagerAdapter().getPageByKey(1024));

		// a long press on Reset deletes the list shown, the sent one
		page.getLayout().findViewById(R.id.btnReset).performLongClick();
		// The sent list empties while the inbox keeps its one message, so only the list on screen
		// is deleted.
		assertTrue(AppHost.pumpUntil(() -> sentList.getChildCount() == 0, 5000));
		assertEquals(main.getText(R.string.messages_deleted).toString(), Screen.toast());
		assertEquals(1, MyApp.mDbHelper.getTableInbox().getCursorMessages().getCount());
	}

	@Test
	public void inboxStaysReadableWhenASentMessageIsDelivered() {
		// Message from dispatcher 3 that is already shown in the inbox before the delivery report
		// arrives.
		AppHost.server.send("msg;3;0;5;2011;Cakam pred domom;2025-01-15 08:00:00;0;t2");
		assertNotNull(Screen.sent("not;t2;", 5000));
		Bundle inbox = new Bundle();
		inbox.putInt("actual_page", 2);
		ListView inboxList = main.openPage(64, inbox).getLayout().findViewById(R.id.listInbox);
		assertTrue(AppHost.pumpUntil(() -> inboxList.getChildCount() == 1, 5000));
		// saveMessage returns the local id of the sent row, and it is placed in the msgid line.
		// The server's id 3011 is thereby tied to that row.
		AppHost.server.send("msgid;" + MyApp.mDbHelper.getTableSent().saveMessage(4, null, "Rozumiem") + ";3011;i2");
		assertNotNull(Screen.sent("not;i2", 5000));
		// Delivery report for server id 3011 from dispatcher 4. It shows a toast built from the
		// dispatcher name and the text.
		AppHost.server.send("msgn;4;3011;2025-01-15 08:05:00;d2");
		assertTrue(AppHost.pumpUntil(() -> Screen.toast().contains("(Noc) : Rozumiem"), 5000));
		// The listener is called directly and must return true (event handled). The row must still
		// show its own text rather than the delivered sent message.
		assertTrue(inboxList.getOnItemLongClickListener().onItemLongClick(inboxList, inboxList.getChildAt(0), 0, 0));
		assertEquals("Cakam pred domom", text(inboxList, 0, R.id.txtMessage));
	}

	@Test
	public void composeToChosenDispatchersWithTemplateIsSentAndDelivered() {
		PageComposeMessage page = (PageComposeMessage) main.openPage(1024, new Bundle());
		TextView btnDispatchers = page.getLayout().findViewById(R.id.btnDispatchers);
		btnDispatchers.performClick();
		// The dispatchers button starts the picker for a result with request code 20. Robolectric
		// only records the intent, so the picker is built by hand from it.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(20, pick.requestCode);
		DispatchersActivity picker = Robolectric.buildActivity(DispatchersActivity.class, pick.intent).setup().get();
		ListView list = picker.findViewById(R.id.listView);
		// The picker lists the two dispatchers from usrlst, and both rows are then tapped.
		assertTrue(AppHost.pumpUntil(() -> list.getChildCount() == 2, 5000));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		picker.findViewById(R.id.btnOk).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result is handed back to main by hand, because no real activity stack
		// returns it.
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(picker);
		// The chosen names are joined, each followed by "; ", including the last one.
		assertEquals("Dispecing; Noc; ", btnDispatchers.getText().toString());

		page.getLayout().findViewById(R.id.btnTemplates).performClick();
		AlertDialog templates = (AlertDialog) Screen.dialog();
		// Four templates are offered, and item 1 fills the editor with "Som na mieste".
		assertEquals(4, templates.getListView().getCount());
		shadowOf(templates).clickOnItem(1);
		EditText edit = page.getLayout().findViewById(R.id.editMessage);
		assertEquals("Som na mieste", edit.getText().toString());
		edit.append("; hned");

		page.getLayout().findViewById(R.id.btnSend).performClick();
		// One msg line is sent per chosen dispatcher, first to 3 and then to 4.
		String first = Screen.sent("msg;", 5000);
		String second = Screen.sent("msg;", 5000);
		// The typed "; hned" arrives as ", hned", so a semicolon inside the text never reaches the
		// semicolon-separated line. The third field is the local id used below.
		assertTrue(first, first.matches("msg;3;\\d+;Som na mieste, hned;.*"));
		assertTrue(second, second.startsWith("msg;4;"));
		assertEquals(main.getText(R.string.message_sent).toString(), Screen.toast());
		// After sending, the app switches to the messages page, where both sent rows appear.
		assertEquals(64, Screen.pageShown(main));
		ListView sentList = main.getPagerAdapter().getPageByKey(64).getLayout().findViewById(R.id.listSent);
		assertTrue(AppHost.pumpUntil(() -> sentList.getChildCount() == 2, 5000));

		// Field 2 of the first line is its local id: "msg;3;7;Som na mieste, hned;..." gives "7".
		// It is mapped to server id 3001.
		AppHost.server.send("msgid;" + first.split(";")[2] + ";3001;i1");
		assertNotNull(Screen.sent("not;i1", 5000));
		AppHost.server.send("msgn;3;3001;2025-01-15 08:05:00;d1");
		assertTrue(AppHost.pumpUntil(() -> Screen.toast().contains("(Dispecing) : Som na mieste, hned"), 5000));
		String notDelivered = main.getText(R.string.not_delivered).toString();
		// Either row may hold the delivered message, so the wait ends once either of them stops
		// showing not_delivered.
		assertTrue(AppHost.pumpUntil(() -> !text(sentList, 0, R.id.txtDate2).equals(notDelivered)
				|| !text(sentList, 1, R.id.txtDate2).equals(notDelivered), 5000));
	}

	@Test
	public void composeRefusesWithoutDispatcherOrText() {
		Bundle to = new Bundle();
		// The bundle has no dispatchers, so sending is refused with select_dispatcher.
		PageComposeMessage page = (PageComposeMessage) main.openPage(1024, to);
		page.getLayout().findViewById(R.id.btnSend).performClick();
		assertEquals(main.getText(R.string.select_dispatcher).toString(), Screen.toast());

		to.putLongArray("selected_dispatchers_ids", new long[] {3});
		// Reopening key 1024 passes the updated bundle to the already open page, so the page
		// reference above stays valid.
		main.openPage(1024, to);
		((EditText) page.getLayout().findViewById(R.id.editMessage)).setText("  ");
		page.getLayout().findViewById(R.id.btnSend).performClick();
		assertEquals(main.getText(R.string.message_is_empty).toString(), Screen.toast());
		// Waits 300 ms to confirm that neither refusal sent a msg line or stored a row.
		assertNull(Screen.sent("msg;", 300));
		assertEquals(0, MyApp.mDbHelper.getTableSent().getCursorSentMessages().getCount());
	}

	@Test
	public void replyOffersTheAnswers() {
		Bundle reply = new Bundle();
		// The reply flag makes the templates button offer answers, with "Rozumiem" at position 1.
		reply.putBoolean("reply", true);
		reply.putLongArray("selected_dispatchers_ids", new long[] {3});
		PageComposeMessage page = (PageComposeMessage) main.openPage(1024, reply);
		page.getLayout().findViewById(R.id.btnTemplates).performClick();
		AlertDialog answers = (AlertDialog) Screen.dialog();
		assertEquals("Rozumiem", answers.getListView().getItemAtPosition(1));
		shadowOf(answers).clickOnItem(1);
		page.getLayout().findViewById(R.id.btnSend).performClick();
		assertTrue(Screen.sent("msg;", 5000).startsWith("msg;3;1;Rozumiem;"));
	}

	/**
	 * The row is a child index among the rows on screen, not an adapter position, so it only works
	 * for visible rows.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
