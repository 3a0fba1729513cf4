/*
 * Handles the call-job result line. parse checks the two numeric ids and keeps the phone, car
 * description, place and timing. action rebroadcasts these locally under the CALL_JOB_RESULT
 * action, and getReply builds the acknowledgement from the trailing field.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.service.LocalService;

public class MsgCallJobResult implements ISocketMessage {

    public static final String PREFIX = "calljobresult";

    private String notification;
    private String phone;
    private	String	carDesc;
    private	String	carPlace;
    private	String	carTiming;

    @Override
    public boolean doActionInTask() {
        return false;
    }

    @Override
    synchronized public boolean parse(String msg) {
        // The trailing field is the acknowledgement token; without a "$" terminator the line is
        // incomplete and parse fails before reading any field.
        notification = IncomingMessageUtils.parseSuffix(msg);
        if (notification == null) {
            return false;
        }

        String[] data = msg.split(";");

        // Fields 1 and 2 are only checked to be numeric and then discarded; a non-numeric id, or
        // fewer than seven fields, ends in the catch and parse returns false.
        try {
            /* 0: prefix
               1: server_id
               2: car_id
               3: phone
               4: car desc,
               5: carPlace,
               6: carTiming
            */
            Long.parseLong(data[1]);
            Long.parseLong(data[2]);
            phone = data[3];
            carDesc = data[4];
            carPlace = data[5];
            carTiming = data[6];
        } catch(NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
            Log.e(getClass().getName(), nfe.getMessage());
            return false;
        }

        return true;
    }

    @Override
    synchronized public boolean action(LocalService backgroundService) {
        // Receivers read the extras under the keys phone, car, carPlace and carTiming; action
        // always returns true.
        Intent intent = new Intent("sk.quadevio.android.nca.CALL_JOB_RESULT");
        intent.putExtra("phone", phone);
        intent.putExtra("car", carDesc);
        intent.putExtra("carPlace", carPlace);
        intent.putExtra("carTiming", carTiming);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
        lbm.sendBroadcast(intent);
        return true;
    }

    @Override
    synchronized  public String getReply() {
        return OutgoingMessageUtils.getMessageNotification(notification);
    }
}
