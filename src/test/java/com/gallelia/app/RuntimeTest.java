/*
 * Robolectric tests for MainActivity's handling of network state, the offline page timeout and
 * renderer crashes after a plain launch, when the guard has blanked the page. ShadowNetworkWebView
 * records the online flag the activity pushes to the WebView, and the last evaluated script shows
 * which page events were sent. Timeouts are driven by advancing the main looper, and the static
 * recoveries map is cleared first, so a renderer crash from an earlier test does not count against
 * this one. Recreation after a crash is read through AppHost.controller.
 */
package com.gallelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** Network, offline and renderer handling of MainActivity, behind the device guard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkWebView.class)
public class RuntimeTest {
    private MainActivity activity;
    private WebView wv;

    @Before
    public void launch() throws Exception {
        // A new process: no renderer crash on record.
        Field recoveries = MainActivity.class.getDeclaredField("recoveries");
        // The map is static and private, so it is reached by reflection and emptied in place.
        recoveries.setAccessible(true);
        ((Map<?, ?>) recoveries.get(null)).clear();
        activity = AppHost.launch();
        wv = activity.getBridge().getWebView();
    }

    /**
     * The last value passed to the WebView's network-available setting; null if it was never set.
     */
    private Boolean online() {
        return ((ShadowNetworkWebView) Shadow.extract(wv)).networkAvailable;
    }

    private String lastScript() {
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    /**
     * Advances the main looper by the given seconds so that delayed runnables such as the offline
     * timeout get to run.
     */
    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void networkCallbacksSetTheWebViewOnlineAndAnnounceValidationOnce() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCallbackAdapter callback = null;
        int registered = 0;
        // Exactly one callback of the app's adapter type may be registered; counting them catches
        // a double registration.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb instanceof NetworkCallbackAdapter) {
                callback = (NetworkCallbackAdapter) cb;
                registered++;
            }
        }
        // Before any network comes up, the WebView must already be marked offline.
        assertEquals(1, registered);
        assertFalse(online());

        // The first validated network marks the WebView online and sends "rm-net-validated" to the
        // page.
        AppHost.networkUp(activity);
        AppHost.idle();
        assertTrue(online());
        assertTrue(lastScript().contains("rm-net-validated"));
        // The marker script shows whether the repeated networkUp below dispatches anything.
        wv.evaluateJavascript("void 0", null);
        AppHost.networkUp(activity);
        AppHost.idle();
        // A second validation while still online is not announced again.
        assertEquals("void 0", lastScript());

        // The active network info is cleared before onLost, so the activity sees no remaining
        // network.
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        callback.onLost(network);
        AppHost.idle();
        assertFalse(online());
        // After a loss, the next validation is announced again.
        AppHost.networkUp(activity);
        AppHost.idle();
        assertTrue(lastScript().contains("rm-net-validated"));
    }

    @Test
    public void withNoNetworkTheOfflinePageThenTheDiagnosticShowOnce() throws Exception {
        // The guard has blanked the page; its dialog is put away so that a later one can show.
        AppHost.awaitGuardProbe();
        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        guard.dismiss();
        // After 8 seconds with no network the bundled error page is loaded.
        idleFor(8);
        assertEquals(activity.getBridge().getErrorUrl(), wv.getUrl());
        // Another 8 seconds later, with the page still blank, the diagnostic dialog is shown.
        idleFor(8);
        AlertDialog diagnostic = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(diagnostic.isShowing());
        assertEquals("التطبيق ما قدر يفتح الشاشة", shadowOf(diagnostic).getTitle().toString());
        // Running the check again must not stack a second dialog, so the latest dialog is still
        // the same one.
        MainActivity.invokeShowDiagnosticIfStillBlank(activity);
        assertSame(diagnostic, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aVisiblePlatformPageStopsTheOfflineTimeout() throws Exception {
        AppHost.awaitGuardProbe();
        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        guard.dismiss();
        // A platform page becoming visible cancels the offline timeout.
        shadowOf(wv).getWebViewClient().onPageCommitVisible(wv, "https://lumen.example/library");
        // Even after 20 seconds, more than both 8-second steps above, the WebView stays on
        // about:blank and no new dialog appears.
        idleFor(20);
        assertEquals("about:blank", wv.getUrl());
        assertSame(guard, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRendererCrashReloadsThePageAndASecondOneOpensTheOfflinePage() {
        AppHost.networkUp(activity);
        wv.loadUrl(AppHost.PLATFORM_PAGE);
        // Returning true tells the WebView the crash was handled; the activity is then recreated.
        assertTrue(shadowOf(wv).getWebViewClient().onRenderProcessGone(wv, null));
        AppHost.idle();
        // The recreated activity reloads the page that was open when the renderer died.
        MainActivity recreated = AppHost.controller.get();
        assertNotEquals(activity, recreated);
        WebView again = recreated.getBridge().getWebView();
        assertEquals(AppHost.PLATFORM_PAGE, again.getUrl());

        // A second crash is not answered with another reload; the new activity's WebView ends up
        // on the error page.
        shadowOf(again).getWebViewClient().onRenderProcessGone(again, null);
        AppHost.idle();
        assertEquals(recreated.getBridge().getErrorUrl(), AppHost.controller.get().getBridge().getWebView().getUrl());
    }
}
