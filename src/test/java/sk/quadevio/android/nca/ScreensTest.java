/*
 * Smoke tests for every screen. Both tests log in through AppHost.startMain, fetch the lists with
 * DriversActivity's Refresh, and seed jobs, messages, an order and a buffer record straight into
 * the database. One test then opens each page id through openPage, and the other each activity the
 * manifest declares. Both check that the view ids named in PAGES or ACTIVITIES exist and that list
 * rows show seeded text. View names are turned into R.id fields by reflection, so a misspelt name
 * fails with "no id".
 */
package sk.quadevio.android.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sk.quadevio.android.nca.activities.DriversActivity;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.pages.MyPage;
import sk.quadevio.android.nca.service.db.DatabaseHelper;
import sk.quadevio.android.nca.service.db.TableInbox;
import sk.quadevio.android.nca.service.db.TableJobs;
import sk.quadevio.android.nca.service.db.TableOrders;

/**
 * Every page MainActivity.createPage makes and every activity of the manifest opens, behind the licence check
 * (MainActivity started directly, pages through openPage(id, null)), with the views its code looks up, and the
 * list rows show stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Views every job row style must contain. From the first "btn" on, the names are the ones
	 * whose grandparent must carry a tag.
	 */
	private static final String JOB_ROW = "txtFrom txtTo txtMessage txtDispatcher txtPage btnActivate btnCancel btnDone"
			+ " btnNavigation btnNotFound btnBoarded btnFree btnCall btnPlayFrom";

	/** The views each page's code looks up, by page id. */
	private static final Map<Integer, String> PAGES = Map.of(
			0, "txtInfo btnSendLog button2 button3 button4 button5 button6 button7 button8 button9 button10 button11 button12",
			1, "listView1 image txtTitle seekBar",
			2, "txtInfo txtAutoAcceptInfo chkAutoAccept listView1",
			7, "txtLog txtSpeed txtPosition",
			8, "btnCancel btnNavigation btnDone btnCall btnFree txtTo",
			16, "layoutButtons btnOk listView textView txtOnline radioButton",
			32, "listView txtInfo",
			64, "viewFlipper listInbox listSent btnNewMessage btnReset",
			128, "txtInfo listView1 txtDateSent txtDateJob txtPlaceFrom txtDispatcher txtPage txtTimeout",
			1024, "editMessage btnDispatchers btnSend btnTemplates");

	/** The views each activity's code looks up, and a stored row's text it shows. */
	private static final Map<String, String[]> ACTIVITIES = Map.ofEntries(
			Map.entry("LoginActivity", new String[] {"txtDriver txtCar txtLicense txtInfo btnLogin spinnerCar spinnerDriver edtPwd chkPwdVisible", null}),
			Map.entry("MainActivity", new String[] {"imgLocker imgOptions txtGps btnStatus btnAutoAcceptance btnExit btnPrev btnNext btnTest viewpager titleBar txtTitle", null}),
			Map.entry("JobConfirmationActivity", new String[] {"txtPlaceFrom txtPlaceTo txtStand layoutProgress progressBar btnAccept btnReject", "Bratislava Hlavna 7"}),
			Map.entry("JobConfirmationActivitySTT", new String[] {"txtSTT txtPlaceFrom btnAccept btnReject", "Bratislava Hlavna 7"}),
			Map.entry("MessagePreviewActivity", new String[] {"switcher txtSender txtMessage txtDateSent txtDateReceipt btnPlay btnReply btnOk editMessage btnSend btnTemplates btnDispatchers", "Pride na stanicu"}),
			Map.entry("DispatchersActivity", new String[] {"layoutButtons btnOk listView textView txtOnline radioButton", "Noc"}),
			Map.entry("DriversActivity", new String[] {"listView chkToggle txtName txtInfo", "Fero"}),
			Map.entry("CarsActivity", new String[] {"listView chkToggle txtName", "BA456"}),
			Map.entry("LogActivity", new String[] {"txtLog txtSpeed txtPosition", null}),
			Map.entry("LockActivity", new String[] {"txtInfo txtTime txtDate txtSpeed txtRideDistance btnUnlock btnLock seekBrightness", null}),
			Map.entry("LocationActivity", new String[] {"progressBar gridView", "Letisko"}),
			Map.entry("PrefActivity", new String[] {"listView1 image txtTitle seekBar", null}),
			Map.entry("PrefConnectionActivity", new String[] {"", "127.0.0.1"}),
			Map.entry("PrefOthersActivity", new String[] {"", null}),
			Map.entry("PrefUIActivity", new String[] {"", null}),
			Map.entry("PrefRideActivity", new String[] {"", null}),
			Map.entry("PrefManagerActivity", new String[] {"listView btnOpen btnSave btnDelete btnDetails btnCancel btnOk txtFleName layoutButtons layoutSaveAs", null}),
			Map.entry("BufferActivity", new String[] {"id date message car driver", "evt;5"}));

	/**
	 * Stops the service and server after each test, including after a failed assertion.
	 */
	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void everyPageOpensWithItsViewsAndItsRowsShowStoredRows() throws Exception {
		MainActivity main = AppHost.startMain();
		fetchLists();
		seed();
		// Every id here must be a key of PAGES, because PAGES.get feeds assertViews directly.
		for (int id : new int[] {0, 1, 2, 7, 8, 16, 32, 64, 128, 1024}) {
			MyPage page = main.openPage(id, null);
			// Each page prepares its options menu on a new popup anchored at imgOptions, so that
			// code runs for every page.
			PopupMenu popup = new PopupMenu(main, main.findViewById(R.id.imgOptions));
			page.onPrepareOptionsMenu(popup.getMenu());
			// A condition that is never true makes pumpUntil run the main looper for 300 ms of
			// real time, so loaders and posted work finish before the views are checked.
			AppHost.pumpUntil(() -> false, 300);
			assertViews("page " + id, page.getLayout(), PAGES.get(id));
		}
		// The first row of page 1 is the UI preferences entry.
		assertEquals(main.getText(R.string.preferences_ui), text(row(main.openPage(1, null), R.id.listView1), R.id.txtTitle));
		View dispatcher = row(main.openPage(16, null), R.id.listView);
		assertEquals("Dispecing", text(dispatcher, R.id.textView));
		// The seeded dispatcher's row shows the offline text.
		assertEquals(main.getText(R.string.offline), text(dispatcher, R.id.txtOnline));
		View stand = row(main.openPage(32, null), R.id.listView);
		assertEquals("Hlavna 5 2", text(stand, R.id.txtName) + " " + text(stand, R.id.txtToday) + " " + text(stand, R.id.txtCars));
		View order = row(main.openPage(128, null), R.id.listView1);
		// The order's place is stored as '#'-separated fields; the row shows "Bratislava Mostova
		// 2" for "SK#Bratislava#Mostova#2#Mostova 2".
		assertEquals("Bratislava Mostova 2", text(order, R.id.txtPlaceFrom));
		assertEquals("Dispecing", text(order, R.id.txtDispatcher));

		// the Messages menu button opens the inbox (actual_page 2), its menu the sent list (3)
		Bundle inbox = new Bundle();
		// With actual_page 2 the messages page opens on the inbox.
		inbox.putInt("actual_page", 2);
		assertEquals("Pride na stanicu", text(row(main.openPage(64, inbox), R.id.listInbox), R.id.txtMessage));
		// Opened again without a bundle; the "sent" menu item then switches the same page to the
		// sent list.
		MyPage messages = main.openPage(64, null);
		PopupMenu popup = new PopupMenu(main, main.findViewById(R.id.imgOptions));
		messages.onPrepareOptionsMenu(popup.getMenu());
		main.onMenuItemClick(popup.getMenu().findItem(R.id.sent));
		assertEquals("Rozumiem", text(row(messages, R.id.listSent), R.id.txtMessage));

		// each row style of the jobs menu shows the job; the row handlers find the row two levels above a button
		for (int style : new int[] {R.id.style_2, R.id.style_3, R.id.style_4, R.id.style_1}) {
			MyPage jobs = main.openPage(2, null);
			popup = new PopupMenu(main, main.findViewById(R.id.imgOptions));
			jobs.onPrepareOptionsMenu(popup.getMenu());
			main.onMenuItemClick(popup.getMenu().findItem(style));
			// The row is read after the style's menu click, so it is laid out in the chosen style.
			View job = row(jobs, R.id.listView1);
			assertViews("job row", job, JOB_ROW);
			assertEquals("Bratislava Obchodna 5", text(job, R.id.txtFrom));
			// Takes "txtTo" plus everything from the first "btn" in JOB_ROW, giving txtTo,
			// btnActivate and so on up to btnPlayFrom. txtFrom, txtMessage, txtDispatcher and
			// txtPage are left out.
			for (String name : ("txtTo " + JOB_ROW.substring(JOB_ROW.indexOf("btn"))).split(" "))
				assertTrue(name, ((View) job.findViewById(id(name)).getParent().getParent()).getTag() != null);
		}
	}

	@Test
	public void everyActivityOfTheManifestOpensWithItsViewsAndStoredRows() throws Exception {
		MainActivity main = AppHost.startMain();
		fetchLists();
		seed();
		ActivityInfo[] activities = main.getPackageManager().getPackageInfo(main.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// Equal counts mean a manifest activity with no ACTIVITIES entry fails here, instead of as
		// a null lookup below.
		assertEquals(ACTIVITIES.size(), activities.length);
		for (ActivityInfo info : activities) {
			String name = info.name.substring(info.name.lastIndexOf('.') + 1);
			String[] expected = ACTIVITIES.get(name);
			Activity activity = main;
			ActivityController<? extends Activity> controller = null;
			// The running MainActivity is checked as it is. Every other activity is built fresh
			// with the "checkable" extra.
			if (activity.getClass() != Class.forName(info.name)) {
				Intent intent = new Intent(main, Class.forName(info.name)).putExtra("checkable", true);
				controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
				activity = controller.get();
			}
			AppHost.pumpUntil(() -> false, 300);
			View root = activity.getWindow().getDecorView();
			assertViews(name, root, expected[0]);
			if (expected[1] != null)
				assertTrue(name + " shows " + expected[1], texts(root).contains(expected[1]));
			// Only activities built here are paused and stopped; main keeps running for the ones
			// after.
			if (controller != null)
				controller.pause().stop();
		}
	}

	/** The lists (drivers, cars, dispatchers, places) as DriversActivity's Refresh asks the server for them. */
	private static void fetchLists() {
		// Clicking Refresh on this activity asks the server for the drivers, cars, dispatchers and
		// places.
		DriversActivity drivers = Robolectric.buildActivity(DriversActivity.class).setup().get();
		shadowOf(drivers).clickMenuItem(R.id.refresh);
		// Waits until two places, two dispatchers and two listed drivers have arrived.
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorPOI().getCount() == 2
				&& MyApp.mDbHelper.getTableDispatcher().getCursorDispatchers().getCount() == 2
				&& ((ListView) drivers.findViewById(R.id.listView)).getCount() == 2, 20000));
	}

	/** Car 5 / driver 12's accepted and new job, unread and sent message and order, and a record left in the buffer. */
	private static void seed() {
		// Rows are written directly for car 5 and driver 12, the ones startMain logs in, so their
		// lists show them.
		DatabaseHelper db = MyApp.mDbHelper;
		long now = System.currentTimeMillis();
		ContentValues job = new ContentValues();
		job.put(TableJobs.COLUMN_DISPATCHER_ID, 3);
		job.put(TableJobs.COLUMN_DRIVER_ID, 12);
		job.put(TableJobs.COLUMN_CAR_ID, 5);
		job.put(TableJobs.COLUMN_MESSAGE_SERVER_ID, 700);
		job.put(TableJobs.COLUMN_DATE_SENT, now);
		job.put(TableJobs.COLUMN_DATE_RECEIPT, now);
		job.put(TableJobs.COLUMN_DATE_ACCEPT, now);
		job.put(TableJobs.COLUMN_PLACE_FROM, "SK#Bratislava#Obchodna#5#Obchodna 5");
		job.put(TableJobs.COLUMN_PLACE_TO, "SK#Bratislava#Letisko#1#Letisko");
		db.insert(TableJobs.NAME, null, job);
		// Reuses the first job's values with a new server id, no accept date, another start place
		// and a 60 timeout. This makes a second, unaccepted job.
		job.put(TableJobs.COLUMN_MESSAGE_SERVER_ID, 701);
		job.putNull(TableJobs.COLUMN_DATE_ACCEPT);
		job.put(TableJobs.COLUMN_PLACE_FROM, "SK#Bratislava#Hlavna#7#Hlavna 7");
		job.put(TableJobs.COLUMN_TIMEOUT, 60);
		db.insert(TableJobs.NAME, null, job);
		ContentValues message = new ContentValues();
		message.put(TableInbox.COLUMN_DISPATCHER_ID, 3);
		message.put(TableInbox.COLUMN_DRIVER_ID, 12);
		message.put(TableInbox.COLUMN_CAR_ID, 5);
		message.put(TableInbox.COLUMN_MESSAGE_SERVER_ID, 800);
		message.put(TableInbox.COLUMN_DATE_SENT, now);
		message.put(TableInbox.COLUMN_DATE_RECEIPT, now);
		message.put(TableInbox.COLUMN_MESSAGE, "Pride na stanicu");
		db.insert(TableInbox.NAME, null, message);
		// The sent message goes through the table's own save method rather than a raw insert.
		db.getTableSent().saveMessage(3, null, "Rozumiem");
		ContentValues order = new ContentValues();
		order.put(TableOrders.COLUMN_DISPATCHER_ID, 3);
		order.put(TableOrders.COLUMN_DRIVER_ID, 12);
		order.put(TableOrders.COLUMN_CAR_ID, 5);
		order.put(TableOrders.COLUMN_MESSAGE_SERVER_ID, 900);
		order.put(TableOrders.COLUMN_DATE_SENT, now);
		// The order's job date is one hour (3,600,000 ms) after now.
		order.put(TableOrders.COLUMN_DATE_JOB, now + 3600000);
		order.put(TableOrders.COLUMN_PLACE_FROM, "SK#Bratislava#Mostova#2#Mostova 2");
		db.insert(TableOrders.NAME, null, order);
		ContentValues buffered = new ContentValues();
		// another driver's record: the buffer sends only the logged-in one's
		buffered.put("driver_id", 13);
		buffered.put("car_id", 6);
		buffered.put("date", now);
		buffered.put("message", "evt;5");
		buffered.put("prefix", "evt");
		buffered.put("note", "");
		// "message" is passed as the null-column argument of SQLiteDatabase.insert.
		db.insert(DatabaseHelper.TABLE_BUFFER, "message", buffered);
	}

	private static int id(String name) {
		try {
			// Reads the static R.id field of that name; an unknown name becomes an AssertionError.
			return R.id.class.getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError("no id " + name);
		}
	}

	/**
	 * Empty names are skipped, so "" in ACTIVITIES checks no views at all, since "".split(" ")
	 * gives one empty string.
	 */
	private static void assertViews(String screen, View root, String names) {
		for (String name : names.split(" "))
			if (!name.isEmpty())
				assertNotNull(screen + " lacks " + name, root.findViewById(id(name)));
	}

	/** The first row of a page's list, once laid out. */
	private static View row(MyPage page, int listId) {
		AdapterView<?> list = page.getLayout().findViewById(listId);
		// Waits up to 10 s for the list to lay out a child, with the page title as the failure
		// message.
		assertTrue(page.getTitle(), AppHost.pumpUntil(() -> list.getChildCount() > 0, 10000));
		return list.getChildAt(0);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the texts depth first, each followed by a newline. The caller uses contains, so an
	 * expected text may also sit inside a longer one.
	 */
	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
