/*
 * Thin static wrappers around the API 36 Notification.ProgressStyle calls, which build() in
 * DownloadKeepAliveService calls only inside its API 36 check. Each method makes one framework
 * call, and colorSegment applies the shared BRAND_COPPER accent.
 */
package com.gallelia.app;

import android.app.Notification;

import java.util.List;

/**
 * Wrappers for the API 36 Notification.ProgressStyle APIs.
 */
public abstract class NotificationProgressHelper {
    /**
     * The length is in the same units as setProgressValue; build() passes total*100, so one
     * segment covers the whole bar.
     */
    public static Notification.ProgressStyle.Segment createSegment(int length) {
        return new Notification.ProgressStyle.Segment(length);
    }

    public static Notification.ProgressStyle.Segment colorSegment(
        Notification.ProgressStyle.Segment segment
    ) {
        return segment.setColor(DownloadKeepAliveService.BRAND_COPPER);
    }

    public static Notification.ProgressStyle createProgressStyle() {
        return new Notification.ProgressStyle();
    }

    public static Notification.ProgressStyle disableStyledByProgress(
        Notification.ProgressStyle style
    ) {
        return style.setStyledByProgress(false);
    }

    public static void applyShortCriticalText(
        Notification.Builder builder,
        String text
    ) {
        // build() passes the percent string, the same text it puts in the subtext.
        builder.setShortCriticalText(text);
    }

    public static void setProgressValue(
        Notification.ProgressStyle style,
        int progress
    ) {
        style.setProgress(progress);
    }

    public static void setProgressSegmentList(
        Notification.ProgressStyle style,
        List<Notification.ProgressStyle.Segment> segments
    ) {
        // build() always passes a single-element list.
        style.setProgressSegments(segments);
    }
}
