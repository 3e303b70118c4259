/*
 * Groups static one-call wrappers over platform APIs: notification channel creation and lookup,
 * job scheduling constraints, vibration effects, java.time conversions, configuration colour mode
 * and StrictMode detection. Lookups and creators share fixed channel ids, so a lookup finds a
 * channel only after one with that id has been registered with NotificationManager.
 */
package com.gallelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.os.VibrationEffect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public abstract class PlatformHelper {
    public static void requireStorageNotLow(JobInfo.Builder builder, boolean v) {
        builder.setRequiresStorageNotLow(v);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        // NotificationManager returns null here if no channel with this id exists yet.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void applyChannelLightColor(NotificationChannel ch) {
        // ARGB colour with full alpha; it shows only on devices with a notification light and once
        // lights are enabled on the channel.
        ch.setLightColor(0xFFC9A855);
    }

    public static Notification.Builder createOfflineDownloadNotification(DownloadKeepAliveService service) {
        // The notification is shown only if a channel with the id offline-downloads is registered
        // before it is posted.
        return new Notification.Builder(service, "offline-downloads");
    }

    public static NotificationChannel createPlatformChannel() {
        // High importance allows heads-up display; the channel name is fixed here, while the other
        // creators take it as an argument.
        return new NotificationChannel("platform", "\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0645\u0646\u0635\u0629", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getPlatformChannel(NotificationManager nm) {
        return nm.getNotificationChannel("platform");
    }

    public static NotificationChannel createFcmFallbackChannel(String name) {
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static VibrationEffect createOneShotVibration(long ms) {
        // ms must be positive or createOneShot throws.
        return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect createWaveformVibration(long[] timings, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once; timings and amplitudes must have equal
        // lengths or createWaveform throws.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static String formatIsoDate(LocalDateTime d) {
        // Gives year, month and day joined by dashes; the time of day is dropped.
        return d.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime toUtcOffsetDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }

    public static void setChannelDescription(NotificationChannel ch) {
        ch.setDescription("\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0648\u0631\u062f\u0648\u062f \u0627\u0644\u062f\u0639\u0645 \u0648\u062d\u0627\u0644\u0629 \u0637\u0644\u0628\u0627\u062a\u0643");
    }

    public static void requireBatteryNotLow(JobInfo.Builder builder, boolean v) {
        builder.setRequiresBatteryNotLow(v);
    }

    public static void setColorMode(Configuration conf, int mode) {
        conf.colorMode = mode;
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static NotificationChannel getFcmFallbackChannel(NotificationManager manager) {
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        NotificationChannel ch = new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
        return ch;
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }
}
