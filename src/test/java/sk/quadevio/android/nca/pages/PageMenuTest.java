/*
 * Checks the menu page of a MainActivity started without licence bits. The eight page buttons must
 * have no click listener and show their denied icon, while button9 to button12 keep their
 * listeners. The other tests press those buttons or the lock image and check dialogs, the help
 * WebView, vibration, sound and the evt lines sent. click presses a button of the latest
 * AlertDialog and then lets queued work run, which the dialog steps depend on.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.TIME;
import static sk.quadevio.android.nca.Screen.sent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.MainActivity;

/** The menu page of MainActivity, started behind the licence check: no key, so no page bit is granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageMenuTest {
	private MainActivity main;
	private View menu;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		menu = main.getPageMenu().getLayout();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void pageButtonsWithoutLicenceBitShowDeniedIconAndDoNothing() {
		// ids and denied are parallel arrays, so ids[i] must show denied[i] and the two orders
		// must stay aligned.
		int[] ids = {R.id.btnSendLog, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
				R.id.button7, R.id.button8};
		int[] denied = {R.drawable.ic_menu_preferences3, R.drawable.ic_menu_job3, R.drawable.ic_menu_navigation3,
				R.drawable.ic_menu_busy3, R.drawable.ic_menu_dispatchers3, R.drawable.ic_menu_home3,
				R.drawable.ic_menu_talking3, R.drawable.ic_menu_orders3};
		for (int i = 0; i < ids.length; i++) {
			Button b = menu.findViewById(ids[i]);
			assertFalse(b.hasOnClickListeners());
			// Index 1 of the compound drawables is the button's top icon.
			assertEquals(denied[i], shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId());
			b.performClick();
		}
		// Every click above did nothing, so the pager still holds only the menu page.
		assertEquals(1, main.getPagerAdapter().getCount());
		for (int id : new int[] {R.id.button9, R.id.button10, R.id.button11, R.id.button12})
			assertTrue(((Button) menu.findViewById(id)).hasOnClickListeners());
	}

	@Test
	public void breakStartsWithEvent3AndEndsWithEvent4() {
		menu.findViewById(R.id.button9).performClick();
		// Confirming the break sends evt;3 and shows a second dialog, which stays up until the
		// break is ended.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sent("evt;3;", 10000).matches("evt;3;\\d+"));
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(stop.isShowing());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(stop.isShowing());
		assertTrue(sent("evt;4;", 10000).matches("evt;4;\\d+"));
	}

	@Test
	public void helpShowsPageForDeviceCarAndDriver() {
		menu.findViewById(R.id.button10).performClick();
		WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView);
		// The help page's query carries the IMEI and the car and driver ids, 5 and 12.
		assertEquals("https://orders.example/?imei=" + MyAppUtils.getIMEI() + "&idvozidla=5&idvodica=12",
				shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void eventButtonsSendEvents15And16AndTheConfirmationPlaysASound() {
		File beep = new File(MyApp.PATH_APP_DIR + "sounds/beep.mp3");

		menu.findViewById(R.id.button11).performClick();
		menu.findViewById(R.id.button12).performClick();
		// Unlike most events, evt;15 and evt;16 end with TIME and have no trailing number.
		assertTrue(sent("evt;15;", 10000).matches("evt;15;" + TIME));
		assertTrue(sent("evt;16;", 10000).matches("evt;16;" + TIME));
		// No sound is played on sending; the beep only follows the server's not;15 reply.
		assertFalse(shadowOf(MyApp.mSoundPool).wasPathPlayed(beep.getPath()));
		AppHost.server.send("not;15");
		assertTrue(AppHost.pumpUntil(() -> shadowOf(MyApp.mSoundPool).wasPathPlayed(beep.getPath()), 10000));
	}

	@Test
	public void longPressOnLockSendsSos() {
		// The long click must be consumed; it vibrates for 1000 and sends evt;7 with TIME.
		assertTrue(main.findViewById(R.id.imgLocker).performLongClick());
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertTrue(sent("evt;7;", 10000).matches("evt;7;" + TIME + ";\\d+"));
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Settles for the full limit so the dialog's follow-up work runs before the caller
		// asserts.
		AppHost.pumpUntil(() -> false, 100);
	}
}
