/*
 * Static helpers for Android notifications around the "offline-downloads" channel id, which the
 * builder, the channel factory and the lookup all share.
 */
package app.downloads.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class OfflineNotifications {

    public static Notification.Builder createNotificationBuilder(Context context) {
        // The channel id must match the one used in createOfflineDownloadsChannel, so
        // notifications from this builder land in that channel.
        return new Notification.Builder(context, "offline-downloads");
    }

    public static NotificationChannel createOfflineDownloadsChannel() {
        // Low importance makes the channel show its notifications without sound.
        return new NotificationChannel("offline-downloads",
                "\u062A\u0646\u0632\u064A\u0644 \u0627\u0644\u0645\u0644\u0641\u0627\u062A \u0628\u0644\u0627 \u0646\u062A",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Importance comes first here but last in the NotificationChannel constructor.
     */
    public static NotificationChannel createChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel getOfflineDownloadsChannel(NotificationManager notificationManager) {
        // Returns null until a channel with this id has been created with the manager.
        return notificationManager.getNotificationChannel("offline-downloads");
    }

    public static void noOp() {
    }

    public static void disableBadge(NotificationChannel channel) {
        // Takes effect only if applied before the channel is created with the manager.
        channel.setShowBadge(false);
    }
}
