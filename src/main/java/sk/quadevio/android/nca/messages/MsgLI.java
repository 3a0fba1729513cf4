/*
 * Handles the server's LI line, whose trailing field carries the server date and time. parse
 * succeeds only when that field parses with the server date format. action marks the device as not
 * accepted, logs, shows the server-connected notification and stores the server time. It then
 * broadcasts ServerTimeUpdated followed by DeviceNotAccepted and returns false, and no reply is
 * sent.
 */
package sk.quadevio.android.nca.messages;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MsgLI implements ISocketMessage {

    public static String PREFIX = "LI";

    private Date dateServer = null;

    @Override
    synchronized public boolean parse(String msg) {
        // Sprava obsahuje datum a cas servera v poslednom poli

        String rawDate = IncomingMessageUtils.parseSuffix(msg);

        try {
            // A ParseException only prints the stack trace; dateServer stays null and parse
            // returns false.
            dateServer = MyDateUtils.getDateFormatServer().parse(rawDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateServer != null;
    }

    @Override
    synchronized public String getReply()   {
        return null;
    }

    @Override
    synchronized public boolean action(LocalService backgroundService) {

        // The flag is cleared first, before the server time is stored or either broadcast is sent.
        LocalService.setDeviceAccepted(false);
        MyApp.mLog.writeln("Aplikacny server je pripojeny", MyLog.INFO);
        MyApp.mLog.writeln("Datum a cas na serveri: " + MyDateUtils.dateFormat.format(dateServer), MyLog.DEBUG);

        MyApp.mLog.writeln("Server odmietol zariadenie id:" + MyAppUtils.getLoggedInDevice(), MyLog.WARNING);

        MyApp.mNotificationHelper.showPermanentNotification(0,
                MyApp.mContext.getText(R.string.server_connected), false);

        // Depends on a successful parse, because dateServer is null otherwise.
        MyAppUtils.saveServerTime(dateServer.getTime());

        Intent localIntent = new Intent("sk.quadevio.nca.messages.ServerTimeUpdated");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
        lbm.sendBroadcast(localIntent);

        // Sent after ServerTimeUpdated, so receivers get the server time update first.
        localIntent = new Intent("sk.quadevio.nca.messages.DeviceNotAccepted");
        lbm = LocalBroadcastManager.getInstance(MyApp.mContext);
        lbm.sendBroadcast(localIntent);

        return false;
    }

    @Override
    public boolean doActionInTask() {
        return false;
    }

}
