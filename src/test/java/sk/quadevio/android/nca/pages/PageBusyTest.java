/*
 * Opens the busy page (key 8) in a MainActivity from AppHost, and checks the lines the app sends
 * to the host's server and the resulting car state. open waits for the "evt;5;<number>" line that
 * opening sends. closed checks that the page has left the pager and that the busy and on-board
 * flags are cleared. Each test ends the ride a different way: the payment dialog, a confirmed
 * cancel, the free button or a taximeter payment broadcast. One test instead picks a destination
 * from places loaded with loclst.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.TIME;
import static sk.quadevio.android.nca.Screen.sent;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

/** The busy page (a street hail), opened in MainActivity behind the licence check, without a key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PageBusyTest {
	private MainActivity main;
	/**
	 * Layout of the opened busy page. open sets it, and the tests look up their buttons in it.
	 */
	private View busy;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private void open() {
		busy = main.openPage(8, null).getLayout();
		// Opening must report evt;5 followed only by a number, with no time fields.
		assertTrue(sent("evt;5;", 10000).matches("evt;5;\\d+"));
	}

	/** The page is closed and the car free again. */
	private void closed() {
		// -1 means the pager adapter no longer holds a page with key 8.
		assertEquals(-1, main.getPagerAdapter().getPositionOfPage(8));
		assertFalse(MyAppUtils.isCarBusy());
		assertFalse(LocalService.mRide.isCustomerOnBoard());
	}

	@Test
	public void openingMarksTheCarBusy() {
		open();
		assertTrue(MyAppUtils.isCarBusy());
		assertTrue(LocalService.mRide.isCustomerOnBoard());
		// Index 0 of the compound drawables is the status button's left icon, which must be the
		// busy one.
		assertEquals(R.drawable.ic_status_busy_48,
				shadowOf(((Button) main.findViewById(R.id.btnStatus)).getCompoundDrawables()[0]).getCreatedFromResId());
		// navigation needs the licence bit 4
		assertFalse(busy.findViewById(R.id.btnNavigation).isEnabled());
	}

	@Test
	public void doneWithPriceReportsTheRideAndClosesThePage() {
		open();
		busy.findViewById(R.id.btnDone).performClick();
		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) payment.findViewById(R.id.txtPayment)).setText("12.5");
		// The payment is typed as 12.5 and sent with the positive button.
		payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two evt;6 lines are expected: the first carries two TIME fields and the price 12.5, and
		// the second only the trailing number.
		assertTrue(sent("evt;6;", 10000).matches("evt;6;" + TIME + ";" + TIME + ";12.5;\\d+"));
		assertTrue(sent("evt;6;", 10000).matches("evt;6;\\d+"));
		closed();
	}

	@Test
	public void cancelAfterConfirmationFreesTheCar() {
		open();
		busy.findViewById(R.id.btnCancel).performClick();
		// The cancel first asks for confirmation, and nothing is freed until the positive button
		// is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(sent("evt;6;", 10000).matches("evt;6;\\d+"));
		closed();
	}

	@Test
	public void freeSendsJobFinishOnce() {
		open();
		busy.findViewById(R.id.btnFree).performClick();
		// The job field is 0 because a street hail has no dispatched job. The button is then
		// hidden, so jobfinish cannot be sent twice.
		assertTrue(sent("jobfinish;", 10000).matches("jobfinish;0;" + TIME + ";\\d+"));
		assertEquals(View.GONE, busy.findViewById(R.id.btnFree).getVisibility());
	}

	@Test
	public void destinationPickedFromThePlacesIsSent() {
		// Each place is id_name_lat_lon, and the POI table must hold both before the page opens or
		// the picker list would be short.
		AppHost.server.send("loclst;2;1_Letisko_48.170000_17.212000;2_Stanica_48.158000_17.106000;l1");
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorPOI().getCount() == 2, 10000));
		open();
		busy.findViewById(R.id.txtTo).performClick();
		// Item 1 is Stanica, so msgloc carries its name and coordinates with job id 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(sent("msgloc;", 10000).matches("msgloc;0;Stanica;48.158000;17.106000;" + TIME + ";\\d+"));
		assertEquals("Stanica", ((TextView) busy.findViewById(R.id.txtTo)).getText().toString());
	}

	@Test
	public void taximeterPaymentFinishesTheRide() {
		open();
		// The taximeter payment broadcast carries id 9 and price 25.0. It must end the ride with
		// evt;6 and be answered by a NOTIFICATION broadcast with the same id.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyApp.EXTERNAL_APP_EVENT_CUSTOMER_PAYMENT)
				.putExtra("id", 9L).putExtra("price", 25.0).putExtra("distance", 10.0));
		assertTrue(sent("evt;6;", 10000).matches("evt;6;" + TIME + ";" + TIME + ";25.0;\\d+"));
		closed();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> "sk.quadevio.android.nca.NOTIFICATION".equals(i.getAction()) && i.getLongExtra("id", 0) == 9));
	}
}
