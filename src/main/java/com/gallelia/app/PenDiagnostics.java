package com.gallelia.app;

import java.util.LinkedHashSet;

/**
 * Pen diagnostics collected by one activity. entries keeps insertion order and drops duplicates;
 * reportsSent and lastReportAt start at 0.
 */
public final class PenDiagnostics {
    public final LinkedHashSet<String> entries;
    public int reportsSent;
    public long lastReportAt;

    public PenDiagnostics(MainActivity activity) {
        this.activity = activity;
        this.entries = new LinkedHashSet<>();
        this.reportsSent = 0;
        this.lastReportAt = 0L;
    }

    public final MainActivity activity;
}
