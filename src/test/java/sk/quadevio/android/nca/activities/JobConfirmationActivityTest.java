/*
 * Covers the plain job offer screen. Each test starts MainActivity and sends offers through
 * AppHost's test server, then uses show, which waits until MainActivity stores the jobs and asks
 * for the offer screen for a result and builds that screen from the requested intent. Tests then
 * drive countdowns with idle, buttons and dialogs, and server replies such as msga, msgr and jobc.
 * They check the msgn records sent back, the toasts, the new-jobs count and the screen's result.
 * show, countsDownOnceASecondAfterATimeout and the static request field are reused by
 * JobConfirmationActivitySTTTest.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.PICKUP;
import static sk.quadevio.android.nca.Screen.sent;
import static sk.quadevio.android.nca.TestSupport.idle;
import static sk.quadevio.android.nca.TestSupport.nothing;
import static sk.quadevio.android.nca.TestSupport.offer;
import static sk.quadevio.android.nca.TestSupport.text;
import static sk.quadevio.android.nca.Screen.toast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;

/**
 * The job offer screen, from the stand-in's job msg through MainActivity's NewJob receiver to the records the
 * stand-in receives (protocol.md section 5 C). MainActivity runs behind the licence check, without a key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class JobConfirmationActivityTest {
	/**
	 * Last for-result request from MainActivity, kept static so a test can hand the result back
	 * with receiveResult; each call to show overwrites it.
	 */
	static IntentForResult request;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Sends the offers and starts the screen that MainActivity asks for, as Android would. */
	static <A extends Activity> A show(MainActivity main, Class<A> screen, String... offers) {
		for (String offer : offers)
			AppHost.server.send(offer);
		// Waits for every offer to be stored as a new job and for the start request, so the screen
		// is built only after all offers exist.
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getTableJobs().getNewJobsCount() == offers.length
				&& shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		// MainActivity asks for the offer screen with request code 1.
		assertEquals(1, request.requestCode);
		// Robolectric only records the start request, so the screen is built here from the same
		// intent.
		A activity = Robolectric.buildActivity(screen, request.intent).setup().get();
		// An enabled, visible accept button marks the screen as ready for clicks.
		assertTrue(AppHost.pumpUntil(() -> activity.findViewById(R.id.btnAccept).isEnabled()
				&& activity.findViewById(R.id.btnAccept).getVisibility() == View.VISIBLE, 10000));
		return activity;
	}

	@Test
	public void acceptSendsAcceptanceTwiceAndServerConfirmationRejectsTheOthersAndOpensJobsPage() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1001, 30, PICKUP),
				offer(1002, 30, "SK#Bratislava#Mytna#5"));
		assertEquals("Bratislava Hlavna 12", text(screen, R.id.txtPlaceFrom));
		assertEquals("Bratislava Letisko 1", text(screen, R.id.txtPlaceTo));
		// For offer(1001, 30, ...), one second later the accept label ends with the remaining 29
		// seconds.
		idle(1);
		assertTrue(text(screen, R.id.btnAccept).endsWith("(29)"));

		screen.findViewById(R.id.btnAccept).performClick();
		// Acceptance for job 501 (1001 - 500) goes out twice: one copy ends in three semicolons,
		// the other is buffered and ends in four semicolons and a number. Their order is not
		// fixed, so the assertion allows both orders.
		String direct = sent("msgn;3;1001;501;1;1;0;0;", 10000);
		String buffered = sent("msgn;3;1001;501;1;1;0;0;", 10000);
		assertTrue(direct + " / " + buffered, (direct.endsWith(";;;") && buffered.matches(".*;;;;\\d+"))
				|| (buffered.endsWith(";;;") && direct.matches(".*;;;;\\d+")));
		// Server confirmation of message 1001 finishes the screen, after which the other offer,
		// 1002, is rejected and no new jobs remain.
		AppHost.server.send("msga;1001;a1");
		assertTrue(AppHost.pumpUntil(screen::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(screen.getText(R.string.job_is_accepted).toString(), toast());
		assertTrue(sent("msgn;3;1002;502;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getNewJobsCount());

		// Handing RESULT_OK back to MainActivity must switch its pager to the position of page 2.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(main.getPagerAdapter().getPositionOfPage(2),
				((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void rejectAfterConfirmationSendsRejectionAndClosesTheScreen() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1011, 0, PICKUP));
		screen.findViewById(R.id.btnReject).performClick();
		// Pressing reject hides the accept button while the confirmation dialog is open.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnAccept).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(sent("msgn;3;1011;511;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		assertEquals(screen.getText(R.string.job_is_rejected).toString(), toast());
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getNewJobsCount());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void timeoutOfTheOnlyOfferDropsItWithoutMessage() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1021, 2, PICKUP));
		// With timeout 2 the job is still stored at two seconds. By five seconds it is gone, and
		// with no other offer waiting nothing is sent for it.
		idle(2);
		assertEquals(1, MyApp.mDbHelper.getTableJobs().getNewJobsCount());
		idle(3);
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getNewJobsCount());
		assertTrue(screen.isFinishing());
		assertTrue(nothing("msgn;3;1021;"));
	}

	@Test
	public void timeoutWithSeveralOffersRejectsTheFirstAndShowsTheNext() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1031, 2, PICKUP),
				offer(1032, 2, "SK#Bratislava#Mytna#5"));
		assertEquals("Bratislava Hlavna 12", text(screen, R.id.txtPlaceFrom));
		// With a second offer waiting, the first offer's timeout sends a buffered rejection for
		// job 531 and shows the second. Later, the second times out silently, like a single offer.
		idle(2);
		assertTrue(sent("msgn;3;1031;531;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		assertEquals("Bratislava Mytna 5", text(screen, R.id.txtPlaceFrom));
		idle(5);
		assertTrue(screen.isFinishing());
		assertTrue(nothing("msgn;3;1032;"));
	}

	@Test
	public void nextOfferAfterATimeoutCountsDownOnceASecond() {
		countsDownOnceASecondAfterATimeout(main, JobConfirmationActivity.class, 1061);
	}

	/** Offers firstJob (2 s) and firstJob + 1 (6 s); once the first times out, the second counts down once a second. */
	static void countsDownOnceASecondAfterATimeout(MainActivity main, Class<? extends Activity> type, long firstJob) {
		// Three seconds covers the first offer's 2 s timeout, so the second offer is shown.
		Activity screen = show(main, type, offer(firstJob, 2, PICKUP), offer(firstJob + 1, 6, "SK#Bratislava#Mytna#5"));
		idle(3);
		assertEquals("Bratislava Mytna 5", text(screen, R.id.txtPlaceFrom));
		// The remaining seconds are the digits left in the accept label after removing every
		// non-digit. If the label reads (4), two more seconds must leave (2); a faster countdown
		// would fail.
		int left = Integer.parseInt(text(screen, R.id.btnAccept).replaceAll("\\D", ""));
		idle(2);
		assertEquals(left - 2, Integer.parseInt(text(screen, R.id.btnAccept).replaceAll("\\D", "")));
	}

	@Test
	public void acceptAfterTheTimeIsUpKeepsTheOfferWhenAnotherArrives() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1071, 2, PICKUP));
		// Accepting after the time is up still sends the accept form for job 571.
		idle(2);
		screen.findViewById(R.id.btnAccept).performClick();
		assertNotNull(sent("msgn;3;1071;571;1;1;0;0;", 10000));
		// The new offer is acknowledged with not;j1072, using its last field. No rejection is sent
		// for 1071, and both jobs stay stored.
		AppHost.server.send(offer(1072, 30, "SK#Bratislava#Mytna#5"));
		assertNotNull(sent("not;j1072;", 10000));
		assertTrue(nothing("msgn;3;1071;571;1;0;1;0;"));
		assertEquals(2, MyApp.mDbHelper.getTableJobs().getNewJobsCount());
	}

	@Test
	public void offerTakenByAnotherCarNamesThatCar() {
		// vehlst lists car ids with plates, so a msgr naming car 6 is shown as BA456 in place of
		// ?1 in the reserved text.
		AppHost.server.send("vehlst;2;5_BA123;6_BA456;v1");
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1041, 30, PICKUP));
		AppHost.server.send("msgr;1041;6;r1");
		assertTrue(AppHost.pumpUntil(screen::isFinishing, 10000));
		assertEquals(screen.getText(R.string.job_is_reserved).toString().replace("?1", "BA456"), toast());
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getNewJobsCount());
	}

	@Test
	public void offerCancelledByDispatcherClosesTheScreenAndFreesTheCar() {
		JobConfirmationActivity screen = show(main, JobConfirmationActivity.class, offer(1051, 30, PICKUP));
		// jobc for 1051 finishes the screen with the cancel toast and sends an evt;6 record
		// followed by a number.
		AppHost.server.send("jobc;1051;c1");
		assertTrue(AppHost.pumpUntil(screen::isFinishing, 10000));
		assertEquals(screen.getText(R.string.job_is_canceled).toString(), toast());
		assertTrue(sent("evt;6;", 10000).matches("evt;6;\\d+"));
	}
}
