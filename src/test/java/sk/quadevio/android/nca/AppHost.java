package sk.quadevio.android.nca;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.MsgStands;
import sk.quadevio.android.nca.service.LocalService;
import stubs.DispatchStandIn;

/**
 * The host's part under Robolectric: what Android does for the app (external storage mounted, the TTS engine
 * ready, LocalService created for the app's startService and bindService calls), and the stand-in dispatch server on 127.0.0.1,
 * which the app reaches through its own settings connection.ip and connection.port.
 */
public final class AppHost {
	public static DispatchStandIn server;
	public static LocalService service;
	private static ServiceController<LocalService> serviceController;

	private AppHost() {
	}

	/** Starts the stand-in on a free port, points the app's settings at it and readies the service. */
	public static DispatchStandIn start() throws Exception {
		// a new LocalBroadcastManager for each test's application, as a new process would have: receivers
		// of activities an earlier test left behind must not hear this test's broadcasts
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the TTS engine reports that it is ready, as Android's does by itself: the app copies its assets
		// and loads its sounds
		shadowOf(MyApp.mTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// and the app's static state as a new process starts it
		LocalService.setDeviceAccepted(false);
		MsgStands.refreshed = false;
		server = new DispatchStandIn(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("connection.ip", "127.0.0.1")
				.putString("connection.port", String.valueOf(server.getPort()))
				.commit();
		serviceController = Robolectric.buildService(LocalService.class).create();
		service = serviceController.get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocalService.class),
				service.onBind(new Intent()));
		return server;
	}

	/**
	 * Starts MainActivity behind the licence check, as after a login: the stand-in and the service run,
	 * the service logs driver 12 (Jano) and car 5 (BA123) in and connects, and MainActivity starts with
	 * login=true.
	 */
	public static MainActivity startMain() throws Exception {
		start();
		service.onLogin(12, 5, "Jano", "BA123");
		// connected and accepted, the broadcasts delivered, before MainActivity runs: a server time that
		// arrives while it runs re-checks the licence, and without a key that logs out
		boolean[] accepted = new boolean[1];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				accepted[0] = true;
			}
		}, new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted"));
		service.connectServer();
		pumpUntil(() -> accepted[0], 20000);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("login", true)).setup().get();
		pumpUntil(() -> server.getReceived().stream().anyMatch(r -> r.startsWith("login;")), 20000);
		return activity;
	}

	/** Stops the service and the stand-in. */
	public static void stop() {
		if (serviceController != null && LocalService.isServiceRunning)
			serviceController.destroy();
		serviceController = null;
		if (server != null)
			server.close();
		server = null;
	}

	/**
	 * Runs the main looper, its clock keeping pace with the real one, until the condition holds or the
	 * time is up.
	 */
	public static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
