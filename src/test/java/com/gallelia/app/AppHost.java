package com.gallelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import keystore.AndroidKeyStoreProvider;

/**
 * The host's part, which the platform does on a device and Robolectric does not: a WebView
 * package, the AndroidKeyStore provider and WorkManager's start-up provider. Then the launch, as
 * Android creates MainActivity, and the page's side of Capacitor's bridge.
 */
final class AppHost {
    static final String PLATFORM_PAGE = "https://lumen.example/library";
    private static int nextCallback = 0;

    private AppHost() {
    }

    static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreProvider.install();
        // WorkManager's process-wide state outlives a test: a new process for this run, then the
        // provider starts WorkManager.
        try {
            Class<?> network = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback");
            setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
            setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
            setStatic(androidx.startup.AppInitializer.class, "sInstance", null);
            setStatic(network, "cachedCapabilities", null);
            setStatic(network, "capabilitiesInitialized", false);
            setStatic(network, "isBlocked", null);
            java.lang.reflect.Field requests = network.getDeclaredField("requests");
            requests.setAccessible(true);
            ((java.util.Map<?, ?>) requests.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.gallelia.app.androidx-startup");
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The last launch, as Android drives it; get() follows a recreate. */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity launch() {
        prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launches, then puts the page on url, behind the device guard. */
    static MainActivity launchOn(String url) {
        MainActivity activity = launch();
        activity.getBridge().getWebView().loadUrl(url);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts the page's message for pluginId.methodName and waits for the answer to it. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, String options)
            throws Exception {
        return answer(activity, post(activity, pluginId, methodName, options));
    }

    /** Posts the page's message to androidBridge, as the page's Capacitor does; returns its callback id. */
    static String post(MainActivity activity, String pluginId, String methodName, String options)
            throws Exception {
        WebView wv = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge");
        String callbackId = "cb" + (++nextCallback);
        handler.postMessage(new JSONObject()
                .put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Waits for window.Capacitor.fromNative(..) with the answer to callbackId. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        WebView wv = activity.getBridge().getWebView();
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        for (int i = 0; i < 500; i++) {
            idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains(marker)) {
                return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** Idles the main looper until check holds, for at most 10 s. */
    static void await(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits for the guard's probes that onResume started, and for what they post. */
    static void awaitGuardProbe() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("rm-guard".equals(t.getName())) t.join(5000);
        }
        idle();
    }

    /** The device's network becomes validated: every registered network callback hears it. */
    static void networkUp(android.content.Context context) {
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int capability : new int[] {android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (android.net.ConnectivityManager.NetworkCallback cb : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(cm.getActiveNetwork());
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            cb.onBlockedStatusChanged(cm.getActiveNetwork(), false);
        }
    }

    /** The error code of a rejected call, or null when it succeeded. */
    static String errorCode(JSONObject answer) {
        JSONObject error = answer.optJSONObject("error");
        return answer.optBoolean("success") ? null : (error == null ? "" : error.optString("code"));
    }
}
