/*
 * Capacitor plugin for screen behaviour: lock sets the activity's requested orientation on the UI
 * thread, refreshCapturePolicy forwards to MainActivity, and shouldOverrideLoad sends .apk links
 * on the platform host to the system browser. Returning null from shouldOverrideLoad leaves the
 * load to the bridge's default handling.
 */
package com.gallelia.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import guards.PluginPermissionGuard;

@CapacitorPlugin(name = "AppScreen")
public class AppScreenPlugin extends Plugin {

    // Locks orientation to "landscape" or "portrait"; any other value unlocks it.
    @PluginMethod
    public void lock(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        String mode = call.getString("orientation", "any");
        final int orientation;
        if ("landscape".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if ("portrait".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        final Activity activity = getActivity();
        if (activity == null) { call.reject("no activity"); return; }
        // The orientation is changed on the UI thread, and the call resolves only after it has
        // been applied.
        activity.runOnUiThread(() -> {
            activity.setRequestedOrientation(orientation);
            call.resolve();
        });
    }

    // Forwards to MainActivity.refreshCapturePolicy when it hosts the bridge.
    @PluginMethod
    public void refreshCapturePolicy(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshCapturePolicy();
        }
        // Resolves even when the host is not MainActivity, in which case nothing happens.
        call.resolve();
    }

    // Opens .apk links on the platform host in the system browser instead of the WebView.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if (url == null) return null;
        if (!"https".equals(url.getScheme()) || !"platform.example".equals(url.getHost())) return null;
        String path = url.getPath();
        // Lowercasing with Locale.ROOT keeps the match independent of the device language, so
        // ".APK" matches too.
        if (path == null || !path.toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) return null;
        MainActivity.openInBrowser(getActivity(), url);
        // TRUE stops the WebView from loading the link after it has been handed to the browser.
        return Boolean.TRUE;
    }

}
