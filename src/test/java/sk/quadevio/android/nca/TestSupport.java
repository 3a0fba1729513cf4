package sk.quadevio.android.nca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;


/** Records of the stand-in and small looks at the screen, shared by the tests of the main screen's jobs. */
public final class TestSupport {
	public static final String PICKUP = "SK#Bratislava#Hlavna#12#Hlavna 12";
	public static final String TIME = "[-0-9]+ [:0-9]+";

	private TestSupport() {
	}

	/** The job msg of protocol.md 5 C: dispatcher 3, car 5, message server id srv, job srv - 500. */
	public static String offer(long srv, int timeoutSeconds, String pickup) {
		return "msg;3;0;5;" + srv + ";Prosim vyzdvihnut;2025-01-15 08:00:00;1;" + (srv - 500) + ";" + pickup
				+ ";SK#Bratislava#Letisko#1;48.148600,17.107700;48.170000,17.212000;0;" + timeoutSeconds + ";0;j" + srv;
	}

	/** True when, after a short wait, the stand-in has received nothing starting with prefix. */
	public static boolean nothing(String prefix) {
		AppHost.pumpUntil(() -> false, 500);
		return AppHost.server.getReceived().stream().noneMatch(r -> r.startsWith(prefix));
	}

	/** Advances the main looper's clock, for countdowns. */
	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
