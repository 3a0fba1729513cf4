/*
 * Builds and posts status notifications on the "nca" channel, which the constructor creates on API
 * 26 and later. createNotification picks an icon from the LocalService state when none is given
 * and a tap target from the login state. The show methods repost a notification under a fixed id,
 * either ongoing or alerting only once.
 */
package sk.quadevio.android.nca;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import sk.quadevio.android.nca.service.LocalService;

public class MyNotificationHelper {

    private NotificationManager mNotificationManager;

    public MyNotificationHelper() {

        mNotificationManager = MyApp.mContext.getSystemService(NotificationManager.class);

        // Notification channels exist only from API 26. Below that, no channel is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel again with the same id updates the existing channel and adds no
            // second one.
            NotificationChannel channel = NotificationChannelFactory.create(
                    "nca", "NCA Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifications for NCA");

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    public Notification createNotification(CharSequence text, int iconId, int flags, boolean sound) {

        // -1 means pick by state: the connected icon if the device is accepted, otherwise the
        // warning icon, and the shutdown icon overrides both when the service is not running.
        if (iconId == -1) {
            iconId = LocalService.isDeviceAccepted() ?
                    R.drawable.ic_connected_128 :
                    R.drawable.ic_warning_128;

            if (!LocalService.isServiceRunning) iconId = R.drawable.ic_shutdown_128;
        }

        PendingIntent contentIntent;

        // Only a logged-in user gets a tap that opens the main screen; otherwise the intent is
        // empty.
        if (LocalService.isLoggedIn()) {
            contentIntent = PendingIntent.getActivity(MyApp.mContext, 0,
                    MyAppUtils.getMainIntent(),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(MyApp.mContext, 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification =
                new NotificationCompat.Builder(MyApp.mContext, "nca")
                        .setContentTitle(MyApp.mContext.getText(R.string.app_name) + " "
                                + MyApp.VersionName + " db:13")
                        .setContentText(text)
                        .setSmallIcon(iconId)
                        .setContentIntent(contentIntent)
                        .build();

        // Extra flags are OR-ed onto those the builder set.
        notification.flags |= flags;

        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        return (notification);
    }

    private void showNotification(int notificationId, CharSequence text,
                                  int iconId, int flags, boolean sound) {

        Notification notification = createNotification(text, iconId, flags, sound);

        // The old notification under this id is cancelled first, so the new one is posted fresh
        // and does not update it in place.
        mNotificationManager.cancel(notificationId);
        mNotificationManager.notify(notificationId, notification);
    }

    public void showPermanentNotification(int notificationId, CharSequence text, boolean sound) {
        // The ongoing flag keeps the notification from being swiped away; the icon is chosen from
        // state.
        showNotification(notificationId, text, -1, Notification.FLAG_ONGOING_EVENT, sound);
    }

    public void showTemporaryNotification(int notificationId, CharSequence text, boolean sound) {
        // Not ongoing, so the user can dismiss it; the icon is chosen from state as in the
        // permanent form.
        showNotification(notificationId, text, -1, Notification.FLAG_ONLY_ALERT_ONCE, sound);
    }
}
