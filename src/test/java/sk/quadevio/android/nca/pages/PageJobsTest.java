/*
 * Works a job through the Jobs page (key 2). The server sends an offer and then msga to confirm
 * it, and acceptedJob waits until the job is stored before opening the page. activeJob and boarded
 * build on it by pressing btnActivate and then btnBoarded, each returning the refreshed first row.
 * That way each test starts from the stage it needs. Assertions check the visible buttons, toasts
 * and stored job count, and the msgn, msgloc, evt and jobfinish lines sent to the server. The last
 * test covers automatic acceptance by distance from a saved position.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.PICKUP;
import static sk.quadevio.android.nca.TestSupport.TIME;
import static sk.quadevio.android.nca.Screen.sent;
import static sk.quadevio.android.nca.TestSupport.idle;
import static sk.quadevio.android.nca.TestSupport.offer;
import static sk.quadevio.android.nca.Screen.toast;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.service.LocalService;

/**
 * The Jobs page: a job offered and confirmed by the stand-in (msg, msga), worked through the row's buttons and
 * the taximeter's broadcasts. MainActivity runs behind the licence check, without a key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageJobsTest {
	private MainActivity main;
	/**
	 * Set when the Jobs page is opened, so row() only works after acceptedJob or an explicit
	 * openPage(2).
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Job srv - 500 offered and confirmed by the stand-in, then the Jobs page opened; returns its row. */
	private View acceptedJob(String offer, long srv) {
		AppHost.server.send(offer);
		// The confirmation names the same server id with tag a<srv>, so the offered job becomes
		// the accepted one.
		AppHost.server.send("msga;" + srv + ";a" + srv);
		// The page must not open before the job is stored, or its list would be empty.
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getTableJobs().getJobCount() == 1, 10000));
		list = main.openPage(2, null).getLayout().findViewById(R.id.listView1);
		return row();
	}

	/** The active job's row, ride controls shown. */
	private View activeJob(long srv) {
		click(acceptedJob(offer(srv, 0, PICKUP), srv), R.id.btnActivate);
		assertEquals(srv, MyAppUtils.getActiveJobId());
		return row();
	}

	/** The active job's row after the customer boarded. */
	private View boarded(long srv) {
		click(activeJob(srv), R.id.btnBoarded);
		// Boarding sends msgloc with the job id, an empty place name and zero coordinates, then
		// TIME and a number.
		assertTrue(sent("msgloc;" + srv + ";;0.000000;0.000000;", 10000).matches("msgloc;\\d+;;[.0-9]+;[.0-9]+;" + TIME + ";\\d+"));
		return row();
	}

	private View row() {
		// The condition is always false, so this only runs queued work for its full limit and lets
		// the list rebuild. The first child is then fetched again because the old row view may
		// have been replaced.
		AppHost.pumpUntil(() -> false, 100);
		assertTrue(AppHost.pumpUntil(() -> list.getChildCount() > 0, 10000));
		return list.getChildAt(0);
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		// Settles after the click so the next lookup sees the updated row.
		AppHost.pumpUntil(() -> false, 100);
	}

	private static int visibility(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	@Test
	public void activatingAJobShowsItsRideControls() {
		View row = acceptedJob(offer(1301, 0, PICKUP), 1301);
		assertEquals("Bratislava Hlavna 12", ((TextView) row.findViewById(R.id.txtFrom)).getText().toString());
		// Not-found is hidden until the job is activated.
		assertEquals(View.GONE, visibility(row, R.id.btnNotFound));
		click(row, R.id.btnActivate);
		assertEquals(1301, MyAppUtils.getActiveJobId());
		row = row();
		assertEquals(View.GONE, visibility(row, R.id.btnActivate));
		for (int id : new int[] {R.id.btnNotFound, R.id.btnBoarded, R.id.btnCancel, R.id.btnNavigation})
			assertEquals(View.VISIBLE, visibility(row, id));
		// Done stays hidden until the customer has boarded.
		assertEquals(View.GONE, visibility(row, R.id.btnDone));
		// navigation needs the licence bit 4
		assertFalse(row.findViewById(R.id.btnNavigation).isEnabled());
	}

	@Test
	public void cancelRejectsTheJobAndFreesTheCar() {
		click(acceptedJob(offer(1311, 0, PICKUP), 1311), R.id.btnCancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Rejection form: the second id is the server id minus 500 (1311 gives 811), and the line
		// ends with three empty fields and a number.
		assertTrue(sent("msgn;3;1311;811;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		assertTrue(sent("evt;6;", 10000).matches("evt;6;\\d+"));
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getJobCount());
		assertEquals(0, list.getCount());
	}

	@Test
	public void customerNotFoundSendsEvent13AndCountsTheReports() {
		View row = activeJob(1321);
		click(row, R.id.btnNotFound);
		// The field after the job id is the report count, 1 here, and it matches the "1x" added to
		// the button text.
		assertTrue(sent("evt;13;", 10000).matches("evt;13;" + TIME + ";1321;1;-513"));
		assertEquals(main.getString(R.string.notfound) + " 1x", ((Button) row.findViewById(R.id.btnNotFound)).getText());
		assertEquals(main.getString(R.string.sent), toast());
		assertEquals(2, MyAppUtils.getPristaveny());
	}

	@Test
	public void boardedCustomerIsReportedAndTheRideControlsChange() {
		View row = boarded(1331);
		assertEquals(main.getString(R.string.passenger_boarded), toast());
		assertTrue(LocalService.mRide.isCustomerOnBoard());
		assertEquals(View.GONE, visibility(row, R.id.btnBoarded));
		assertEquals(View.VISIBLE, visibility(row, R.id.btnDone));
		assertEquals(View.VISIBLE, visibility(row, R.id.btnFree));
	}

	@Test
	public void destinationPickedFromThePlacesIsStoredAndSent() {
		AppHost.server.send("loclst;2;1_Letisko_48.170000_17.212000;2_Stanica_48.158000_17.106000;l1");
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorPOI().getCount() == 2, 10000));
		// Tapping the destination opens the places picker, and item 0 is Letisko with its
		// coordinates.
		click(activeJob(1341), R.id.txtTo);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(sent("msgloc;1341;Letisko;", 10000).matches("msgloc;1341;Letisko;48.170000;17.212000;" + TIME + ";\\d+"));
		// A msgloc with an empty name and zero coordinates is expected for the same job as well.
		assertNotNull(sent("msgloc;1341;;0.000000;0.000000;", 10000));
		assertEquals("Letisko", ((TextView) row().findViewById(R.id.txtTo)).getText().toString());
	}

	@Test
	public void doneWithPaymentReportsPaymentDistanceAndNoteAndFreesTheCar() {
		click(boarded(1351), R.id.btnDone);
		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) payment.findViewById(R.id.txtPayment)).setText("12.50");
		((EditText) payment.findViewById(R.id.txtDistance)).setText("7.3");
		((EditText) payment.findViewById(R.id.txtText)).setText("ok");
		payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// "12.50" is reported as 12.5 and distance as 7.3, with the note "ok" after an empty
		// field. After that the job is freed with evt;6.
		assertTrue(sent("msgn;3;1351;851;1;1;0;1;", 10000).matches("msgn;3;1351;851;1;1;0;1;" + TIME + ";" + TIME + ";12.5;7.3;;ok;;\\d+"));
		assertTrue(sent("evt;6;", 10000).matches("evt;6;\\d+"));
		assertEquals(main.getString(R.string.done), toast());
		assertEquals(-1, MyAppUtils.getActiveJobId());
		assertEquals(0, list.getCount());
	}

	@Test
	public void paymentIsRequiredWhenTheJobAsksForIt() {
		// The changed offer text makes the job demand a payment. OK then stays disabled for an
		// empty field and for 0, and is enabled for 9.
		String offer = offer(1361, 0, PICKUP).replace("Prosim vyzdvihnut", "Platba \u20ac\u20ac");
		click(acceptedJob(offer, 1361), R.id.btnActivate);
		// row() is called before each click because every step rebuilds the row.
		click(row(), R.id.btnBoarded);
		click(row(), R.id.btnDone);
		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = payment.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		((EditText) payment.findViewById(R.id.txtPayment)).setText("0");
		assertFalse(ok.isEnabled());
		((EditText) payment.findViewById(R.id.txtPayment)).setText("9");
		assertTrue(ok.isEnabled());
	}

	@Test
	public void freeSoonSendsJobFinish() {
		View row = boarded(1371);
		click(row, R.id.btnFree);
		// The job field is the server id minus 500: 1371 gives 871.
		assertTrue(sent("jobfinish;", 10000).matches("jobfinish;871;" + TIME + ";\\d+"));
		assertEquals(View.GONE, visibility(row(), R.id.btnFree));
	}

	@Test
	public void callButtonDialsTheSwitchboard() {
		MyAppUtils.getPreferences().edit().putString("others.switchboard_number", "0900123456").commit();
		click(acceptedJob(offer(1381, 0, PICKUP), 1381), R.id.btnCall);
		Intent call;
		// Other started activities are skipped until the ACTION_CALL. If none is found the loop
		// ends with null and the test fails on getData.
		do
			call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (call != null && !Intent.ACTION_CALL.equals(call.getAction()));
		assertEquals(Uri.parse("tel:0900123456"), call.getData());
	}

	@Test
	public void playButtonPlaysTheDownloadedAddress() throws Exception {
		// The local file is named after the id, like the audio URL's file name, and the asserted
		// path is this local copy.
		File audio = new File(MyApp.PATH_DOWNLOADS + "1391.mp3");
		audio.getParentFile().mkdirs();
		assertTrue(audio.createNewFile());
		View row = acceptedJob(offer(1391, 0, "SK#Bratislava#http://127.0.0.1/1391.mp3"), 1391);
		click(row, R.id.btnPlayFrom);
		idle(3);
		assertTrue(shadowOf(MyApp.mSoundPool).wasPathPlayed(audio.getPath()));
	}

	@Test
	public void taximeterReportsBoardingAndPaymentOfTheActiveJob() {
		activeJob(1401);
		// The taximeter's boarding broadcast gives the same msgloc as pressing btnBoarded.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyApp.EXTERNAL_APP_EVENT_CUSTOMER_GOTON));
		assertNotNull(sent("msgloc;1401;;0.000000;0.000000;", 10000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyApp.EXTERNAL_APP_EVENT_CUSTOMER_PAYMENT)
				.putExtra("id", 7L).putExtra("price", 25.0).putExtra("distance", 10.0));
		// The broadcast's price 25.0 and distance 10.0 fill the msgn payment fields, and the
		// NOTIFICATION reply echoes id 7.
		assertTrue(sent("msgn;3;1401;901;1;1;0;1;", 10000).matches(".*;25.0;10.0;;;;\\d+"));
		assertNotNull(sent("evt;6;", 10000));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> "sk.quadevio.android.nca.NOTIFICATION".equals(i.getAction()) && i.getLongExtra("id", 0) == 7));
	}

	@Test
	public void firstOnTheStationAcceptsOnlyAnOfferWithinTheDistance() {
		// Automatic acceptance is enabled with a 500 limit, and the position saved below is what
		// offers are measured against.
		MyAppUtils.getPreferences().edit().putBoolean("others.auto_acceptance_enable", true)
				.putString("others.auto_acceptance_distance", "500").commit();
		Location here = new Location("gps");
		here.setLatitude(48.1486);
		here.setLongitude(17.1077);
		MyAppUtils.saveLastLocation(0, here);
		list = main.openPage(2, null).getLayout().findViewById(R.id.listView1);
		View first = list.getRootView().findViewById(R.id.chkAutoAccept);
		assertEquals(View.VISIBLE, first.getVisibility());
		first.performClick();
		assertTrue(MyAppUtils.isAutoAcceptance());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnAutoAcceptance).getVisibility());

		// 8 km away: offered on the screen; 50 m away: accepted at once
		AppHost.server.send(offer(1411, 0, PICKUP).replace("48.148600,17.107700", "48.170000,17.212000"));
		// The far offer is not accepted; it only starts an activity for result.
		assertTrue(AppHost.pumpUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
		AppHost.server.send(offer(1412, 0, PICKUP).replace("48.148600,17.107700", "48.149000,17.108000"));
		// The near offer is accepted without a tap, with flags 1;1;0;0 instead of the rejection
		// form 1;0;1;0.
		assertTrue(sent("msgn;3;1412;912;1;1;0;0;", 10000).matches(".*;;;;\\d+"));
		AppHost.server.send("msga;1412;a1");
		// Once 1412 is confirmed, the pending 1411 gets the rejection form.
		assertTrue(sent("msgn;3;1411;911;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		// Accepting a job switches automatic acceptance off, and its toolbar button becomes
		// invisible.
		assertTrue(AppHost.pumpUntil(() -> !MyAppUtils.isAutoAcceptance(), 10000));
		assertEquals(main.getString(R.string.job_is_accepted), toast());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnAutoAcceptance).getVisibility());
		row();
		assertEquals(1, list.getCount());
		// No acceptance line was ever sent for the far offer 1411.
		assertTrue(AppHost.server.getReceived().stream().noneMatch(r -> r.startsWith("msgn;3;1411;911;1;1;")));
	}
}
