/*
 * Launches the app once and prints the screen's state without asserting anything: any dialog still
 * showing, the WebView's visibility and URL, whether the window is marked secure, the notification
 * channels and the registered plugin ids.
 */
package com.gallelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the host's part (AppHost), then MainActivity as Android creates it, and what the
 * screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        // Runs the work the launch left on the main looper, so the printed state includes it.
        AppHost.idle();
        Bridge bridge = activity.getBridge();
        WebView wv = bridge.getWebView();
        StringBuilder out = new StringBuilder("\n=== Lumen (com.gallelia.app) on the host ===\n");
        // isShowing separates a dialog still on screen from one that was already dismissed. A null
        // result means no dialog was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog title:   ").append(shadowOf(dialog).getTitle()).append('\n');
            out.append("dialog message: ").append(shadowOf(dialog).getMessage()).append('\n');
        } else {
            out.append("dialog:         none\n");
        }
        out.append("webview:        ").append(wv.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                .append(", url ").append(wv.getUrl()).append('\n');
        out.append("window secure:  ")
                .append(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE)).append('\n');
        out.append("channels:      ");
        for (NotificationChannel ch : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            out.append(' ').append(ch.getId()).append(" (").append(ch.getName()).append(')');
        }
        // Bridge keeps its plugins in a private map, read here by reflection. Its keys go into a
        // TreeSet so the ids print in sorted order on every run.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        out.append("\nplugins:        ").append(new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet())).append('\n');
        System.out.println(out);
    }
}
