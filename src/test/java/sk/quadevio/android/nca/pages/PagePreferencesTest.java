/*
 * Tests the settings list and the log it opens. Entering passwords raises the static permission
 * level, which adds rows and menu items. A brightness slider sets the window brightness and saves
 * it. The log row opens a page inside the main activity, or LogActivity when settings were opened
 * from the login menu. The helpers drive options menus and dialogs by hand, find rows by their
 * title, and wait until new log lines appear on top.
 */
package sk.quadevio.android.nca.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;
import sk.quadevio.android.nca.activities.LogActivity;
import sk.quadevio.android.nca.activities.LoginActivity;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.activities.PrefActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class PagePreferencesTest {

	@Before
	public void setUp() {
		// The permission level is static and outlives a test, so each test starts again from level
		// 0.
		MyApp.mPermissionLevel = 0;
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void loginMenuOpensSettingsWhosePasswordsSetTheLevelAndBrightnessIsKept() throws Exception {
		// Only the host and service are started here, without the main activity, because settings
		// are reached from the login screen.
		AppHost.start();
		MyAppUtils.savePassword1("1111");
		MyAppUtils.savePassword2("2222");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.preferences);
		// Robolectric only records the started intent, so PrefActivity is built from it by hand.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		ListView list = prefs.findViewById(R.id.listView1);

		// level 0: user interface, others, FTP download, brightness; the menu offers only the password
		assertEquals(4, list.getCount());
		assertEquals(1, menuSize(prefs));
		// Menu item 0 takes a password: password 1 gives 7 rows. Password 2 gives 11 rows and adds
		// menu item 1, which sets a new password 1.
		enterInDialog(prefs, 0, "1111");
		assertEquals(7, list.getCount());
		enterInDialog(prefs, 0, "2222");
		assertEquals(11, list.getCount());
		assertEquals(2, menuSize(prefs));

		// password 1 may not equal password 2; a new one is kept and a wrong one drops to level 0
		enterInDialog(prefs, 1, "2222");
		assertEquals("1111", MyAppUtils.getPassword1());
		// Surrounding spaces are trimmed before the password is stored.
		enterInDialog(prefs, 1, " 3333 ");
		assertEquals("3333", MyAppUtils.getPassword1());
		// After the change, "1111" is no longer valid, so it drops back to 4 rows and shows the
		// wrong_password toast.
		enterInDialog(prefs, 0, "1111");
		assertEquals(4, list.getCount());
		assertEquals(prefs.getText(R.string.wrong_password), toastText());
		enterInDialog(prefs, 0, "3333");
		assertEquals(7, list.getCount());

		// the slider sets the window brightness in twentieths, is kept at touch end and restored
		SeekBar seek = (SeekBar) ((LinearLayout) list.getAdapter().getView(list.getCount() - 1, null, list))
				.findViewById(R.id.seekBar);
		// Progress 10 maps to 0.5 (10 twentieths), while progress 0 yields 0.05 rather than a dark
		// screen of 0.
		seek.setProgress(0);
		assertEquals(0.05f, prefs.getWindow().getAttributes().screenBrightness, 0.001f);
		seek.setProgress(10);
		// Saving happens when the touch ends, which is why the listener is called by hand before a
		// new PrefActivity is built to check the restored value.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		PrefActivity again = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		assertEquals(0.5f, again.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void logRowOpensTheLogWhichShowsNewLinesAsWritten() throws Exception {
		MainActivity main = AppHost.startMain();
		// Level 2 is set after startup so the preferences page shows all 11 rows.
		MyApp.mPermissionLevel = 2;
		MyPage page = main.openPage(MyPage.PAGE_PREFERENCES, null);
		ListView list = page.getLayout().findViewById(R.id.listView1);
		assertEquals(11, list.getCount());
		clickRow(list, R.string.app_log);
		MyPage log = main.getPagerAdapter().getPageByKey(MyPage.PAGE_LOG);
		assertShowsNewLine(log.getLayout().findViewById(R.id.txtLog), "Riadok v stranke");

		// outside the main activity (settings from the login menu) the log opens in its own activity
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		clickRow((ListView) prefs.findViewById(R.id.listView1), R.string.app_log);
		// From the standalone PrefActivity the row starts LogActivity, which is then built by hand
		// from the recorded intent.
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
		LogActivity logActivity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
		assertShowsNewLine(logActivity.findViewById(R.id.txtLog), "Riadok v aktivite");
	}

	private static void assertShowsNewLine(TextView txtLog, String line) {
		// the file is read first; lines written afterwards go on top, each once, even when written together
		assertTrue(AppHost.pumpUntil(() -> txtLog.getEditableText() != null, 20000));
		MyApp.mLog.writeln(line + " 1", 0);
		MyApp.mLog.writeln(line + " 2", 0);
		assertTrue(AppHost.pumpUntil(() -> txtLog.getText().toString().contains(line + " 1"), 5000));
		String text = txtLog.getText().toString();
		// The later line sits above the earlier one, and the last assertion checks that it appears
		// exactly once.
		assertTrue(text.indexOf(line + " 2") < text.indexOf(line + " 1"));
		assertEquals(text.indexOf(line + " 2"), text.lastIndexOf(line + " 2"));
	}

	/**
	 * Builds each row fresh and compares its title with the string resource. It clicks the first
	 * match with its position as the id and then pumps 100 ms. It fails if no row has that title.
	 */
	public static void clickRow(ListView list, int title) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView txtTitle = row.findViewById(R.id.txtTitle);
			if (txtTitle != null && txtTitle.getText().toString().contentEquals(list.getContext().getText(title))) {
				list.performItemClick(row, i, i);
				AppHost.pumpUntil(() -> false, 100);
				return;
			}
		}
		throw new AssertionError("no row " + list.getContext().getText(title));
	}

	/**
	 * A fresh empty menu is passed to onPrepareOptionsMenu, so only the items the activity adds
	 * there are counted.
	 */
	private static int menuSize(Activity activity) {
		RoboMenu menu = new RoboMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu.size();
	}

	/** Chooses the menu item, types the text into the dialog it opens and confirms. */
	private static void enterInDialog(Activity activity, int menuItem, String text) {
		// The menu item is chosen by id, so the 0 and 1 passed in are item ids, not positions.
		shadowOf(activity).clickMenuItem(menuItem);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first EditText is found by a depth-first search of the dialog's views.
		findEdit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.pumpUntil(() -> false, 50);
	}

	/**
	 * Depth-first search that returns the view itself, the first EditText among its descendants,
	 * or null.
	 */
	private static EditText findEdit(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
			if (edit != null)
				return edit;
		}
		return null;
	}

	private static String toastText() {
		// The toast uses a custom layout, so its text is read from txtMessage instead of the
		// toast's own text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}
}
