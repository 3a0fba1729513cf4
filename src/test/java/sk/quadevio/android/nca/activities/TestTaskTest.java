/*
 * Checks that in test mode a job offer runs through TestTask and no offer screen opens. With
 * test.on set after the main screen starts, an offer from AppHost's server is handled on its own.
 * The test waits until an evt;6 record reaches the server. It then checks the order of what was
 * sent: accept, boarded position, paid, then that event. Afterwards no jobs remain, and every
 * activity started for a result is the main screen.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.PICKUP;
import static sk.quadevio.android.nca.TestSupport.offer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

/** Test mode: a job offer runs through TestTask instead of the offer screen. */
@RunWith(RobolectricTestRunner.class)
public class TestTaskTest {

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void offerInTestModeIsAcceptedBoardedPaidAndFreedWithoutScreen() throws Exception {
		MainActivity main = AppHost.startMain();
		MyAppUtils.getPreferences().edit().putBoolean("test.on", true).putString("test.sleep", "50").commit();
		AppHost.server.send(offer(1201, 30, PICKUP));
		// An "evt;6;" record followed by a number marks the end of the run; the test waits up to
		// 10 s.
		assertTrue(AppHost.pumpUntil(() -> AppHost.server.getReceived().stream()
				.anyMatch(r -> r.matches("evt;6;\\d+")), 10000));
		List<String> sent = AppHost.server.getReceived();
		int accept = indexOf(sent, "msgn;3;1201;701;1;1;0;0;");
		int boarded = indexOf(sent, "msgloc;1201;;0.000000;0.000000;");
		int paid = indexOf(sent, "msgn;3;1201;701;1;1;0;1;");
		// indexOf gives -1 for a missing record, so 0 <= accept together with the strict chain
		// also fails if any of the four is absent.
		assertTrue(sent.toString(), 0 <= accept && accept < boarded && boarded < paid && paid < indexOf(sent, "evt;6;"));
		// The paid record also carries a time, two zero coordinates and a trailing number.
		assertTrue(sent.get(paid).matches("msgn;3;1201;701;1;1;0;1;[^;]*;[-0-9]+ [:0-9]+;0.0;0.0;;;;\\d+"));
		// Adding new and current jobs shows that neither kind is left.
		assertEquals(0, MyApp.mDbHelper.getTableJobs().getNewJobsCount() + MyApp.mDbHelper.getTableJobs().getJobCount());
		// Drains every start-for-result on the main screen; each one must name the main screen
		// itself.
		for (IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; )
			assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
	}

	/**
	 * Returns the index of the first record starting with the prefix, so the earliest match wins
	 * when there are several; returns -1 if none matches.
	 */
	private static int indexOf(List<String> records, String prefix) {
		for (int i = 0; i < records.size(); i++)
			if (records.get(i).startsWith(prefix))
				return i;
		return -1;
	}
}
