/*
 * Checks two behaviours of the main screen: idle dimming and refusing a second instance. Both
 * tests start the screen through AppHost and stop AppHost afterwards. The dimming test does not
 * wait a real minute. It moves the app clock held in MyApp.mTimeCorrection and then runs the main
 * looper so the screen's own check sees the elapsed time. tearDown puts that offset back to zero.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

/** The main screen dims after a minute without a touch and brightens again on the next one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIdleTest {
	/**
	 * Held so tearDown can destroy whichever main activity the test started.
	 */
	private MainActivity main;

	@After
	public void tearDown() {
		// The offset is static, so leaving it set would start the next test's clock a minute
		// ahead.
		MyApp.mTimeCorrection = 0;
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void screenDimsAfterAMinuteWithoutTouchAndBrightensOnTouch() throws Exception {
		// Saved level 10 shows up as window brightness 0.5 once the screen starts.
		MyAppUtils.saveBrightness(10);
		main = AppHost.startMain();
		assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0.001);

		MyApp.mTimeCorrection += 61000; // the app's clock: a minute passes without a touch
		// Runs main-thread work ten seconds of looper time ahead, so delayed checks can read the
		// shifted clock and dim to 0.05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0.05f, main.getWindow().getAttributes().screenBrightness, 0.001);

		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN is enough to restore the saved brightness; no ACTION_UP is sent.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void secondInstanceBroughtToFrontFinishesAndIsDestroyed() throws Exception {
		main = AppHost.startMain();
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT while a main activity already exists must make the new
		// one finish during onCreate, so create() alone is enough before the check.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
				new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
		assertTrue(second.get().isFinishing());
		// Destroyed here because tearDown only destroys the first instance.
		second.destroy();
	}
}
