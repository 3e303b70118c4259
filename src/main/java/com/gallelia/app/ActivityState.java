package com.gallelia.app;

import java.util.LinkedHashSet;

/**
 * Per-activity state. entries keeps insertion order and drops duplicates; count and timestamp
 * start at 0.
 */
public final class ActivityState {
    public final LinkedHashSet entries;
    public int count;
    public long timestamp;

    public ActivityState(MainActivity activity) {
        this.activity = activity;
        this.entries = new LinkedHashSet();
        this.count = 0;
        this.timestamp = 0L;
    }

    public final MainActivity activity;
}
