/*
 * Checks how incoming text messages are stored and previewed. setUp starts the main screen and has
 * AppHost's server send a user list and two msg records. It then waits until both messages sit
 * unread in the inbox. One test walks the preview screen through both messages with OK. The other
 * checks that a third message is stored but opens no preview. tearDown destroys the main activity
 * and then stops AppHost.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.Screen;

/** Incoming text messages: stored from msg, shown one by one in the preview, OK sends the read receipt. */
@RunWith(RobolectricTestRunner.class)
public class MessagePreviewActivityTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		// The user list maps sender ids 3 and 4 to the names the preview later shows as the
		// sender.
		AppHost.server.send("usrlst;2;3_Dispecing;4_Noc;u1");
		AppHost.server.send("msg;3;0;5;2001;Ahoj, zavolaj prosim;2025-01-15 08:00:00;0;t1");
		AppHost.server.send("msg;4;0;5;2002;Druha sprava;2025-01-15 08:01:00;0;t2");
		// The app answers a msg with a not record carrying the msg's tag, as t2 here; waiting for
		// it before polling the inbox keeps the count check behind the second record.
		assertNotNull(Screen.sent("not;t2;", 5000));
		// Polls for up to five seconds until both messages count as unread.
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getTableInbox().getUnreadMessageCount() == 2, 5000));
	}

	@After
	public void tearDown() {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void unreadMessagesAreShownInTurnAndOkSendsReadReceipts() {
		// setup() drives create, start and resume, so the preview loads the first unread message
		// itself; the text is polled rather than read at once.
		MessagePreviewActivity preview = Robolectric.buildActivity(MessagePreviewActivity.class).setup().get();
		TextView text = preview.findViewById(R.id.txtMessage);
		assertTrue(AppHost.pumpUntil(() -> "Ahoj, zavolaj prosim".equals(text.getText().toString()), 5000));
		// The sender field shows the name from the user list, not the numeric id 3.
		assertEquals("Dispecing", ((TextView) preview.findViewById(R.id.txtSender)).getText().toString());
		// reply (bit 1024) and play (bit 256) are not offered without a key
		assertEquals(View.GONE, preview.findViewById(R.id.btnReply).getVisibility());
		assertEquals(View.GONE, preview.findViewById(R.id.btnPlay).getVisibility());

		// First OK: a msgn receipt must start with sender id 3 and message number 2001, and the
		// same views then show the second message.
		preview.findViewById(R.id.btnOk).performClick();
		String receipt = Screen.sent("msgn;", 5000);
		// The whole receipt is passed as the assertion message so a mismatch shows the record.
		assertTrue(receipt, receipt.startsWith("msgn;3;2001;0;1;0;0;0;"));
		assertEquals("Druha sprava", text.getText().toString());
		assertEquals("Noc", ((TextView) preview.findViewById(R.id.txtSender)).getText().toString());

		preview.findViewById(R.id.btnOk).performClick();
		assertTrue(Screen.sent("msgn;", 5000).startsWith("msgn;4;2002;0;1;0;0;0;"));
		// Confirming the last unread message makes the preview finish itself and leaves no unread
		// messages.
		assertTrue(preview.isFinishing());
		assertEquals(0, MyApp.mDbHelper.getTableInbox().getUnreadMessageCount());
		// Destroyed here because tearDown only handles the main activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(preview);
	}

	@Test
	public void withoutLicenceBit512NoPreviewOpensOnANewMessage() {
		AppHost.server.send("msg;3;0;5;2003;Tretia;2025-01-15 08:02:00;0;t3");
		assertNotNull(Screen.sent("not;t3;", 5000));
		// A condition that is never true just runs the looper for 300 ms, giving any activity
		// start time to be recorded.
		AppHost.pumpUntil(() -> false, 300);
		// Drains every recorded start; none of them may name the preview screen.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertFalse(started.toString(), MessagePreviewActivity.class.getName().equals(started.getComponent().getClassName()));
		// Three: the two from setUp plus this one, still unread because nothing showed it.
		assertEquals(3, MyApp.mDbHelper.getTableInbox().getUnreadMessageCount());
	}
}
