/*
 * Hooks WebView page events for two kinds of owner held in one untyped target. With kind 0 the
 * target is a MainActivity: each page event is traced with a short label and the current URL, a
 * committed page marks either the offline page or the platform as shown, and a renderer crash is
 * handed to the activity. With any other kind most events fall back to the base listener, but a
 * page start casts the target to OfflineVaultPlugin and stops its keep-alive service.
 */
package com.gallelia.app;

public final class MainWebViewListener extends com.getcapacitor.WebViewListener {
    public final Object target;
    public final int kind;

    @Override
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                MainActivity.invokeTrace(activity, "visible", url);
                // Offline URLs are tested first; null and about: URLs, such as about:blank, mark
                // nothing as shown.
                if (MainActivity.invokeIsOfflineUrl(activity, url)) {
                    MainActivity.markOfflineShown(activity);
                } else if (url == null || url.startsWith("about:")) {
                } else {
                    MainActivity.markPlatformShown(activity);
                }
                return;
            }
            default:
                super.onPageCommitVisible(view, url);
                return;
        }
    }

    @Override
    public void onPageLoaded(android.webkit.WebView webView) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                MainActivity.invokeTrace(activity, "loaded", webView.getUrl());
                return;
            default:
                super.onPageLoaded(webView);
                return;
        }
    }

    @Override
    public final void onPageStarted(android.webkit.WebView webView) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                MainActivity.invokeTrace(activity, "start", webView.getUrl());
                return;
            default:
                // Unlike the other callbacks, a page start with a non-zero kind never reaches the
                // base listener; the target must be an OfflineVaultPlugin or the cast throws.
                OfflineVaultPlugin vaultPlugin = (OfflineVaultPlugin) target;
                OfflineVaultPlugin.stopKeepAliveService(vaultPlugin);
                return;
        }
    }

    @Override
    public void onReceivedError(android.webkit.WebView webView) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                MainActivity.invokeTrace(activity, "error", webView.getUrl());
                return;
            default:
                super.onReceivedError(webView);
                return;
        }
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView webView) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                MainActivity.invokeTrace(activity, "http-error", webView.getUrl());
                return;
            default:
                super.onReceivedHttpError(webView);
                return;
        }
    }

    @Override
    public boolean onRenderProcessGone(android.webkit.WebView webView, android.webkit.RenderProcessGoneDetail detail) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                return MainActivity.invokeOnRendererGone(activity, webView);
            }
            default:
                return super.onRenderProcessGone(webView, detail);
        }
    }

    /**
     * The target's type must match kind, since every callback casts it without checking: a
     * MainActivity for kind 0.
     */
    public MainWebViewListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
