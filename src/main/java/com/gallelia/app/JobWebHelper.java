package com.gallelia.app;

import android.app.job.JobScheduler;
import android.view.View;

public abstract class JobWebHelper {
    public static JobScheduler forAndroidXNamespace(JobScheduler scheduler) {
        // Scoped to the WorkManager system-scheduler namespace; jobs outside it are not visible.
        return scheduler.forNamespace("androidx.work.systemjobscheduler");
    }

    public static void markSensitiveForAccessibility(android.webkit.WebView webView) {
        webView.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
