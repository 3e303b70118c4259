package com.gallelia.app;

import android.app.job.JobScheduler;
import android.view.View;

/**
 * Static wrappers around single API 34 calls; callers check the level.
 */
public abstract class Api34Helper {
    public static JobScheduler forAndroidXNamespace(JobScheduler scheduler) {
        // Scoped to the WorkManager system-scheduler namespace; jobs outside it are not visible.
        return scheduler.forNamespace("androidx.work.systemjobscheduler");
    }

    public static void markSensitiveForAccessibility(android.webkit.WebView webView) {
        webView.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
