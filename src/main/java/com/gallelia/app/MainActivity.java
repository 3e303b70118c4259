/*
 * Hosts the app's Capacitor bridge and layers window protection, device checks, network-aware
 * offline fallback, renderer-crash recovery and stylus handling over its WebView. onCreate
 * registers plugins, lets super build the bridge, then hardens it and wires listeners, while
 * onResume re-blocks capture, re-polls the server capture policy on a worker thread and reruns the
 * environment checks. Load, network and capture events reach the private members through the
 * static one-line bridges at the end. Renderer-crash state survives recreate() in a static map
 * keyed by task id. Pen button state from key and motion events is merged and pushed to the page
 * only when it changes.
 */
package com.gallelia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import app.downloads.notification.CallGuard;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import guards.PluginPermissionGuard;
import webmessage.CappedWebMessageListener;

public class MainActivity extends BridgeActivity {

    /**
     * Upper bound, in percent, for WebView text zoom; capTextZoom pairs it with a lower bound of
     * 85.
     */
    private static final int MAX_TEXT_ZOOM = 115;
    private static final String PLATFORM_ORIGIN = "https://lumen.example/";
    /**
     * Static so the state written by onRendererGone outlives the instance that recreate()
     * replaces; every access goes through recovery(), which synchronizes on the map.
     */
    private static final java.util.Map<Integer, RendererRecovery> recoveries = new java.util.HashMap<>();

    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    private android.app.AlertDialog guardDialog;
    /**
     * Filled by trace() and shown in the blank-screen diagnostic; trace() stops appending once it
     * passes 1500 characters.
     */
    private final StringBuilder loadTrace = new StringBuilder();
    private final long launchedAt = System.currentTimeMillis();
    /**
     * Set through markPlatformShown and markOfflineShown; both block the offline timeout and the
     * diagnostic dialog.
     */
    private volatile boolean platformShown = false;
    private volatile boolean offlineShown = false;
    /**
     * Set when showOfflineScreens starts loading the error page, so offlineTimeoutCheck does not
     * start a second fallback.
     */
    private boolean offlineRequested = false;
    private boolean diagnosticShown = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean networkValidated = false;
    /**
     * Generation counter: each refreshCapturePolicy takes a new number, and a poll result is
     * applied only if its number is still the latest.
     */
    private final AtomicInteger captureCheck = new AtomicInteger();
    /**
     * Mirrors the last FLAG_SECURE decision; while true, emitCapture forwards nothing to the page.
     */
    private volatile boolean captureAllowed = false;
    /**
     * penKeyHeld comes from stylus key events, penMotionHeld from motion events, and penHeldSent
     * is the last combined value pushed to the page, used to skip repeats.
     */
    private boolean penKeyHeld = false;
    private boolean penMotionHeld = false;
    private boolean penHeldSent = false;
    private static final String CAPTURE_POLICY_URL = "https://lumen.example/api/app/capture-policy";

    /**
     * Typed as Object and only assigned or cast to Activity.ScreenCaptureCallback inside the API
     * 34 checks in onStart and onStop.
     */
    private Object screenCaptureCallback;

