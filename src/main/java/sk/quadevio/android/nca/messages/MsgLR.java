/*
 * Handles the server's LR line. parse reads the server date from the trailing field and succeeds
 * only if it parses. getReply answers with a start message built from the logged-in driver and
 * car, and action does nothing but return true.
 */
package sk.quadevio.android.nca.messages;

import java.text.ParseException;
import java.util.Date;

import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.LocalService;

public class MsgLR implements ISocketMessage {

    public static String PREFIX = "LR";

    /**
     * Parsed server date; it only decides whether parse succeeds, since action never reads it.
     */
    private Date dateServer = null;

    @Override
    public boolean doActionInTask() {
        return false;
    }

    @Override
    public boolean parse(String msg) {

        // Sprava obsahuje datum a cas servera v poslednom poli
        String rawDate = IncomingMessageUtils.parseSuffix(msg);

        try {
            dateServer = MyDateUtils.getDateFormatServer().parse(rawDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateServer != null;
    }

    @Override
    public String getReply() {
        return OutgoingMessageUtils.getMessageStart(
                MyAppUtils.getLoggedInDriver(),
                MyAppUtils.getLoggedInCar());
    }

    @Override
    public boolean action(LocalService backgroundService) {
        return true;
    }
}
