package guards;

import android.net.Uri;

import app.downloads.notification.CallGuard;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lets a plugin call through only from a trusted page. With the capped web message listener in
 * place (CallGuard.state 1) the WebView already filters origins; otherwise the page now in the
 * WebView must be on one of the same trusted origins. A refused call is rejected here, so the
 * plugin method just returns.
 */
public final class PluginPermissionGuard {
    private PluginPermissionGuard() {
    }

    public static boolean isAllowed(Plugin plugin, PluginCall call) {
        if (CallGuard.state == 1) return true;
        Bridge bridge = plugin.getBridge();
        if (bridge != null && trustedOrigins(bridge).contains(originOf(currentUrl(bridge)))) return true;
        call.reject("not allowed here", "forbidden");
        return false;
    }

    /** https://lumen.example and the bridge's own scheme://host, lowercased. */
    public static Set<String> trustedOrigins(Bridge bridge) {
        HashSet<String> allowed = new HashSet<>();
        allowed.add("https://lumen.example");
        String scheme = bridge.getScheme() == null ? "https" : bridge.getScheme().toLowerCase(Locale.ROOT);
        String host = bridge.getHost() == null ? "localhost" : bridge.getHost().toLowerCase(Locale.ROOT);
        allowed.add(scheme + "://" + host);
        return allowed;
    }

    /**
     * WebView.getUrl must be read on the main thread, so the read is posted there and this thread
     * waits up to 2 seconds on the latch. A timeout or an interrupt gives null.
     */
    public static String currentUrl(Bridge bridge) {
        AtomicReference<String> holder = new AtomicReference<>(null);
        CountDownLatch latch = new CountDownLatch(1);
        bridge.executeOnMainThread(() -> {
            try {
                holder.set(bridge.getWebView().getUrl());
            } finally {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(2, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that await cleared, so code further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
        return holder.get();
    }

    /** scheme://host, lowercased, with the port when one is given; null for a URL without a host. */
    private static String originOf(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) return null;
        String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT);
        return uri.getPort() == -1 ? origin : origin + ":" + uri.getPort();
    }
}
