package sk.quadevio.android.nca.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.PreferenceUtils;
import sk.quadevio.android.nca.activities.LoginActivity;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import stubs.DispatchStandIn;

/**
 * The connection to the dispatch server, through LocalService, the buffers and the Msg* classes talking
 * to the stand-in over a real socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

	private static final String DATE = "2025-01-15 08:00:00";

	/** A second stand-in: the backup server, or the server a config message points the app at. */
	private DispatchStandIn other;

	@After
	public void tearDown() {
		AppHost.stop();
		if (other != null)
			other.close();
	}

	private static long count(DispatchStandIn server, String prefix) {
		return server.getReceived().stream().filter(r -> r.startsWith(prefix)).count();
	}

	private static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Connected and accepted, with driver 1234 (an id of four digits) and car 5 logged in. */
	private static DispatchStandIn connectLoggedIn() throws Exception {
		DispatchStandIn server = AppHost.start();
		AppHost.service.onLogin(1234, 5, "Jano", "BA123");
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));
		return server;
	}

	@Test
	public void refusedDeviceGetsNoListsUntilTheServerAsksForTheStartMessageAgain() throws Exception {
		DispatchStandIn server = AppHost.start();
		server.setAutoOk(false);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(AppHost.pumpUntil(() -> count(server, "navcom;") == 1, 20000));

		server.send("LI;" + DATE);
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getServerTime() != -1, 20000));
		assertEquals(MyDateUtils.getDateFormatServer().parse(DATE).getTime(), MyAppUtils.getServerTime());
		assertFalse(LocalService.isDeviceAccepted());

		server.setAutoOk(true);
		server.send("LR;" + DATE);
		assertTrue(AppHost.pumpUntil(() -> count(server, "getlst;") == 1, 20000));
		assertEquals(2, count(server, "navcom;"));
		assertTrue(LocalService.isDeviceAccepted());
	}

	@Test
	public void keepsAliveAndReconnectsWhenTheServerDropsTheConnection() throws Exception {
		DispatchStandIn server = connectLoggedIn();
		String start = "navcom;" + MyAppUtils.getLoggedInDevice() + ";1234;0;5;0;" + MyApp.VersionName;
		assertEquals(start, server.waitFor("navcom;", 0));
		Field socket = LocalService.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		assertEquals(70 * 1000, ((Socket) socket.get(null)).getSoTimeout());

		advance(15);
		assertTrue(AppHost.pumpUntil(() -> count(server, "ka;") == 1, 20000));

		server.dropClient();
		assertTrue(AppHost.pumpUntil(() -> count(server, "navcom;") == 2 && LocalService.isDeviceAccepted(), 20000));
		assertEquals(start, server.waitFor("navcom;", 0));
	}

	@Test
	public void switchesToTheBackupServerAfterThreeFailedConnects() throws Exception {
		DispatchStandIn server = AppHost.start();
		other = new DispatchStandIn(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("connection.ip1", "127.0.0.1")
				.putString("connection.port1", String.valueOf(other.getPort()))
				.commit();
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));

		server.close();
		// the ping checker tries every 15 s; each step below moves the looper clock on by 5 s
		assertTrue(AppHost.pumpUntil(() -> {
			advance(5);
			return LocalService.isDeviceAccepted() && count(other, "navcom;") == 1;
		}, 20000));
		assertEquals(1, MyAppUtils.getServerID());
	}

	@Test
	public void serverConfigMessagePointsTheAppAtAnotherServer() throws Exception {
		DispatchStandIn server = AppHost.start();
		other = new DispatchStandIn(0);
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));

		server.send("msg;3;0;0;2004;<config><ip>127.0.0.1</ip><port>" + other.getPort() + "</port></config>;" + DATE + ";0;p1");
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getServerPort() == other.getPort(), 20000));
		assertNotNull(server.waitFor("not;p1;", 5000));

		server.dropClient();
		assertTrue(AppHost.pumpUntil(() -> LocalService.isDeviceAccepted() && count(other, "navcom;") == 1, 20000));
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_inbox"));
	}

	@Test
	public void serverForcesLogoutWithoutLogoutMessage() throws Exception {
		MainActivity activity = AppHost.startMain();
		DispatchStandIn server = AppHost.server;

		server.send("msg;3;0;5;2002;<config><off>true</off></config>;" + DATE + ";0;f1");
		assertTrue(AppHost.pumpUntil(() -> shadowOf(AppHost.service).isStoppedBySelf(), 20000));
		assertFalse(LocalService.isLoggedIn());
		assertTrue(activity.isFinishing());
		assertNotNull(server.waitFor("not;f1;", 5000));
		assertEquals(0, count(server, "logout"));
	}

	@Test
	public void logoutFromMainScreenIsAcknowledgedStopsTheServiceAndSavesBackup() throws Exception {
		MainActivity activity = AppHost.startMain();
		DispatchStandIn server = AppHost.server;

		activity.onBackPressed();
		assertEquals(MainActivity.DIALOG_QUIT_APPLICATION, (int) shadowOf(activity).getLastShownDialogId());
		// Robolectric's showDialog asks onCreateDialog(int) only; Android asks onCreateDialog(int, Bundle) as here
		Method create = MainActivity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		AlertDialog quit = (AlertDialog) create.invoke(activity, MainActivity.DIALOG_QUIT_APPLICATION, null);
		quit.show();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> shadowOf(AppHost.service).isStoppedBySelf(), 20000));
		String logout = server.waitFor("logout;", 0);
		assertNotNull(logout);
		// the service stops only after the server acknowledged the logout
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_buffer"));
		assertFalse(LocalService.isLoggedIn());
		assertTrue(new File(MyApp.PATH_APP_DIR + "data/backup.cfg").exists());
		assertEquals(String.valueOf(server.getPort()), PreferenceUtils.loadAppConfig("backup.cfg").get("connection.port"));
	}

	@Test
	public void recordThatFailsToParseIsAnsweredAndUnacknowledgedRecordIsSentAgain() throws Exception {
		DispatchStandIn server = connectLoggedIn();
		server.setAutoAck(false);

		// field 7 (the content type) is not a number
		server.send("msg;3;0;5;2003;Ahoj;" + DATE + ";x;e1");
		assertNotNull(server.waitFor("not;e1;", 5000));
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_inbox"));

		Long id = AppHost.service.sendMessage(OutgoingMessageUtils.getMessageEvent(3), true, null, null);
		String event = "evt;3;" + id;
		assertTrue(AppHost.pumpUntil(() -> count(server, event) == 1, 20000));
		advance(MyAppUtils.getTimeoutMessage() + 1);
		assertTrue(AppHost.pumpUntil(() -> count(server, event) == 2, 20000));

		server.send("not;" + id);
		assertTrue(AppHost.pumpUntil(() -> !AppHost.service.getBufferMessages().hasId(id), 20000));
		advance(MyAppUtils.getTimeoutMessage() + 1);
		AppHost.pumpUntil(() -> false, 500);
		assertEquals(2, count(server, event));
	}
}