    /**
     * allow=true clears FLAG_SECURE so screenshots and recording work, and false sets it again.
     * Callers run it on the UI thread, since window flags are changed here.
     */
    private void applyCaptureAllowed(boolean allow) {
        captureAllowed = allow;
        if (allow) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void capTextZoom(android.webkit.WebView wv) {
        // Follows the system font scale but clamps it to 85..115. Example: fontScale 1.3 gives 130
        // and is set to 115, 0.8 gives 80 and is set to 85, and 1.0 stays at 100.
        int scale = Math.round(getResources().getConfiguration().fontScale * 100f);
        wv.getSettings().setTextZoom(Math.max(85, Math.min(MAX_TEXT_ZOOM, scale)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before the bridge exists, so the window is protected from its first
        // frame until a policy poll allows capture.
        getWindow().setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        );
        // Plugins are registered before super.onCreate, which builds the bridge with the plugins
        // registered so far.
        registerPlugin(OfflineVaultPlugin.class);
        registerPlugin(AppLockPlugin.class);
        registerPlugin(AppScreenPlugin.class);
        registerPlugin(AppIdentityPlugin.class);
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        // Runs right after the bridge is built, so the client, interfaces and message listener are
        // replaced before the listeners below are added.
        hardenBridge();
        // Capacitor replaces the bridge's listener list after the plugins load, so the vault's
        // page-start listener is registered here, on the built bridge.
        if (getBridge() != null) {
            getBridge().addWebViewListener(new MainWebViewListener(1, getBridge().getPlugin("OfflineVault").getInstance()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && getBridge() != null && getBridge().getWebView() != null) {
            Api34Helper.markSensitiveForAccessibility(getBridge().getWebView());
        }
        // Order matters: the guard check may blank the WebView, then offline handling and the
        // download handler are wired, and last any state left by a renderer crash in the previous
        // instance of this task is consumed.
        enforceDeviceGuard();
        openOfflineScreensWhenOffline();
        openDownloadsInBrowser();
        resumeAfterRendererGone();
    }

    private void createNotificationChannel() {
        // No channels exist before Android O. An existing channel is left alone, and the helpers
        // configure a new one before it is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
        if (nm == null || PlatformHelper.getPlatformChannel(nm) != null) return;
        android.app.NotificationChannel ch = PlatformHelper.createPlatformChannel();
        PlatformHelper.setChannelDescription(ch);
        PlatformHelper.enableChannelLights(ch);
        PlatformHelper.applyChannelLightColor(ch);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-blocks capture and polls again, so capture allowed earlier is withdrawn
        // until the server confirms it again.
        refreshCapturePolicy();
        android.content.Context appCtx = getApplicationContext();
        // The environment checks run on a worker thread; a finding returns to the UI thread
        // through runOnUiThread.
        new Thread(() -> deviceGuardCheck(appCtx), "rm-guard").start();
    }

    /**
     * Instrumentation findings take precedence: the emulator check runs only when no
     * instrumentation reason was found, and a null reason shows nothing.
     */
    private void deviceGuardCheck(android.content.Context appCtx) {
        String reason = EnvironmentChecker.detectInstrumentation();
        if (reason == null && EnvironmentChecker.isEmulator(appCtx)) reason = "emulator";
        if (reason != null) {
            String r = reason;
            runOnUiThread(() -> showGuardOnUi(r));
        }
    }

    /**
     * Fires rm-net-validated in the page; reached through notifyNetworkValidated on the main
     * handler and skipped once the activity is destroyed or the bridge is gone.
     */
    private void dispatchNetValidated() {
        if (isDestroyed() || getBridge() == null) return;
        android.webkit.WebView wv = getBridge().getWebView();
        if (wv != null) wv.evaluateJavascript("window.dispatchEvent(new Event('rm-net-validated'))", null);
    }

    private void showGuardOnUi(String reason) { showGuard(reason); }

    public void refreshCapturePolicy() {
        // Capture is blocked right away, before the cookie is read. With no session cookie, or if
        // reading it throws, no poll starts and capture stays blocked.
        final int myCheck = captureCheck.incrementAndGet();
        runOnUiThread(() -> disallowCapture());
        String cookie;
        try {
            cookie = android.webkit.CookieManager.getInstance().getCookie("https://lumen.example");
        } catch (Throwable t) {
            return;
        }
        if (cookie == null || cookie.isEmpty()) return;
        new Thread(() -> refreshCapturePolicyTask(cookie, myCheck), "rm-capture-policy").start();
    }

    private void disallowCapture() { applyCaptureAllowed(false); }

    /**
     * allow starts false, so a non-200 status, a timeout, unparsable JSON or any other exception
     * all end as refusal. Redirects are not followed, so a 3xx response also counts as refusal.
     */
    private void refreshCapturePolicyTask(String cookie, int myCheck) {
        boolean allow = false;
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(CAPTURE_POLICY_URL).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() == 200) {
                boolean parsed;
                try (java.io.InputStream in = conn.getInputStream()) {
                    // Only the first 256 bytes of the policy are read
                    byte[] buf = new byte[256];
                    int n = 0, r;
                    while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
                    String body = new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8);
                    org.json.JSONObject json = new org.json.JSONObject(body);
                    // Only a JSON boolean true allows capture; "true" as a string or 1 leaves it
                    // false.
                    parsed = Boolean.TRUE.equals(json.opt("allow"));
                }
                allow = parsed;
            }
        } catch (Throwable ignore) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        boolean polled = allow;
        // A stale result is dropped. Example: polls 1 and 2 are in flight, poll 1 finishes after
        // captureCheck became 2, so only poll 2's answer is applied.
        runOnUiThread(() -> { if (myCheck == captureCheck.get()) applyCaptureAllowed(polled); });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus loss both held flags are reset and the page is told the button is up, so it
        // does not stay down while this window gets no further events.
        if (!hasFocus) {
            penKeyHeld = false;
            penMotionHeld = false;
            publishPenHeld();
        }
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Key tokens are kept only while fewer than three reports have been sent, at most 40
        // entries, and back and volume keys are skipped. Example: key code 100 pressed with scan
        // code 300 gives "K100ds300".
        if (penDiagnostics.reportsSent < 3) {
            int kc = event.getKeyCode();
            if (kc != android.view.KeyEvent.KEYCODE_BACK
                    && kc != android.view.KeyEvent.KEYCODE_VOLUME_DOWN
                    && kc != android.view.KeyEvent.KEYCODE_VOLUME_UP) {
                String tok = "K" + event.getKeyCode()
                        + (event.getAction() == android.view.KeyEvent.ACTION_DOWN ? "d"
                                : event.getAction() == android.view.KeyEvent.ACTION_UP ? "u" : "m")
                        + "s" + event.getScanCode();
                if (penDiagnostics.entries.size() < 40) penDiagnostics.entries.add(tok);
            }
        }
        int kc = event.getKeyCode();
        // Only the three stylus button key codes change penKeyHeld; actions other than down and up
        // keep it. The event still goes on to normal dispatch.
        if (kc == android.view.KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY
                || kc == android.view.KeyEvent.KEYCODE_STYLUS_BUTTON_SECONDARY
                || kc == android.view.KeyEvent.KEYCODE_STYLUS_BUTTON_TERTIARY) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) penKeyHeld = true;
            else if (event.getAction() == android.view.KeyEvent.ACTION_UP) penKeyHeld = false;
            publishPenHeld();
        }
        return super.dispatchKeyEvent(event);
    }

    private void publishPenHeld() {
        // The page sees one combined state: held if either the key path or the motion path reports
        // a button. window.__rmPenKey is set and rm-pen-button fires with detail.down.
        boolean held = penKeyHeld || penMotionHeld;
        if (held == penHeldSent) return;
        penHeldSent = held;
        android.webkit.WebView wv = (getBridge() == null) ? null : getBridge().getWebView();
        if (wv != null) {
            wv.evaluateJavascript("window.__rmPenKey=" + held + ";window.dispatchEvent(new CustomEvent('rm-pen-button',{detail:{down:" + held + "}}))", null);
        }
    }

    /**
     * Holds the pending tokens, the count of sent reports and the time of the last report; it is
     * created with the other field initializers, before any event arrives.
     */
    private final PenDiagnostics penDiagnostics = new PenDiagnostics(this);

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Pen button press and release events are consumed by dispatchPen; every other event goes
        // through dispatchPlain, which may rewrite it.
        if (dispatchPen('T', ev)) return true;
        return dispatchPlain('T', ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent ev) {
        if (dispatchPen('G', ev)) return true;
        return dispatchPlain('G', ev);
    }

    private boolean dispatchPen(char which, android.view.MotionEvent ev) {
        // held stays null for non-pen events, and then nothing changes. The checks run in order:
        // press or release read the button bits, action codes 211 and 213 count as held, 212, up,
        // cancel and hover exit count as released, then any set button bit, and last an eraser
        // tool.
        Boolean held = null;
        if (CaptureStore.isPenEvent(ev)) {
            int action = ev.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_BUTTON_PRESS
                    || action == android.view.MotionEvent.ACTION_BUTTON_RELEASE) {
                // After a press or release, held reflects the bits still set. Example: releasing
                // one of two pressed buttons leaves the other bit set, so held stays true.
                held = (ev.getButtonState() & (
                        android.view.MotionEvent.BUTTON_SECONDARY
                                | android.view.MotionEvent.BUTTON_TERTIARY
                                | android.view.MotionEvent.BUTTON_STYLUS_PRIMARY
                                | android.view.MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0;
            } else if (action == 211 || action == 213) {
                held = true;
            } else if (action == 212 || action == android.view.MotionEvent.ACTION_UP
                    || action == android.view.MotionEvent.ACTION_CANCEL
                    || action == android.view.MotionEvent.ACTION_HOVER_EXIT) {
                held = false;
            } else if ((ev.getButtonState() & (
                    android.view.MotionEvent.BUTTON_SECONDARY
                            | android.view.MotionEvent.BUTTON_TERTIARY
                            | android.view.MotionEvent.BUTTON_STYLUS_PRIMARY
                            | android.view.MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) {
                held = true;
            } else {
                // With no button bits set, an eraser tool on any pointer counts as held; a plain
                // stylus tip counts as released.
                boolean eraser = false;
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    if (ev.getToolType(i) == android.view.MotionEvent.TOOL_TYPE_ERASER) {
                        eraser = true;
                        break;
                    }
                }
                held = eraser;
            }
        }
        if (held != null) {
            if (penDiagnostics.reportsSent < 3) {
                StringBuilder tb = new StringBuilder();
                for (int i = 0; i < ev.getPointerCount() && i < 3; i++) tb.append(ev.getToolType(i));
                int eab = ev.getActionButton();
                // Token: source char, masked action, tool types of up to three pointers, button
                // state and the action button if any. Example: touch action 2 with one stylus
                // pointer (type 2) and no buttons gives "Ta2t2b0".
                String tok = new StringBuilder().append(which).append("a").append(ev.getActionMasked())
                        .append("t").append(tb).append("b").append(ev.getButtonState())
                        .append((eab != 0) ? "ab" + eab : "")
                        .toString();
                if (penDiagnostics.entries.size() < 40) penDiagnostics.entries.add(tok);
                int action = ev.getActionMasked();
                // A report is attempted only at the end of a stroke, on up or code 212.
                boolean flush = (action == android.view.MotionEvent.ACTION_UP || action == 212);
                long nowUp = android.os.SystemClock.uptimeMillis();
                // Collected pen events are reported at most every 4 seconds
                if (flush && nowUp - penDiagnostics.lastReportAt > 4000L) {
                    BridgeActivity act = penDiagnostics.activity;
                    if (!penDiagnostics.entries.isEmpty()) {
                        android.webkit.WebView wv = (act.getBridge() == null) ? null : act.getBridge().getWebView();
                        if (wv != null) {
                            // reportsSent rises only when a report is actually sent. After three
                            // reports, collection stops for this activity instance. Entries are
                            // kept if no WebView is available.
                            penDiagnostics.reportsSent++;
                            penDiagnostics.lastReportAt = nowUp;
                            String line = android.text.TextUtils.join(" ", penDiagnostics.entries);
                            // The tokens and model are spliced into single-quoted JavaScript, so
                            // they are cut down to letters, digits and spaces, and for the model
                            // also underscore and hyphen, which keeps them from ending the string.
                            String safeLine = line.replaceAll("[^A-Za-z0-9 ]", "");
                            penDiagnostics.entries.clear();
                            String model = android.os.Build.MODEL;
                            if (model == null) model = "";
                            String safeModel = model.replaceAll("[^A-Za-z0-9 _-]", "");
                            int sdk = android.os.Build.VERSION.SDK_INT;
                            String msg = "pen-diag " + safeModel + " sdk" + sdk;
                            // The page sends the report itself with same-origin credentials,
                            // appending up to 280 characters from window.__rmPenPage; fetch and
                            // script errors are swallowed.
                            String jsStr = "(function(){try{var page=(window.__rmPenPage||[]).join(' ').slice(0,280);"
                                    + "fetch('/api/app/client-error',{method:'POST',credentials:'same-origin',keepalive:true,"
                                    + "headers:{'Content-Type':'application/json'},"
                                    + "body:JSON.stringify({where:'pen',name:'" + msg + "',message:'page '+page,stack:'" + safeLine + "',path:location.pathname})"
                                    + "}).catch(function(){});}catch(e){}})()";
                            wv.evaluateJavascript(jsStr, null);
                        }
                    }
                }
            }
            // Updated for every pen event, not only button events, so the last pen event decides
            // the motion half of the held state.
            penMotionHeld = held;
            publishPenHeld();
            int action = ev.getActionMasked();
            // Only pen button press and release are consumed; everything else still reaches normal
            // dispatch.
            if ((action == android.view.MotionEvent.ACTION_BUTTON_PRESS
                    || action == android.view.MotionEvent.ACTION_BUTTON_RELEASE)
                    && CaptureStore.isPenEvent(ev)) return true;
        }
        return false;
    }

    private boolean dispatchPlain(char which, android.view.MotionEvent ev) {
        // Pen events are rebuilt only when needed: codes 211, 212 and 213 become down, up and
        // move, the four button bits are cleared, and every pointer's tool type is forced to
        // stylus. Any other event is passed on unchanged.
        android.view.MotionEvent out = ev;
        // Pen events are passed on as plain stylus events without the button bits
        if (CaptureStore.isPenEvent(ev)) {
            int action = ev.getAction();
            int code = action & android.view.MotionEvent.ACTION_MASK;
            int mp;
            switch (code) {
                case 211: mp = android.view.MotionEvent.ACTION_DOWN; break;
                case 212: mp = android.view.MotionEvent.ACTION_UP; break;
                case 213: mp = android.view.MotionEvent.ACTION_MOVE; break;
                default: mp = -1; break;
            }
            int bs = ev.getButtonState();
            int clearMask = android.view.MotionEvent.BUTTON_SECONDARY | android.view.MotionEvent.BUTTON_TERTIARY
                    | android.view.MotionEvent.BUTTON_STYLUS_PRIMARY | android.view.MotionEvent.BUTTON_STYLUS_SECONDARY;
            boolean clearBtn = (bs & clearMask) != 0;
            boolean clearTool = false;
            for (int i = 0; i < ev.getPointerCount(); i++) {
                if (ev.getToolType(i) != android.view.MotionEvent.TOOL_TYPE_STYLUS) {
                    clearTool = true;
                    break;
                }
            }
            if (mp >= 0 || clearBtn || clearTool) {
                // The pointer index bits are kept and only the action code is swapped; & binds
                // before |. Example: code 211 on pointer 1 is 256|211 and becomes 256|ACTION_DOWN,
                // which is 256.
                int newActionCode = (mp >= 0) ? (action & android.view.MotionEvent.ACTION_POINTER_INDEX_MASK | mp) : action;
                int count = ev.getPointerCount();
                android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[count];
                android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[count];
                for (int i = 0; i < count; i++) {
                    props[i] = new android.view.MotionEvent.PointerProperties();
                    ev.getPointerProperties(i, props[i]);
                    props[i].toolType = android.view.MotionEvent.TOOL_TYPE_STYLUS;
                    coords[i] = new android.view.MotionEvent.PointerCoords();
                    ev.getPointerCoords(i, coords[i]);
                }
                // The rebuilt event is owned here and recycled in the finally block after
                // dispatch; the original event is never recycled.
                out = android.view.MotionEvent.obtain(
                        ev.getDownTime(), ev.getEventTime(), newActionCode,
                        count, props, coords, ev.getMetaState(),
                        bs & ~clearMask, ev.getXPrecision(), ev.getYPrecision(),
                        ev.getDeviceId(), ev.getEdgeFlags(), ev.getSource(), ev.getFlags());
            }
        }
        try {
            // 'T' takes the touch path, any other char the generic-motion path.
            return (which == 'T') ? super.dispatchTouchEvent(out) : super.dispatchGenericMotionEvent(out);
        } finally {
            if (out != ev) out.recycle();
        }
    }

    private void enforceDeviceGuard() {
        // The signature and emulator result is cached in EnvironmentChecker's static fields, so it
        // is computed once per process. A debuggable build skips the signature check and keeps
        // "tampered".
        if (!EnvironmentChecker.checked) {
            boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            String fail = "tampered";
            if (!debuggable) {
                // A failed signature lookup is treated like a mismatching signature
                boolean matched = false;
                try {
                    for (String hash : EnvironmentChecker.getSignatureHashes(this)) {
                        // The allow list is comma-separated; each entry is trimmed and compared
                        // case-insensitively with every signing hash until one matches.
                        for (String allowedHash : "83F60AA92E82EF22F5F8448ECE1797160B3D3F66D47D6DF1E021F4FEEB398D0D".split(",")) {
                            if (hash.equalsIgnoreCase(allowedHash.trim())) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched) break;
                    }
                } catch (Throwable t) {
                    matched = false;
                }
                // The emulator check runs only after a signature match; without a match the reason
                // stays "tampered".
                if (matched) fail = EnvironmentChecker.isEmulator(this) ? "emulator" : null;
            }
            EnvironmentChecker.cachedValue = fail;
            EnvironmentChecker.checked = true;
        }
        // A cached failure wins; otherwise instrumentation detection runs again on each call, and
        // only a null result lets the app continue.
        String reason = (EnvironmentChecker.cachedValue != null)
                ? EnvironmentChecker.cachedValue : EnvironmentChecker.detectInstrumentation();
        if (reason == null) return;
        showGuard(reason);
    }

    private void setWebViewOnline() {
        // Posted to the main handler because network callbacks arrive off the main thread, while
        // the WebView must be touched on its own thread.
        mainHandler.post(() -> updateWebViewNetwork());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The capture callback is registered once per start on API 34+. If registration throws,
        // the field stays null, so onStop does not try to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallback == null) {
            try {
                ScreenCaptureListener cb = new ScreenCaptureListener(this);
                registerScreenCaptureCallback(getMainExecutor(), cb);
                screenCaptureCallback = cb;
            } catch (Throwable t) {
                screenCaptureCallback = null;
            }
        }
    }

    @Override
    public void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallback != null) {
            try {
                // Exceptions are ignored, and the field is cleared either way, so the next onStart
                // registers afresh.
                unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenCaptureCallback);
            } catch (Throwable t) {
            }
        }
        screenCaptureCallback = null;
        super.onStop();
    }

    private void emitCapture(String kind) {
        // Nothing is forwarded while capture is allowed. The event is posted to the WebView, and
        // kind is spliced unescaped into the script; invokeEmitScreenshot passes "screenshot".
        if (captureAllowed) return;
        if (getBridge() == null) return;
        android.webkit.WebView wv = getBridge().getWebView();
        if (wv == null) return;
        String safe = "window.dispatchEvent(new CustomEvent('rm-native-capture',"
                + "{detail:{kind:'" + kind + "',platform:'android'}}))";
        wv.post(() -> wv.evaluateJavascript(safe, null));
    }

    private void hardenBridge() {
        // Steps: remove two Capacitor JavaScript interfaces, install MediaBlockingWebViewClient,
        // move bridge messages to a web message listener limited to trusted origins, and register
        // the injected bridge script at document start. CallGuard.state is 1 when the listener
        // replaced androidBridge, 0 when the handler could not be read or the listener was not
        // added, and 2 with the legacy bridge or no listener support.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        android.webkit.WebView wv = getBridge().getWebView();
        wv.removeJavascriptInterface("CapacitorHttpAndroidInterface");
        wv.removeJavascriptInterface("CapacitorCookiesAndroidInterface");
        getBridge().setWebViewClient(
                new MediaBlockingWebViewClient(getBridge()));
        Bridge bridge = getBridge();
        android.webkit.WebView mw = (bridge == null) ? null : bridge.getWebView();
        if (mw != null) {
            if (!bridge.getConfig().isUsingLegacyBridge()
                    && WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                MessageHandler handler;
                try {
                    // msgHandler is a private Bridge field read by reflection; any failure leaves
                    // handler null, which sets state 0.
                    java.lang.reflect.Field f = Bridge.class.getDeclaredField("msgHandler");
                    f.setAccessible(true);
                    handler = (MessageHandler) f.get(bridge);
                } catch (Throwable t) {
                    handler = null;
                }
                if (handler == null) {
                    CallGuard.state = 0;
                } else {
                    Set<String> allowed = PluginPermissionGuard.trustedOrigins(bridge);
                    CappedWebMessageListener listener = new CappedWebMessageListener(2, handler);
                    boolean added;
                    try {
                        WebViewCompat.addWebMessageListener(mw, "androidBridge", allowed, listener);
                        added = true;
                    } catch (RuntimeException ex) {
                        added = false;
                    }
                    if (added) {
                        // androidBridge is removed only after addWebMessageListener returned
                        // without throwing. If it threw, the interface is kept.
                        mw.removeJavascriptInterface("androidBridge");
                        CallGuard.state = 1;
                    } else {
                        CallGuard.state = 0;
                    }
                }
            } else {
                CallGuard.state = 2;
            }
        }
        android.webkit.WebView sw = (getBridge() == null) ? null : getBridge().getWebView();
        if (sw != null && WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                java.lang.reflect.Method getInjector = Bridge.class.getDeclaredMethod("getJSInjector");
                getInjector.setAccessible(true);
                Object injector = getInjector.invoke(getBridge());
                if (injector != null) {
                    java.lang.reflect.Method getString = injector.getClass().getDeclaredMethod("getScriptString");
                    getString.setAccessible(true);
                    String injected = (String) getString.invoke(injector);
                    if (injected != null && !injected.isEmpty()) {
                        String scheme = getBridge().getScheme() == null ? "https" : getBridge().getScheme().toLowerCase(Locale.ROOT);
                        String host = getBridge().getHost() == null ? "localhost" : getBridge().getHost().toLowerCase(Locale.ROOT);
                        WebViewCompat.addDocumentStartJavaScript(sw, injected, Collections.singleton(scheme + "://" + host));
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        // Uses the WebView read at the top; the early return already ensured it is not null.
        capTextZoom(wv);
    }

    private void trace(String ev, String u) {
        // The time since launch is shown in seconds with one decimal through integer division.
        // Example: 2345 ms becomes 23, then 2.3, giving "2.3s net=yes -". The URL loses its
        // http(s) scheme and is cut to 60 characters.
        if (loadTrace.length() > 1500) return;
        String s = (u == null) ? "-" : u.replaceFirst("^https?://", "");
        if (s.length() > 60) s = s.substring(0, 60);
        loadTrace.append((System.currentTimeMillis() - launchedAt) / 100 / 10.0)
                 .append('s').append(' ').append(ev).append(' ').append(s).append('\n');
    }

    private void showDiagnosticIfStillBlank() {
        // Shown at most once, and only if neither the platform nor the offline page has reported
        // being shown and no guard dialog is up. The report lists OS level, device, WebView
        // package, current URL, progress, visibility and the load trace, and the neutral button
        // copies it to the clipboard.
        if (isFinishing() || isDestroyed()) return;
        if (diagnosticShown || offlineShown || platformShown) return;
        if (guardDialog != null && guardDialog.isShowing()) return;
        diagnosticShown = true;
        final android.webkit.WebView wv = (getBridge() == null) ? null : getBridge().getWebView();
        String wvpkg = "?";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.content.pm.PackageInfo pi = android.webkit.WebView.getCurrentWebViewPackage();
                if (pi != null) wvpkg = pi.packageName + " " + pi.versionName;
            }
        } catch (Throwable ignore) {
        }
        final String report = "انسخ هالكلام وابعتو للدعم:\n\n"
                + "android " + Build.VERSION.SDK_INT + " · " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "webview " + wvpkg + "\n"
                + "url " + ((wv == null) ? "-" : wv.getUrl()) + " · " + ((wv == null) ? "-" : wv.getProgress()) + "%\n"
                + "visible " + ((wv != null && wv.getVisibility() == android.view.View.VISIBLE)) + "\n"
                + loadTrace;
        new android.app.AlertDialog.Builder(this)
                .setTitle("التطبيق ما قدر يفتح الشاشة")
                .setMessage(report)
                .setPositiveButton("إغلاق", null)
                .setNeutralButton("نسخ", (d, w) -> {
                    android.content.ClipboardManager cm = getSystemService(android.content.ClipboardManager.class);
                    if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("Lumen", report));
                })
                .show();
    }

    private void openOfflineScreensWhenOffline() {
        // Registers the load listener of kind 0, sets the WebView's initial network state, starts
        // watching the default network and schedules the timeout check: 15 s when online, 8 s when
        // offline.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().addWebViewListener(new MainWebViewListener(0, this));
        boolean online = hasInternet();
        trace(online ? "net=yes" : "net=no", null);
        getBridge().getWebView().setNetworkAvailable(online);
        watchNetwork();
        mainHandler.postDelayed(() -> offlineTimeoutCheck(), online ? 15000L : 8000L);
    }

    private void offlineTimeoutCheck() {
        if (isFinishing() || isDestroyed()) return;
        // Falls back only if nothing was shown and no fallback has started yet.
        if (getBridge() == null || platformShown || offlineShown || offlineRequested) return;
        trace("timeout", null);
        showOfflineScreens();
    }

    private void showOfflineScreens() {
        // With no error URL configured there is no fallback. Otherwise the current load is
        // stopped, the error page loaded, and the blank-screen diagnostic scheduled 8 s later.
        String errUrl = getBridge().getErrorUrl();
        if (errUrl == null) return;
        offlineRequested = true;
        trace("open-offline", errUrl);
        android.webkit.WebView wv = getBridge().getWebView();
        wv.stopLoading();
        wv.loadUrl(errUrl);
        mainHandler.postDelayed(() -> showDiagnosticIfStillBlank(), 8000L);
    }

    private void notifyNetworkValidated() {
        mainHandler.post(() -> dispatchNetValidated());
    }

    private boolean isOfflineUrl(String url) {
        String err = (getBridge() == null) ? null : getBridge().getErrorUrl();
        // Prefix match, so the error page with a query or fragment still counts as offline.
        return err != null && url != null && url.startsWith(err);
    }

    private RendererRecovery recovery() {
        synchronized (recoveries) {
            // Returns this task's entry, creating it on first use, so a recreated activity in the
            // same task finds what the crashed one stored.
            RendererRecovery r = recoveries.get(getTaskId());
            if (r == null) {
                r = new RendererRecovery();
                recoveries.put(getTaskId(), r);
            }
            return r;
        }
    }

    private boolean onRendererGone(android.webkit.WebView wv) {
        String url = (wv == null) ? null : wv.getUrl();
        trace("renderer-gone", url);
        long now = android.os.SystemClock.elapsedRealtime();
        RendererRecovery r = recovery();
        // A second crash within 20 seconds falls back to the offline screens
        boolean crashLoop = r.lastCrashAt != 0 && now - r.lastCrashAt < 20000;
        r.lastCrashAt = now;
        boolean fallback = crashLoop || isOfflineUrl(url) || !hasInternet();
        r.offlineFallback = fallback;
        // A reload URL is kept only for pages under the platform origin and only without fallback;
        // otherwise the recreated activity loads its default start page.
        r.reloadUrl = (fallback || url == null || !url.startsWith(PLATFORM_ORIGIN)) ? null : url;
        // recreate() is posted, not called inline, so it runs after the crash callback has
        // returned.
        mainHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) recreate();
        });
        return true;
    }

    private void resumeAfterRendererGone() {
        // The state is read and cleared before the bridge check, so it is acted on at most once
        // even if the bridge is missing.
        RendererRecovery r = recovery();
        String url = r.reloadUrl;
        boolean fallback = r.offlineFallback;
        r.reloadUrl = null;
        r.offlineFallback = false;
        if (getBridge() == null || getBridge().getWebView() == null) return;
        if (fallback) {
            showOfflineScreens();
        } else if (url != null) {
            trace("recover", url);
            getBridge().getWebView().loadUrl(url);
        }
    }

    private void watchNetwork() {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // At most one callback is registered; if registration throws, the field is reset so a
            // later call can try again.
            if (cm == null || networkCallback != null) return;
            networkCallback = new NetworkCallbackAdapter(NetworkCallbackAdapter.KIND_MAIN, this);
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            networkCallback = null;
        }
    }

    private void updateWebViewNetwork() {
        if (isDestroyed() || getBridge() == null || getBridge().getWebView() == null) return;
        // Re-reads connectivity each time instead of trusting the callback's arguments.
        getBridge().getWebView().setNetworkAvailable(hasInternet());
    }

    private boolean hasInternet() {
        // A missing service or an exception counts as online, no active network as offline;
        // otherwise the INTERNET capability decides, validated or not.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void openDownloadsInBrowser() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Downloads never run inside the WebView; the URL is handed to openInBrowser, which
        // ignores anything that is not https.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                openInBrowser(this, Uri.parse(url)));
    }

    private void showGuard(String reason) {
        // A second call while the dialog shows is ignored. The WebView is hidden and blanked
        // before the dialog, which can't be cancelled and whose only button closes the task. Any
        // reason other than "emulator" gets the tamper message.
        if (isFinishing() || isDestroyed()) return;
        if (guardDialog != null && guardDialog.isShowing()) return;
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setVisibility(android.view.View.INVISIBLE);
            getBridge().getWebView().loadUrl("about:blank");
        }
        String msg = reason.equals("emulator")
                ? "تطبيق Lumen بيشتغل على الموبايل أو التابلت فقط، مو على محاكي بالكمبيوتر. إذا كنت بتدرس عاللابتوب تواصل مع الإدارة."
                : "تطبيق Lumen ما بيشتغل على هالجهاز لأنو فيه أدوات بتقدر تتجاوز حماية المحتوى، أو إنو نسخة التطبيق معدّلة. نزّل التطبيق من lumen.example/app وجرّب مرة تانية.";
        guardDialog = new android.app.AlertDialog.Builder(this)
                .setTitle("ما فينا نفتح التطبيق هون")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("إغلاق", (d, w) -> finishAndRemoveTask())
                .show();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed so it does not outlive the window, and the network callback is
        // unregistered before teardown; errors while unregistering are ignored.
        if (guardDialog != null) guardDialog.dismiss();
        guardDialog = null;
        if (networkCallback != null) {
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                        getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
            }
            networkCallback = null;
        }
        super.onDestroy();
    }

    public static void openInBrowser(android.content.Context ctx, Uri uri) {
        // Only https URIs are opened, as browsable VIEW intents; a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK, and a missing handler or security error is ignored.
        if (ctx == null || uri == null || !"https".equals(uri.getScheme())) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            if (!(ctx instanceof android.app.Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        } catch (ActivityNotFoundException | SecurityException ignore) {
        }
    }

    // Static bridges for the helpers (listeners, callbacks and MainActivityTask), one line each
    // onto the private member of the same meaning.
    static void invokeTrace(MainActivity a, String ev, String url) { a.trace(ev, url); }
    static boolean invokeIsOfflineUrl(MainActivity a, String url) { return a.isOfflineUrl(url); }
    static void markOfflineShown(MainActivity a) { a.offlineShown = true; }
    static void markPlatformShown(MainActivity a) { a.platformShown = true; }
    static boolean invokeOnRendererGone(MainActivity a, android.webkit.WebView wv) { return a.onRendererGone(wv); }
    static void invokeSetWebViewOnline(MainActivity a) { a.setWebViewOnline(); }
    static boolean getNetworkValidated(MainActivity a) { return a.networkValidated; }
    static void setNetworkValidated(MainActivity a, boolean validated) { a.networkValidated = validated; }
    static void invokeNotifyNetworkValidated(MainActivity a) { a.notifyNetworkValidated(); }
    static void invokeEmitScreenshot(MainActivity a) { a.emitCapture("screenshot"); }
    static void invokeDisallowCapture(MainActivity a) { a.disallowCapture(); }
    static void invokeSetNetworkAvailable(MainActivity a) { a.updateWebViewNetwork(); }
    static void invokeShowDiagnosticIfStillBlank(MainActivity a) { a.showDiagnosticIfStillBlank(); }
    static void invokeOfflineTimeoutCheck(MainActivity a) { a.offlineTimeoutCheck(); }
    /**
     * Same guard as the post in onRendererGone, so a finishing or destroyed activity is never
     * recreated.
     */
    static void invokeRecreateIfNotFinishing(MainActivity a) { if (!a.isFinishing() && !a.isDestroyed()) a.recreate(); }
    static void invokeDispatchNetValidated(MainActivity a) { a.dispatchNetValidated(); }
}
