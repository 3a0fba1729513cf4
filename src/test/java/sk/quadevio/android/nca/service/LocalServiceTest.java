/*
 * Runs LocalService against a DispatchStandIn server over a real local socket. The tests cover the
 * start handshake, keep-alive, reconnecting, switching servers, forced and normal logout,
 * acknowledging and resending buffered records, the HTTP copy of msgn records, and a few database
 * helpers. Each test starts the app through AppHost, and tearDown stops it and closes the extra
 * server in other when a test made one. Timers are reached by moving the main looper clock with
 * advance. Socket replies arrive on the server's own threads, so the tests wait for them with
 * AppHost.pumpUntil under a 20 s limit.
 */
package sk.quadevio.android.nca.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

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
import sk.quadevio.android.nca.messages.MsgLocationsList;
import sk.quadevio.android.nca.messages.MsgStands;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import stubs.DispatchStandIn;

/**
 * The connection to the dispatch server, through LocalService, the buffers and the Msg* classes talking
 * to the stand-in over a real socket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

	/**
	 * Server-format timestamp used in LI, LR and msg records; the first test expects the app to
	 * store exactly its parsed time as the server time.
	 */
	private static final String DATE = "2025-01-15 08:00:00";

	/** A second stand-in: the backup server, or the server a config message points the app at. */
	private DispatchStandIn other;

	@After
	public void tearDown() {
		AppHost.stop();
		// other stays null in tests that use only AppHost's server.
		if (other != null)
			other.close();
	}

	private static void advance(int seconds) {
		// idleFor moves the looper clock on and runs every task that comes due, so keep-alive,
		// ping and resend timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Connected and accepted, with driver 1234 (an id of four digits) and car 5 logged in. */
	private static DispatchStandIn connectLoggedIn() throws Exception {
		DispatchStandIn server = AppHost.start();
		// onLogin runs before connectServer so the navcom start record already carries driver 1234
		// and car 5.
		AppHost.service.onLogin(1234, 5, "Jano", "BA123");
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));
		return server;
	}

	@Test
	public void refusedDeviceGetsNoListsUntilTheServerAsksForTheStartMessageAgain() throws Exception {
		DispatchStandIn server = AppHost.start();
		// With autoOk off, navcom gets no answer, so the test can reply with LI and LR itself.
		server.setAutoOk(false);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(AppHost.pumpUntil(() -> server.count("navcom;") == 1, 20000));

		// LI sets the server time but leaves the device unaccepted, so no getlst follows it.
		server.send("LI;" + DATE);
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getServerTime() != -1, 20000));
		assertEquals(MyDateUtils.getDateFormatServer().parse(DATE).getTime(), MyAppUtils.getServerTime());
		assertFalse(LocalService.isDeviceAccepted());

		// autoOk goes back on before LR: LR makes the app send navcom a second time, the server
		// answers OK, and only then does the app ask for the lists.
		server.setAutoOk(true);
		server.send("LR;" + DATE);
		assertTrue(AppHost.pumpUntil(() -> server.count("getlst;") == 1, 20000));
		assertEquals(2, server.count("navcom;"));
		assertTrue(LocalService.isDeviceAccepted());
	}

	@Test
	public void keepsAliveAndReconnectsWhenTheServerDropsTheConnection() throws Exception {
		DispatchStandIn server = connectLoggedIn();
		// Expected start record: device, driver 1234, 0, car 5, 0 and the app version.
		String start = "navcom;" + MyAppUtils.getLoggedInDevice() + ";1234;0;5;0;" + MyApp.VersionName;
		assertEquals(start, server.waitFor("navcom;", 5000));
		// mSocket is a private static field, so it is read by reflection; its 70 s read timeout is
		// longer than the 15 s keep-alive period.
		Field socket = LocalService.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		assertEquals(70 * 1000, ((Socket) socket.get(null)).getSoTimeout());

		// 15 s of looper time brings exactly one ka, which the server echoes.
		advance(15);
		assertTrue(AppHost.pumpUntil(() -> server.count("ka;") == 1, 20000));

		server.dropClient();
		assertTrue(AppHost.pumpUntil(() -> server.count("navcom;") == 2 && LocalService.isDeviceAccepted(), 20000));
		// With a 0 ms wait, waitFor returns the second navcom because the first was consumed
		// above; the app must send the same start record again after reconnecting.
		assertEquals(start, server.waitFor("navcom;", 0));
	}

	@Test
	public void switchesToTheBackupServerAfterThreeFailedConnects() throws Exception {
		DispatchStandIn server = AppHost.start();
		// Port 0 lets the system pick a free port for the backup server.
		other = new DispatchStandIn(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("connection.ip1", "127.0.0.1")
				.putString("connection.port1", String.valueOf(other.getPort()))
				.commit();
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));

		// Once the main server is closed every connect fails, and after three failures the app
		// moves to server ID 1, the backup.
		server.close();
		// the ping checker tries every 15 s; each step below moves the looper clock on by 5 s
		assertTrue(AppHost.pumpUntil(() -> {
			// advance is called inside the condition so that each poll moves the clock; without it
			// the ping checker would never run.
			advance(5);
			return LocalService.isDeviceAccepted() && other.count("navcom;") == 1;
		}, 20000));
		assertEquals(1, MyAppUtils.getServerID());
	}

	@Test
	public void serverConfigMessagePointsTheAppAtAnotherServer() throws Exception {
		DispatchStandIn server = AppHost.start();
		other = new DispatchStandIn(0);
		AppHost.service.connectServer();
		assertTrue(AppHost.pumpUntil(LocalService::isDeviceAccepted, 20000));

		// A msg record whose body holds a new ip and port; its last field p1 is answered with
		// not;p1.
		server.send("msg;3;0;0;2004;<config><ip>127.0.0.1</ip><port>" + other.getPort() + "</port></config>;" + DATE + ";0;p1");
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getServerPort() == other.getPort(), 20000));
		assertNotNull(server.waitFor("not;p1;", 5000));

		// The new address is only used on the next connect, which the drop forces; the config
		// record itself is not stored in messages_inbox.
		server.dropClient();
		assertTrue(AppHost.pumpUntil(() -> LocalService.isDeviceAccepted() && other.count("navcom;") == 1, 20000));
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_inbox"));
	}

	@Test
	public void serverForcesLogoutWithoutLogoutMessage() throws Exception {
		MainActivity activity = AppHost.startMain();
		DispatchStandIn server = AppHost.server;

		// A config with off=true stops the service and finishes the activity, and no logout record
		// is sent.
		server.send("msg;3;0;5;2002;<config><off>true</off></config>;" + DATE + ";0;f1");
		assertTrue(AppHost.pumpUntil(() -> shadowOf(AppHost.service).isStoppedBySelf(), 20000));
		assertFalse(LocalService.isLoggedIn());
		assertTrue(activity.isFinishing());
		assertNotNull(server.waitFor("not;f1;", 5000));
		assertEquals(0, server.count("logout"));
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
		// The dialog is built by hand with a null Bundle, then shown and confirmed with the
		// positive button.
		AlertDialog quit = (AlertDialog) create.invoke(activity, MainActivity.DIALOG_QUIT_APPLICATION, null);
		quit.show();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> shadowOf(AppHost.service).isStoppedBySelf(), 20000));
		String logout = server.waitFor("logout;", 5000);
		assertNotNull(logout);
		// the service stops only after the server acknowledged the logout
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_buffer"));
		assertFalse(LocalService.isLoggedIn());
		// After logout, backup.cfg holds the port of the server the app was using.
		assertTrue(new File(MyApp.PATH_APP_DIR + "data/backup.cfg").exists());
		assertEquals(String.valueOf(server.getPort()), PreferenceUtils.loadAppConfig("backup.cfg").get("connection.port"));
	}

	@Test
	public void recordThatFailsToParseIsAnsweredAndUnacknowledgedRecordIsSentAgain() throws Exception {
		DispatchStandIn server = connectLoggedIn();
		// With autoAck off no not;<rowId> comes back, so buffered records stay unacknowledged.
		server.setAutoAck(false);

		// field 7 (the content type) is not a number
		server.send("msg;3;0;5;2003;Ahoj;" + DATE + ";x;e1");
		// A record that fails to parse is still acknowledged with not;e1, yet nothing is stored in
		// messages_inbox.
		assertNotNull(server.waitFor("not;e1;", 5000));
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_inbox"));

		// sendMessage returns the buffer row id, which the evt record carries as its last field.
		Long id = AppHost.service.sendMessage(OutgoingMessageUtils.getMessageEvent(3), true, null, null);
		String event = "evt;3;" + id;
		assertTrue(AppHost.pumpUntil(() -> server.count(event) == 1, 20000));
		// Passing getTimeoutMessage seconds resends the unacknowledged record, so it is counted
		// twice.
		advance(MyAppUtils.getTimeoutMessage() + 1);
		assertTrue(AppHost.pumpUntil(() -> server.count(event) == 2, 20000));

		// A manual not;<id> removes the row from the buffer, so the next timeout must not send a
		// third copy.
		server.send("not;" + id);
		assertTrue(AppHost.pumpUntil(() -> !AppHost.service.getBufferMessages().hasId(id), 20000));
		advance(MyAppUtils.getTimeoutMessage() + 1);
		// The condition never holds, so pumping runs for the full 500 ms before the count is
		// checked.
		AppHost.pumpUntil(() -> false, 500);
		assertEquals(2, server.count(event));
	}

	@Test
	public void msgnCopyOverHttpIsOneUrlEncodedFormField() throws Exception {
		DispatchStandIn server = connectLoggedIn();
		// The proxy properties route the app's plain HTTP POST to the server's HTTP listener.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		try {
			String msgn = OutgoingMessageUtils.getMessageMsgn(3, 1001, 501, true, true, false, true,
					MyAppUtils.now(), MyAppUtils.now(), 12.5, 3.2, "10% & tip = 2+1");
			Long id = AppHost.service.sendMessage(msgn, true, null, null);
			String[] body = new String[1];
			// body is a one-element array so the lambda can store the result; captured locals must
			// be effectively final.
			assertTrue(AppHost.pumpUntil(() -> (body[0] = server.waitForHttp("", 0)) != null, 20000));
			// orElse yields an empty value when no msgn field exists, so the assertion fails
			// instead of substring throwing.
			String field = Arrays.stream(body[0].split("&")).filter(f -> f.startsWith("msgn=")).findFirst().orElse("msgn=");
			// Expected field: device, car 5, the msgn record, its row id and a closing $.
			assertEquals(MyAppUtils.getLoggedInDevice() + ";5;" + msgn + ";" + id + "$",
					URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8));
		} finally {
			// Cleared in finally so that later tests are not sent through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void stoppingTheServiceDoesNotHoldTheMainThread() throws Exception {
		AppHost.start();
		long start = System.currentTimeMillis();
		AppHost.stop();
		assertTrue(System.currentTimeMillis() - start < 4000);
		// the TTS is shut down five seconds later
		advance(5);
		assertNull(MyApp.mTTS);
	}

	@Test
	public void listRecordsMissingPartsAreRejected() {
		// Each list record lacks fields that its parser needs, so parse returns false.
		assertFalse(new MsgLocationsList().parse("loclst;0;1_Letisko;l1$"));
		assertFalse(new MsgStands().parse("stands;Hlavna_40_5_2;0;s1$"));
	}

	@Test
	public void oldRecordsOfEveryBufferPrefixAreDeleted() {
		ContentValues row = new ContentValues();
		row.put("driver_id", 12);
		row.put("car_id", 5);
		// The row is an hour old, well past the 60 s limit passed below, and its prefix pos is in
		// the list, so it must be deleted.
		row.put("date", MyAppUtils.now() - 3600 * 1000);
		row.put("message", "pos;12;0;5");
		row.put("prefix", "pos");
		MyApp.mDbHelper.insert("messages_buffer", "message", row);
		MyApp.mDbHelper.deleteOldMessages(60 * 1000, new String[] { "pos", "drvend" });
		assertEquals(0, DatabaseUtils.queryNumEntries(MyApp.mDbHelper.getReadableDatabase(), "messages_buffer"));
	}

	@Test
	public void backupCopiesTheDatabaseFile() throws Exception {
		AppHost.start();
		MyApp.mDbHelper.backup();
		File db = RuntimeEnvironment.getApplication().getDatabasePath("nca");
		// backup must write nca.bak to external storage with the same length as the nca database
		// file.
		assertEquals(db.length(), new File(Environment.getExternalStorageDirectory(), "nca.bak").length());
	}
}
