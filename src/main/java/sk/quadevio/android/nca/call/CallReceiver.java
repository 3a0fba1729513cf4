/*
 * Turns the call events reported by PhonecallReceiver into INFO lines in MyApp.mLog, writing a
 * fixed placeholder word instead of the number when it is null. Only a picked-up incoming call
 * goes further. If its number is known, that call is broadcast inside the app through
 * LocalBroadcastManager, with action "sk.quadevio.android.nca.CALL_RECEIVED" and the number in the
 * "number" extra.
 */
package sk.quadevio.android.nca.call;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.MyLog;

public class CallReceiver extends PhonecallReceiver {
     
    @Override
    void onIncomingCallStarted(Context ctx, String number, Date start){ 
	MyApp.mLog.writeln("Prichadzajuci hovor: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
    }
     
    @Override
    void onOutgoingCallStarted(Context ctx, String number, Date start){
	MyApp.mLog.writeln("Odchadzajuci hovor: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
    }
     
    @Override
    void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
	MyApp.mLog.writeln("Prichadzajuci hovor skoncil: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
    }
     
    @Override
    void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
	MyApp.mLog.writeln("Odchadzajuci hovor skoncil: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
    }
     
    @Override
    void onMissedCall(Context ctx, String number, Date start){
	MyApp.mLog.writeln("Zmeskany hovor: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
    }
     
    @Override
    void onIncomingCallPickup(Context ctx, String number, Date start) {
	MyApp.mLog.writeln("(!) Prijaty prichadzajuci hovor: " + ((number == null) ? "neznáme" : number), MyLog.INFO);
	// Unknown numbers are logged but not broadcast, so listeners for this action always get a
	// non-null "number" extra.
	if (number != null) { 
	    Intent intent = new Intent("sk.quadevio.android.nca.CALL_RECEIVED");
	    intent.putExtra("number", number);
	    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
    }
}
