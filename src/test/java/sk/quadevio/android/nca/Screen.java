package sk.quadevio.android.nca;

import android.app.Dialog;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.nca.activities.MainActivity;

/** What the screen shows and what the stand-in received, read the way a tester reads them. */
public final class Screen {
	private Screen() {
	}

	/** The first record from the app starting with prefix, running the main looper while waiting; null if none came. */
	public static String sent(String prefix, long timeoutMs) {
		String[] record = new String[1];
		AppHost.pumpUntil(() -> (record[0] = AppHost.server.waitFor(prefix, 0)) != null, timeoutMs);
		return record[0];
	}

	/** Id of the page the pager shows. */
	public static int pageShown(MainActivity main) {
		return main.getPagerAdapter().getPage(((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem()).getId();
	}

	/** Text of the newest MyToast, "" if none. */
	public static String toast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	/** The newest dialog if it is showing, else null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Text of a MyDialog's message. */
	public static String dialogText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}
}
