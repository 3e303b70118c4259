/*
 * Robolectric check of the state MainActivity is in right after a plain launch: the window is
 * marked secure, the "platform" notification channel exists, the four app plugins are registered,
 * Capacitor's HTTP and cookie JavaScript interfaces are absent, and the WebView uses
 * MediaBlockingWebViewClient. The device guard's dialog is showing, while the WebView stays
 * invisible on about:blank.
 */
package com.gallelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchHardensTheBridgeAndShowsTheGuard() {
        MainActivity activity = AppHost.launch();
        Bridge bridge = activity.getBridge();
        WebView wv = bridge.getWebView();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("platform"));
        for (String plugin : new String[] {"OfflineVault", "AppLock", "AppScreen", "AppIdentity"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // Neither Capacitor native HTTP nor cookie bridge may be exposed to page scripts.
        assertNull(shadowOf(wv).getJavascriptInterface("CapacitorHttpAndroidInterface"));
        assertNull(shadowOf(wv).getJavascriptInterface("CapacitorCookiesAndroidInterface"));
        assertTrue(shadowOf(wv).getWebViewClient() instanceof MediaBlockingWebViewClient);

        // On a plain launch the guard dialog is up and the page is held hidden and blank behind
        // it.
        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guard.isShowing());
        assertEquals(View.INVISIBLE, wv.getVisibility());
        assertEquals("about:blank", wv.getUrl());
    }
}
