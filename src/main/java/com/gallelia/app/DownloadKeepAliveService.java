/*
 * Keeps a foreground service with an ongoing progress notification alive while offline downloads
 * run. Callers use the static startOrUpdate and stop, which share the state, stopAfterStart and
 * refused fields under LOCK with the service's own callbacks. startOrUpdate either launches the
 * service, whose onStartCommand builds the notification and calls startForeground, or re-posts the
 * notification with the same id once the service is foreground. The notification comes from
 * build(), with fallbackNotification as a minimal substitute when build() throws. If promotion
 * fails or the system times the service out, refused blocks further starts until stop() is called.
 */
package com.gallelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import app.downloads.notification.OfflineNotifications;
import services.ForegroundServiceStarter;

import java.util.Collections;

public class DownloadKeepAliveService extends Service {
    static final String CHANNEL_ID = "offline-downloads";

    /**
     * startForeground, notify and cancel all use this id, so each update replaces the service's
     * own notification.
     */
    static final int NOTIFICATION_ID = 4107;

    /**
     * Extra key set to true in the notification extras on API 36 and above, beside the
     * ProgressStyle.
     */
    private static final String EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";

    /**
     * ARGB accent used for the small-icon tint and for the single progress segment built through
     * NotificationProgressHelper.
     */
    static final int BRAND_COPPER = 0xFFC98A55;

    /**
     * Intent extra keys carrying startOrUpdate's arguments into onStartCommand.
     */
    static final String EXTRA_TEXT = "text";

    static final String EXTRA_DONE = "done";

    static final String EXTRA_TOTAL = "total";

    static final String EXTRA_PERCENT = "percent";

    /**
     * Lifecycle states, read and written only under LOCK: IDLE means no service, STARTING means a
     * start was requested but startForeground has not finished, FOREGROUND means updates go
     * straight to NotificationManager.
     */
    private static final int IDLE = 0;

    private static final int STARTING = 1;

    private static final int FOREGROUND = 2;

    private static final Object LOCK = new Object();

    /**
     * Set when the notification cannot be built, startForeground throws or onTimeout fires.
     * startOrUpdate returns at once while it is set, and only stop() clears it. It is volatile
     * because it is read outside LOCK.
     */
    private static volatile boolean refused = false;

    private static int state = IDLE;

    /**
     * Records a stop() that arrived while STARTING. onStartCommand consumes it after
     * startForeground and then ends the service immediately.
     */
    private static boolean stopAfterStart = false;

    private static void cancelNotification(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Used only after build() throws. On API 26 and above the builder comes from PlatformHelper;
     * older versions use the plain constructor, with a system download icon and a fixed title.
     */
    private Notification fallbackNotification() {
        Notification.Builder fb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? PlatformHelper.createOfflineDownloadNotification(this)
            : new Notification.Builder(this);
        return fb
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("عم ننزّل ملفاتك")
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
    }

    /**
     * State is reset before the service is torn down, so a concurrent startOrUpdate sees IDLE and
     * can launch again. stopForeground may throw if the service never became foreground, and that
     * is ignored so cancel and stopSelf still run.
     */
    private void end() {
        synchronized (LOCK) {
            state = IDLE;
            stopAfterStart = false;
        }

        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (RuntimeException ignored) {}
        cancelNotification(this);
        stopSelf();
    }

    /**
     * Makes sure the offline-downloads channel exists on API 26 and above before building. Tapping
     * the notification reopens MainActivity with FLAG_ACTIVITY_SINGLE_TOP through an immutable
     * PendingIntent.
     */
    public static Notification build(Context ctx, String text, int done, int total, int percent) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && OfflineNotifications.getOfflineDownloadsChannel(manager) == null) {
            NotificationChannel channel = OfflineNotifications.createOfflineDownloadsChannel();
            OfflineNotifications.disableBadge(channel);
            manager.createNotificationChannel(channel);
        }
        Intent openIntent = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            ctx,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder b = (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? OfflineNotifications.createNotificationBuilder(ctx)
                : new Notification.Builder(ctx)
        );

        // done counts finished files and percent is the current file's progress. For example,
        // done=1, total=3, percent=40 gives current=2, progressMax=300, progressValue=min(300,
        // 100+40)=140 and progressPercent=round(14000/300)=47.
        int clampedPercent = Math.max(0, Math.min(100, percent));
        // current is the 1-based index of the file in progress, capped at total; total ≤ 0 makes
        // everything 0, which selects the indeterminate paths below.
        int current = total > 0 ? Math.min(done + 1, total) : 0;
        int progressMax = total > 0 ? total * 100 : 0;
        int progressValue = total > 0
            ? Math.min(progressMax, Math.min(done, total) * 100 + clampedPercent)
            : 0;
        int progressPercent = progressMax > 0
            ? Math.round((progressValue * 100F) / progressMax)
            : 0;
        // The title carries the "current of total" counter only when there is more than one file.
        String title = total > 1
            ? "عم ننزّل ملفاتك · " + current + " من " + total
            : "عم ننزّل ملفك";

