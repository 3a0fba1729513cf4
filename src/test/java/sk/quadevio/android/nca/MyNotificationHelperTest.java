/*
 * Follows the status notification, read under id 0, through the service's connection states:
 * connecting, connected after the server's OK, disconnected when the server drops the client,
 * reconnected, and local service stopped. Each step checks the notification's text and small icon.
 * Taps are checked by the content intent's target: none while logged out, MainActivity after
 * login.
 */
package sk.quadevio.android.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevio.android.nca.activities.MainActivity;

/** The one ongoing status notification through the connection states, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class MyNotificationHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private Notification status() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	private boolean showing(int textId, String suffix) {
		Notification n = status();
		return n != null && (app.getText(textId) + suffix).equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void statusFollowsConnectionAndTapOpensMainOnlyWhenLoggedIn() throws Exception {
		AppHost.start();
		// With automatic OK off, the test sends the OK itself below, so the connecting state can
		// be seen first.
		AppHost.server.setAutoOk(false);
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(() -> showing(R.string.connecting, ": 127.0.0.1:" + AppHost.server.getPort()), 10000));
		assertEquals(R.drawable.ic_warning_128, status().getSmallIcon().getResId());
		assertTrue((status().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertNull(shadowOf(status().contentIntent).getSavedIntent().getComponent()); // logged out: the tap opens nothing

		AppHost.server.waitFor("navcom;", 10000);
		// The OK carries the current local time as yyyy-MM-dd HH:mm:ss.
		AppHost.server.send("OK;" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		assertTrue(AppHost.pumpUntil(() -> showing(R.string.server_connected, ""), 10000));
		assertEquals(R.drawable.ic_connected_128, status().getSmallIcon().getResId());

		// Logging in before the drop makes the later tap open MainActivity, unlike the logged-out
		// check above.
		AppHost.service.onLogin(12, 5, "Jano", "BA123");
		AppHost.server.setAutoOk(true);
		// Automatic OK is back on, so the reconnect that follows completes without a manual reply.
		AppHost.server.dropClient();
		assertTrue(AppHost.pumpUntil(() -> showing(R.string.server_disconnected, ""), 10000));
		assertEquals(R.drawable.ic_warning_128, status().getSmallIcon().getResId());
		status().contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppHost.pumpUntil(() -> showing(R.string.server_connected, ""), 10000)); // reconnected

		// Destroying the service here leads to the shutdown text and icon checked below.
		AppHost.stop();
		TestSupport.idle(5); // the service shows it after its five seconds' wait
		assertTrue(showing(R.string.local_service_stopped, ""));
		assertEquals(R.drawable.ic_shutdown_128, status().getSmallIcon().getResId());
	}
}
