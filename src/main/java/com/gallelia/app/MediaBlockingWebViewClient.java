/*
 * Keeps mediadelivery.net pages from loading as top-level documents while otherwise deferring to
 * Capacitor's bridge client. A main-frame request to that domain gets an empty 403 response and
 * its navigation is cancelled; main-frame navigations to the bridge's own scheme and host on the
 * default port load directly, except internal Capacitor paths, and all other requests go to the
 * bridge.
 */
package com.gallelia.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public final class MediaBlockingWebViewClient extends BridgeWebViewClient {
    public final Bridge bridge;

    public MediaBlockingWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public final android.webkit.WebResourceResponse shouldInterceptRequest(
            android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        // Only main-frame requests are blocked; subresources from the same hosts, including
        // requests made inside iframes, pass through.
        if (request != null && request.isForMainFrame() && isMediaDeliveryHost(request.getUrl())) {
            return new android.webkit.WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Forbidden",
                    java.util.Collections.<String, String>emptyMap(),
                    new java.io.ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        if (request != null && request.isForMainFrame() && isMediaDeliveryHost(request.getUrl())) {
            // Returning true cancels the navigation, so the WebView stays on its current page.
            return true;
        }

        // Top-level navigations to the app's own scheme and host (default port) load in the WebView;
        // internal Capacitor paths ("/_capacitor...") are left to the bridge.
        if (request != null && request.isForMainFrame()) {
            android.net.Uri url = request.getUrl();
            if (url != null && url.getHost() != null) {
                String scheme = bridge.getScheme();
                String host = bridge.getHost();
                if (scheme != null
                        && host != null
                        && scheme.equalsIgnoreCase(url.getScheme())
                        && host.equalsIgnoreCase(url.getHost())) {
                    int port = url.getPort();
                    // An explicit port, even on the app's own host, falls through to the bridge.
                    if (port == -1) {
                        String path = url.getPath();
                        if (path == null || !path.startsWith("/_capacitor")) {
                            return false;
                        }
                    }
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    public static boolean isMediaDeliveryHost(android.net.Uri url) {
        // Matching ignores case: CDN.MediaDelivery.net matches, as does any subdomain, but
        // notmediadelivery.net does not because the suffix check includes the dot.
        if (url == null || url.getHost() == null) return false;
        String host = url.getHost().toLowerCase(java.util.Locale.ROOT);
        return host.equals("mediadelivery.net") || host.endsWith(".mediadelivery.net");
    }
}
