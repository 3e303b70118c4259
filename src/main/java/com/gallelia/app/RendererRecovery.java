package com.gallelia.app;

/**
 * What onRendererGone leaves for the recreated activity: the URL to reload, the time of the last
 * renderer crash and whether to fall back to the offline screens. Fields start as null, 0 and
 * false.
 */
public final class RendererRecovery {
    public String reloadUrl;
    public long lastCrashAt;
    public boolean offlineFallback;
}