        b
            .setSmallIcon(R.drawable.ic_stat_download)
            .setColor(BRAND_COPPER)
            .setContentTitle(title)
            .setContentText(text == null || text.isEmpty() ? "للقراءة بلا نت" : text)
            .setContentIntent(pi)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE);

        if (progressMax > 0) {
            b.setSubText(progressPercent + "%");
        }

        // API 36 and above use ProgressStyle: one segment of length progressMax spans the whole
        // bar, and the style is indeterminate when progressMax is 0. Older versions fall through
        // to setProgress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            Notification.ProgressStyle style = NotificationProgressHelper
                .disableStyledByProgress(NotificationProgressHelper.createProgressStyle())
                .setProgressIndeterminate(progressMax == 0);

            if (progressMax > 0) {
                NotificationProgressHelper.setProgressSegmentList(
                    style,
                    Collections.singletonList(
                        NotificationProgressHelper.colorSegment(
                            NotificationProgressHelper.createSegment(progressMax)
                        )
                    )
                );
                NotificationProgressHelper.setProgressValue(style, progressValue);
            }

            b.setStyle(style);

            if (progressMax > 0) {
                NotificationProgressHelper.applyShortCriticalText(
                    b,
                    progressPercent + "%"
                );
            }

            Bundle extras = new Bundle();
            extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
            b.addExtras(extras);
        } else if (progressMax > 0) {
            // Each file contributes 100 units to the bar, matching the segment length used on API
            // 36 and above.
            b.setProgress(progressMax, progressValue, false);
        } else {
            b.setProgress(0, 0, true);
        }

        return b.build();
    }

    /**
     * Takes one of three paths under LOCK: re-post when FOREGROUND, do nothing when STARTING, or
     * launch the service when IDLE. A launch failure resets the state and rethrows to the caller.
     */
    public static void startOrUpdate(Context ctx, String text, int done, int total, int percent) {
        if (refused) return;
        synchronized (LOCK) {
            if (state == FOREGROUND) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                if (nm != null) nm.notify(
                    NOTIFICATION_ID,
                    build(ctx, text, done, total, percent)
                );
                return;
            }

            // During startup this call's values are dropped, and the notification keeps the first
            // intent's values until a later call. The call still clears any stop that is pending,
            // so the service stays up.
            if (state == STARTING) {
                stopAfterStart = false;
                return;
            }

            Intent svc = new Intent(ctx, DownloadKeepAliveService.class)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_DONE, done)
                .putExtra(EXTRA_TOTAL, total)
                .putExtra(EXTRA_PERCENT, percent);
            stopAfterStart = false;
            // STARTING is set before the start call, so a stop() that arrives during startup is
            // deferred instead of lost.
            state = STARTING;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ForegroundServiceStarter.startForegroundService(ctx, svc);
                else ctx.startService(svc);
            } catch (RuntimeException ex) {
                // Restores IDLE so that a later call can retry, then lets the exception propagate.
                state = IDLE;
                throw ex;
            }
        }
    }

    /**
     * Clears refused so the next download session can start the service. While STARTING it only
     * marks the stop as pending, since the service has not yet called startForeground. The
     * notification is cancelled in finally even if stopService throws.
     */
    public static void stop(Context ctx) {
        refused = false;
        boolean shouldStopService;
        try {
            synchronized (LOCK) {
                if (state == STARTING) {
                    stopAfterStart = true;
                    shouldStopService = false;
                } else {
                    state = IDLE;
                    shouldStopService = true;
                }
            }
            if (shouldStopService) {
                ctx.stopService(new Intent(ctx, DownloadKeepAliveService.class));
            }
        } finally {
            cancelNotification(ctx);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            state = IDLE;
            stopAfterStart = false;
        }
        cancelNotification(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields empty defaults, which build() renders as an indeterminate bar with
        // the fallback caption.
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        int done = intent != null ? intent.getIntExtra(EXTRA_DONE, 0) : 0;
        int total = intent != null ? intent.getIntExtra(EXTRA_TOTAL, 0) : 0;
        int percent = intent != null ? intent.getIntExtra(EXTRA_PERCENT, 0) : 0;
        Notification notification;

        try {
            // Falls back first to build(), then to fallbackNotification. If neither works, the
            // service gives up and marks refused.
            notification = build(this, text, done, total, percent);
        } catch (RuntimeException ignored) {
            try {
                notification = fallbackNotification();
            } catch (RuntimeException ex) {
                refused = true;
                end();
                return START_NOT_STICKY;
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above the service is promoted with the dataSync foreground type.
                startForeground(NOTIFICATION_ID, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            boolean pendingStop;
            // Reads and clears the pending stop under LOCK, so a stop() racing with promotion is
            // either seen here or finds FOREGROUND and stops the service itself.
            synchronized (LOCK) {
                pendingStop = stopAfterStart;
                stopAfterStart = false;
                state = pendingStop ? IDLE : FOREGROUND;
            }
            if (pendingStop) end();
            // START_NOT_STICKY means the system does not recreate the service after killing it;
            // only startOrUpdate starts it again.
            return START_NOT_STICKY;
        } catch (RuntimeException ignored) {}

        // Reached only when startForeground threw.
        refused = true;
        end();
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        refused = true;
        end();
    }
}
