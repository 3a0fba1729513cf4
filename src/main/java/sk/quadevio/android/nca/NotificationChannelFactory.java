package sk.quadevio.android.nca;

import android.app.NotificationChannel;

/**
 * Keeps the API 26 NotificationChannel type out of the calling classes.
 */
final class NotificationChannelFactory {

    // Only to be called on API level 26 and higher
    public static NotificationChannel create(
            String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

}
