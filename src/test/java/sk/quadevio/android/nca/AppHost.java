package sk.quadevio.android.nca;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import sk.quadevio.android.nca.service.LocalService;
import stubs.DispatchStandIn;

/**
 * The host's part under Robolectric: what Android does for the app (external storage mounted, LocalService
 * created for the app's startService and bindService calls), and the stand-in dispatch server on 127.0.0.1,
 * which the app reaches through its own settings connection.ip and connection.port.
 */
public final class AppHost {
	public static DispatchStandIn server;
	public static LocalService service;
	private static ServiceController<LocalService> serviceController;

	private AppHost() {
	}

	/** Starts the stand-in on a free port, points the app's settings at it and readies the service. */
	public static DispatchStandIn start() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

	/** Stops the service and the stand-in. */
	public static void stop() {
		if (serviceController != null && LocalService.isServiceRunning)
			serviceController.destroy();
		serviceController = null;
		if (server != null)
			server.close();
		server = null;
	}

	/** Runs the main looper until the condition holds or the time is up. */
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
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
