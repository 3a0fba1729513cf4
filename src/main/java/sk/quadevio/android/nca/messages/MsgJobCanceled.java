/*
 * Handles a cancellation from the server for a job or an order, identified by a server id. parse
 * reads the id from field 1 and the acknowledgement from the trailing field. action first tries to
 * delete a job with that id and tries an order only if no job was deleted, broadcasting
 * JobCanceled or OrderCanceled for whichever was removed. getReply acknowledges the message
 * whatever action found.
 */
package sk.quadevio.android.nca.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgJobCanceled implements ISocketMessage {

    public static final String PREFIX = "jobc";

    private String notification;
    /**
     * Server id from field 1; action uses it for both the job and the order lookups and puts it in
     * the broadcasts.
     */
    private long messageServerId;

    ContentValues values = new ContentValues(2);

    @Override
    public boolean doActionInTask() {
        return false;
    }

    @Override
    synchronized public boolean parse(String msg){

        this.notification = IncomingMessageUtils.parseSuffix(msg);
        if (this.notification == null){
            return false;
        }

        String[] data = msg.split(";");

        try {
            // For example, "jobc;42;ack$" gives 42; a non-numeric id makes parse return false.
            this.messageServerId = Long.parseLong(data[1]);
        } catch (NumberFormatException nfe) {
            Log.e(getClass().getName(), nfe.getMessage());
            return false;
        }

        return true;
    }

    @Override
    synchronized public boolean action(LocalService backgroundService) {

        MyApp.mLog.writeln("Zakazka/Objednavka zrusena, ID: " + messageServerId, MyLog.INFO);

        // Najprv sa skusi zrusit zakazka, ak neexistuje, tak objednavka
        if (MyApp.mDbHelper.getTableJobs().deleteJob(messageServerId)) {

            Intent localIntent = new Intent("sk.quadevio.nca.messages.JobCanceled");
            localIntent.putExtra("server_id", messageServerId);

            // If the cancelled job is the active one, the stored active id is reset to -1 and the
            // broadcast carries the active-job text instead of the plain cancellation text. For
            // example, with active id 42, a cancellation for 42 clears it.
            if (messageServerId == MyAppUtils.getActiveJobId()) {

                MyAppUtils.saveActiveJobId(-1L);

                MyApp.mLog.writeln("Aktivna zakazka zrusena dispecerom ID: " + messageServerId, MyLog.INFO);

                localIntent.putExtra("message", backgroundService.getText(R.string.active_job_canceled).toString());

            } else {

                MyApp.mLog.writeln("Zakazka zrusena dispecerom ID: " + messageServerId, MyLog.INFO);

                localIntent.putExtra("message", backgroundService.getText(R.string.job_is_canceled).toString());
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
            lbm.sendBroadcast(localIntent);
         } else {

            // When neither table had the id, nothing is broadcast, but action still returns true.
            MyApp.mLog.writeln("Zakazka nebola vymazana, ID: " + messageServerId, MyLog.WARNING);

            if (MyApp.mDbHelper.getTableOrders().deleteOrder(messageServerId)) {

                Intent localIntent = new Intent("sk.quadevio.nca.messages.OrderCanceled");
                localIntent.putExtra("server_id", messageServerId);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
                lbm.sendBroadcast(localIntent);

            } else {
                MyApp.mLog.writeln("Objednavka nebola vymazana, ID: " + messageServerId, MyLog.WARNING);
            }
        }

        return true;
    }

    @Override
    synchronized public String getReply() {
        return OutgoingMessageUtils.getMessageNotification(this.notification);
    }
}
