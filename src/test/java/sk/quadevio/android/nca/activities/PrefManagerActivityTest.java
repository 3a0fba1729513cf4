/*
 * Checks the saved-settings manager. It covers saving chosen preferences to a .cfg file under the
 * app's data folder, listing the files, loading one back into SharedPreferences, showing its
 * details and deleting it. It also checks that the backup written at logout loads back but cannot
 * be deleted. Confirmation dialogs are answered through Robolectric's dialog shadows, with
 * ShadowManagedDialogs installed. confirm() runs the looper afterwards so the dialog's work is
 * done before the asserts.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.pages.PagePreferencesTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PrefManagerActivityTest {

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void saveAsListOpenDetailsAndDelete() {
		// Storage is reported as mounted before any screen that touches the files opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyApp.mPermissionLevel = 1;
		// Three values: two are expected in the saved file, and the password must stay out of it.
		MyAppUtils.getPreferences().edit().putString("ride.start", "30").putBoolean("connection.gprs_off", true)
				.putString("ftp.password", "tajne").commit();
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		PagePreferencesTest.clickRow((ListView) prefs.findViewById(R.id.listView1), R.string.saved_preferences);
		// Under Robolectric the row click only records an intent; the manager is then built from
		// that same intent.
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		PrefManagerActivity manager = Robolectric.buildActivity(PrefManagerActivity.class, intent).setup().get();
		ListView list = manager.findViewById(R.id.listView);
		// No files are saved yet, so the list starts empty.
		assertEquals(0, list.getCount());

		// save as: only whitelisted keys go into data/<name>.cfg
		manager.findViewById(R.id.btnSave).performClick();
		((EditText) manager.findViewById(R.id.txtFleName)).setText("auto");
		// OK writes the file and refreshes the list, which now shows the name with its .cfg
		// extension.
		manager.findViewById(R.id.btnOk).performClick();
		assertEquals(1, list.getCount());
		assertEquals("auto.cfg", list.getItemAtPosition(0));
		String saved = read(new File(MyApp.PATH_APP_DIR + "data/auto.cfg"));
		// Saved lines take the form "key = value".
		assertTrue(saved.contains("ride.start = 30") && saved.contains("connection.gprs_off = true"));
		assertFalse(saved.contains("tajne"));

		// open puts the saved values back, booleans as booleans
		MyAppUtils.getPreferences().edit().putString("ride.start", "50").putBoolean("connection.gprs_off", false).commit();
		// Selects row 0, the only file, so Open, Details and Delete all act on it.
		list.performItemClick(null, 0, 0);
		manager.findViewById(R.id.btnOpen).performClick();
		confirm();
		// The number string comes back as the int 30, and the boolean as a boolean.
		assertEquals(30, MyAppUtils.getRideStartSpeed());
		assertTrue(MyAppUtils.isGprsOffAfterFinish());

		manager.findViewById(R.id.btnDetails).performClick();
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Details shows the file's values with units, such as km/h after ride.start.
		assertTrue(details, details.contains("ride.start = 30 km/h"));

		manager.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals(0, list.getCount());
		// Delete removes both the row and the file on disk.
		assertFalse(new File(MyApp.PATH_APP_DIR + "data/auto.cfg").exists());
	}

	@Test
	public void backupWrittenAtLogoutIsListedLoadsBackAndIsNotDeleted() throws Exception {
		// The main screen is started so that back, then yes, performs a real logout.
		MainActivity main = AppHost.startMain();
		MyAppUtils.getPreferences().edit().putString("ride.stop", "7").commit();
		// back on the menu page asks to quit; yes logs out
		main.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The backup is written during logout; the test polls for up to five seconds for the file.
		assertTrue(AppHost.pumpUntil(() -> new File(MyApp.PATH_APP_DIR + "data/backup.cfg").exists(), 5000));

		// Changed after the backup, so loading it must bring back 7.
		MyAppUtils.getPreferences().edit().putString("ride.stop", "12").commit();
		PrefManagerActivity manager = Robolectric.buildActivity(PrefManagerActivity.class).setup().get();
		ListView list = manager.findViewById(R.id.listView);
		// backup.cfg is the only file listed, so it sits at row 0.
		assertEquals("backup.cfg", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		manager.findViewById(R.id.btnOpen).performClick();
		confirm();
		assertEquals(7, MyAppUtils.getRideTimeout());

		// For the backup, Delete must open no new confirmation: the newest dialog stays the same
		// one and the file remains.
		Dialog shown = ShadowDialog.getLatestDialog();
		manager.findViewById(R.id.btnDelete).performClick();
		assertEquals(shown, ShadowDialog.getLatestDialog());
		assertTrue(new File(MyApp.PATH_APP_DIR + "data/backup.cfg").exists());
	}

	/**
	 * Presses the positive button of the newest dialog, then runs the looper for 50 ms so work
	 * posted by the button is done before the caller asserts.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pumpUntil(() -> false, 50);
	}

	/**
	 * Reads the whole file as UTF-8; any failure becomes an AssertionError, so callers need not
	 * declare checked exceptions.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
