/*
 * Robolectric tests driving MainActivity through its input and navigation paths and checking what
 * each one produces. Key and touch events go through the activity and are checked against the last
 * script the WebView evaluated. Download and navigation callbacks are fired on the installed
 * listeners and checked against the intents the activity starts. Orientation requests go through
 * the AppScreen plugin call, and the device guard is checked by the dialogs it shows. Each test
 * launches a fresh activity through AppHost, so no state carries over between tests.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Pen input, links, orientation and the device guard, behind the guard. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /**
     * Builds a minimal WebResourceRequest for calling the WebViewClient hooks directly; only the
     * URL and the main-frame flag vary, and every request claims a user gesture and GET.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void stylusButtonsReachThePageAndStylusEventsLoseTheirButtonBits() {
        MainActivity activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
        WebView wv = activity.getBridge().getWebView();
        // A primary stylus button press is expected to dispatch an 'rm-pen-button' page event with
        // down:true.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY));
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("'rm-pen-button',{detail:{down:true}}"));
        // Evaluating a marker script makes the last evaluated script a known value, so the next
        // assertion can tell whether anything new was dispatched.
        wv.evaluateJavascript("void 0", null);
        // A second down while the button is already held must send nothing, so the marker stays
        // last.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY));
        assertEquals("void 0", shadowOf(wv).getLastEvaluatedJavascript());
        // Releasing the button dispatches the matching down:false event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY));
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("{detail:{down:false}}"));

        // Slot 0 records the button state and slot 1 the tool type that the decor view finally
        // receives; -1 means no event arrived.
        int[] received = {-1, -1};
        activity.getWindow().getDecorView().setOnTouchListener((v, e) -> {
            received[0] = e.getButtonState();
            received[1] = e.getToolType(0);
            return true;
        });
        // A stylus pointer is needed so the event reads as pen input rather than finger input.
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        // A one-pointer stylus move with the primary stylus button pressed: button state
        // BUTTON_STYLUS_PRIMARY, source SOURCE_STYLUS, and all other fields zero or one.
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, MotionEvent.BUTTON_STYLUS_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
        activity.dispatchTouchEvent(move);
        // The button bit is expected to be cleared before the event reaches the view, while the
        // tool type stays stylus.
        assertEquals(0, received[0]);
        assertEquals(MotionEvent.TOOL_TYPE_STYLUS, received[1]);
        // The button held in the move is still reported to the page as a pen-button down event.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("{detail:{down:true}}"));
    }

    @Test
    public void linksGoToTheBrowserOrAreBlocked() throws Exception {
        MainActivity activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
        WebView wv = activity.getBridge().getWebView();
        // A plain-http download is ignored and no activity is started.
        shadowOf(wv).getDownloadListener().onDownloadStart("http://lumen.example/a.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https download is handed off as a browsable VIEW intent that carries the same URL.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://lumen.example/a.pdf", "", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://lumen.example/a.pdf", view.getDataString());

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A main-frame navigation to the APK link is taken over, returning true, and opened
        // outside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://platform.example/get/Lumen.APK", true)));
        assertEquals("https://platform.example/get/Lumen.APK", shadowOf(activity).getNextStartedActivity().getDataString());

        // A main-frame load under /play on this host is answered with a 403 response instead of
        // being fetched.
        WebResourceResponse blocked = client.shouldInterceptRequest(wv, request("https://video.mediadelivery.net/play/1", true));
        assertEquals(403, blocked.getStatusCode());
        // The same navigation is also swallowed, returning true, and no external activity is
        // launched for it.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://video.mediadelivery.net/play/1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A sub-frame /embed request on the same host must not get the 403; a null response lets
        // the WebView load it normally.
        WebResourceResponse embedded = client.shouldInterceptRequest(wv, request("https://video.mediadelivery.net/embed/1", false));
        assertTrue(embedded == null || embedded.getStatusCode() != 403);

        // Named orientations map onto ActivityInfo constants: landscape to SENSOR_LANDSCAPE and
        // portrait to PORTRAIT.
        call(activity, "AppScreen", "lock", "{\"orientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        call(activity, "AppScreen", "lock", "{\"orientation\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // An unknown orientation name falls back to UNSPECIFIED.
        call(activity, "AppScreen", "lock", "{\"orientation\":\"sideways\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void theGuardShowsOneDialogAtATimeAndClosingItEndsTheTask() throws Exception {
        // The model string is set before launch so that the guard's probe sees it.
        ShadowBuild.setModel("Android SDK built for arm64");
        MainActivity activity = AppHost.launch();
        // The probe is waited for because the first dialog only exists once the guard has run.
        AppHost.awaitGuardProbe();
        AlertDialog tampered = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(tampered).getMessage().toString().contains("معدّلة"));
        // Only one dialog may be on screen, even though the model string set above also leads to a
        // second one.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        tampered.dismiss();
        // Dismissing the first dialog and going through pause and resume makes the guard probe
        // again, and this time it shows the other dialog.
        AppHost.controller.pause().resume();
        AppHost.awaitGuardProbe();
        AlertDialog emulator = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(tampered, emulator);
        assertTrue(shadowOf(emulator).getMessage().toString().contains("مو على محاكي"));
        assertFalse(activity.isFinishing());
        // The second dialog's positive button closes the app, which the activity reports as
        // finishing.
        emulator.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
