package sk.quadevio.android.nca.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.UploadFileAsyncTask;
import sk.quadevio.android.nca.activities.LoginActivity;
import sk.quadevio.android.nca.activities.PrefActivity;
import sk.quadevio.android.nca.pages.PagePreferencesTest;

/**
 * Config download and log upload against Apache FtpServer on 127.0.0.1 port 21 (the app dials the default
 * port), reached through the app's FTP settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	/**
	 * A fresh root for each test, so remote configs and uploaded logs from one test are not seen
	 * by the next.
	 */
	@Rule
	public TemporaryFolder ftpRoot = new TemporaryFolder();
	private FtpServer ftp;
	private File deviceFolder;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted for the app's file work under
		// MyApp.PATH_APP_DIR.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyApp.mPermissionLevel = 0;
		ftp = startFtp(ftpRoot.getRoot());
		// The host name, user and password match the user created in startFtp. The folder starts
		// with a slash, so it is taken from the user's home root.
		MyAppUtils.getPreferences().edit().putString("ftp.hostname", "127.0.0.1").putString("ftp.username", "taxi")
				.putString("ftp.password", "heslo").putString("ftp.folder", "/nca").commit();
		// The app looks for its config in the configured folder plus its IMEI, so every put lands
		// where the download reads.
		deviceFolder = new File(ftpRoot.getRoot(), "nca/" + MyAppUtils.getIMEI());
		deviceFolder.mkdirs();
	}

	@After
	public void tearDown() {
		AppHost.stop();
		ftp.stop();
	}

	@Test
	public void settingsRowLoadsTheDevicesConfigFromFtp() throws Exception {
		// Lines are CRLF separated. The first line starts with "*" and holds no key, while the
		// next two set ride start to 35 and GPRS-off to true.
		put("taxi.cfg", "* from the dispatch\r\nride.start = 35\r\nconnection.gprs_off = true\r\n");
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
		PagePreferencesTest.clickRow((ListView) prefs.findViewById(R.id.listView1), R.string.getpreffromftpp);
		// The row click only starts the download, so the test polls until the parsed value 35
		// shows up.
		assertTrue(AppHost.pumpUntil(() -> MyAppUtils.getRideStartSpeed() == 35, 20000));
		assertTrue(MyAppUtils.isGprsOffAfterFinish());
		// The downloaded file is kept locally under data/, and the remote copy is still present
		// afterwards.
		assertTrue(new File(MyApp.PATH_APP_DIR + "data/taxi.cfg").exists());
		assertTrue(new File(deviceFolder, "taxi.cfg").exists());
		assertTrue(AppHost.pumpUntil(() -> "Konfigurácia aktualizovaná".equals(toastText()), 5000));
	}

	@Test
	public void firstStartWithoutServerAddressTakesItFromFtp() throws Exception {
		AppHost.start();
		// The host is started first because server.cfg has to name the port its server listens on.
		put("server.cfg", "connection.ip = 127.0.0.1\r\nconnection.port = " + AppHost.server.getPort() + "\r\n");
		// Removing both keys makes this a first start without a server address, which
		// LoginActivity fills in from server.cfg.
		MyAppUtils.getPreferences().edit().remove("connection.ip").remove("connection.port").commit();
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(AppHost.pumpUntil(() -> "127.0.0.1".equals(MyAppUtils.getServerIp()), 20000));
		assertEquals(AppHost.server.getPort(), MyAppUtils.getServerPort());
	}

	@Test
	public void onlyWhitelistedKeyValueLinesAreApplied() throws Exception {
		// Traced: "ride.start = 40" is applied. "ride.stop: 9" uses a colon, so the ride timeout
		// stays 10. The interval line has two '=' signs, so it stays 10. "app.password2" is well
		// formed but not accepted, so it stays empty.
		put("taxi.cfg", "ride.start = 40\r\nride.stop: 9\r\ngps.city.interval = 1 = 2\r\napp.password2 = 0000\r\n");
		download();
		assertEquals(40, MyAppUtils.getRideStartSpeed());
		assertEquals(10, MyAppUtils.getRideTimeout());
		assertEquals(10, MyAppUtils.getGpsCityInterval());
		assertEquals("", MyAppUtils.getPassword2());
	}

	@Test
	public void noneOrTwoConfigsOnTheServerApplyNothing() throws Exception {
		// A file without the .cfg ending counts as no config, giving the "does not exist" toast.
		put("readme.txt", "ride.start = 45\r\n");
		download();
		assertEquals("Konfigurácia neexistuje", toastText());

		// With two .cfg files, both are copied locally but neither is applied, so the ride start
		// speed stays at 20.
		put("a.cfg", "ride.start = 45\r\n");
		put("b.cfg", "ride.start = 55\r\n");
		download();
		assertTrue(new File(MyApp.PATH_APP_DIR + "data/a.cfg").exists() && new File(MyApp.PATH_APP_DIR + "data/b.cfg").exists());
		assertEquals(20, MyAppUtils.getRideStartSpeed());
	}

	@Test
	public void logsAreUploadedAfterACrashAndEachSentFileDeleted() throws Exception {
		// the service finds the main activity still marked running: the app was not ended by the user
		MyAppUtils.saveMainActivityRunning(true);
		// Upload is switched on, and together with the running flag above it triggers the log
		// upload when the host starts.
		MyAppUtils.getPreferences().edit().putBoolean("ftp.upload", true).commit();
		File logs = new File(MyApp.PATH_APP_DIR + "log/");
		// One log holds text and one is empty. The asserts show both are deleted, but only the
		// non-empty one reaches the server.
		File sent = new File(logs, "log-7-01_01_2026-10_00_00.log");
		File empty = new File(logs, "id-7_01-01-2026_10-00-00.log");
		Files.write(sent.toPath(), "spojenie\n".getBytes("UTF-8"));
		Files.write(empty.toPath(), new byte[0]);
		// Starting the host starts the service that finds the flag and uploads the logs.
		AppHost.start();
		File uploaded = new File(ftpRoot.getRoot(), "nca/" + sent.getName());
		assertTrue(AppHost.pumpUntil(() -> !sent.exists() && !empty.exists(), 20000));
		assertEquals("spojenie\n", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
		assertFalse(new File(ftpRoot.getRoot(), "nca/" + empty.getName()).exists());
		// The log file currently open by MyApp.mLog is kept on the device.
		assertTrue(new File(logs, MyApp.mLog.getFileName()).exists());
	}

	@Test
	public void aRelativeFolderIsTakenFromTheRootForConfigAndLogs() throws Exception {
		// "nca" without a slash resolves from the user's home root to the same nca/ folder, so put
		// and the upload target are unchanged.
		MyAppUtils.getPreferences().edit().putString("ftp.folder", "nca").commit();
		put("taxi.cfg", "ride.start = 30\r\n");
		download();
		assertEquals(30, MyAppUtils.getRideStartSpeed());
		File log = new File(MyApp.PATH_APP_DIR + "log/log-7-01_01_2026-10_00_00.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "spojenie\n".getBytes("UTF-8"));
		// The upload is run directly here rather than through the service after a crash.
		new UploadFileAsyncTask().execute();
		assertTrue(AppHost.pumpUntil(() -> !log.exists(), 20000));
		assertTrue(new File(ftpRoot.getRoot(), "nca/" + log.getName()).exists());
	}

	private void put(String name, String text) throws Exception {
		// put writes into the device folder as UTF-8 bytes, overwriting a file of the same name.
		Files.write(new File(deviceFolder, name).toPath(), text.getBytes("UTF-8"));
	}

	/** What the settings row starts, run to its end. */
	private static void download() {
		DownloadCfgAsyncTask task = new DownloadCfgAsyncTask();
		task.execute();
		// The wait lasts until the task reaches FINISHED, so callers can assert on preferences and
		// toasts right after download returns.
		assertTrue(AppHost.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
	}

	private static String toastText() {
		// Returns null when no toast was shown. The text is read from the custom toast view's
		// txtMessage.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
	}

	private static FtpServer startFtp(File root) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("taxi");
		user.setPassword("heslo");
		user.setHomeDirectory(root.getAbsolutePath());
		// Without WritePermission the server refuses stored files, so the log uploads would fail.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
