/*
 * Turns the platform's call broadcasts into call phases for subclasses. onReceive keeps the
 * dialled number from NEW_OUTGOING_CALL and maps the PHONE_STATE_CHANGED state string to a
 * CALL_STATE constant. onCallStateChanged then compares that state with the previous one and picks
 * which abstract hook to call. The call's data sits in static fields, so it survives across
 * receiver instances, and one call is tracked at a time.
 */
package sk.quadevio.android.nca.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone state broadcasts into call phases: started, picked up, missed and ended, each
 * for incoming or outgoing calls.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    // The manifest creates a new receiver for every broadcast, so the call is kept in statics.
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set when ringing starts or when an outgoing call goes off-hook, and passed unchanged to the
     * later pickup, missed and ended hooks of the same call.
     */
    private static Date callStartTime;
    /**
     * Read only at IDLE, to choose between the incoming and outgoing ended hooks when the previous
     * state was not ringing.
     */
    private static boolean isIncoming;
    /**
     * Filled from the outgoing-call broadcast or from a state's extra, and cleared at IDLE so the
     * next call does not reuse it.
     */
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
	if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
	    savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
	    String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    // Any other state string, including a missing one, counts as idle.
	    int state = TelephonyManager.CALL_STATE_IDLE;
	    if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
		state = TelephonyManager.CALL_STATE_RINGING;
	    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
		state = TelephonyManager.CALL_STATE_OFFHOOK;
	    }
	    onCallStateChanged(context, state, number);
	}
    }

    abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    abstract void onMissedCall(Context ctx, String number, Date start);

    abstract void onIncomingCallPickup(Context ctx, String number, Date start);

    private void onCallStateChanged(Context context, int state, String number) {
	// A repeated state fires no hook; only a non-null number is kept.
	if (lastState == state) {
	    // From API 28 a state can arrive twice, once with the number and once without.
	    if (state != TelephonyManager.CALL_STATE_IDLE && number != null)
		savedNumber = number;
	    return;
	}
	switch (state) {
	case TelephonyManager.CALL_STATE_RINGING:
	    isIncoming = true;
	    callStartTime = new Date();
	    savedNumber = number;
	    onIncomingCallStarted(context, number, callStartTime);
	    break;
	case TelephonyManager.CALL_STATE_OFFHOOK:
	    // A null number keeps the one saved from ringing or from the outgoing-call broadcast.
	    if (number != null)
		savedNumber = number;
	    // Ringing followed by off-hook means the incoming call was answered; off-hook straight
	    // from idle means an outgoing call started.
	    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
		onIncomingCallPickup(context, savedNumber, callStartTime);
	    } else {
		isIncoming = false;
		callStartTime = new Date();
		onOutgoingCallStarted(context, savedNumber, callStartTime);
	    }
	    break;
	case TelephonyManager.CALL_STATE_IDLE:
	    // Example: RINGING then IDLE gives onMissedCall. RINGING, OFFHOOK, IDLE gives the pickup
	    // and then onIncomingCallEnded, since isIncoming stays true.
	    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
		onMissedCall(context, savedNumber, callStartTime);
	    } else if (isIncoming) {
		onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
	    } else {
		onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
	    }
	    savedNumber = null;
	    break;
	}
	// Updated after the switch, because the branches above read the previous state.
	lastState = state;
    }
}
