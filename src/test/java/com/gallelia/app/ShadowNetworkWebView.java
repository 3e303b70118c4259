/*
 * Replaces WebView.setNetworkAvailable under Robolectric so tests can read back the last value
 * passed.
 */
package com.gallelia.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping what setNetworkAvailable was last told. */
@Implements(WebView.class)
public class ShadowNetworkWebView extends ShadowWebView {
    /**
     * Stays null until setNetworkAvailable is first called.
     */
    Boolean networkAvailable;

    @Implementation
    protected void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }
}
