/*
 * Forwards connectivity callbacks to a MainActivity when kind is KIND_MAIN. Every availability,
 * capability or loss event refreshes the web view's online state, and the activity's stored
 * validated flag is kept current so the validated notification fires only when a network goes from
 * unvalidated to validated.
 */
package com.gallelia.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    /**
     * Only kind 0 is named; it takes a MainActivity. Any other kind only calls the base callbacks.
     */
    public static final int KIND_MAIN = 0;

    public final Object target;
    public final int kind;

    public NetworkCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case KIND_MAIN:
                MainActivity.invokeSetWebViewOnline((MainActivity) target);
                return;
            default:
                super.onAvailable(network);
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
        switch (kind) {
            case KIND_MAIN: {
                MainActivity activity = (MainActivity) target;
                boolean validated = nc != null && nc.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // Read before the flag is overwritten: with the stored flag false and VALIDATED
                // now present, the activity is notified once; later capability updates that stay
                // validated do not notify again. A null capabilities object counts as not
                // validated.
                boolean becameValid = validated && !MainActivity.getNetworkValidated(activity);
                MainActivity.setNetworkValidated(activity, validated);
                MainActivity.invokeSetWebViewOnline(activity);
                if (becameValid) MainActivity.invokeNotifyNetworkValidated(activity);
                return;
            }
            default:
                super.onCapabilitiesChanged(network, nc);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case KIND_MAIN: {
                MainActivity activity = (MainActivity) target;
                // Clearing the flag on loss lets the next validated network trigger the
                // notification again.
                MainActivity.setNetworkValidated(activity, false);
                MainActivity.invokeSetWebViewOnline(activity);
                return;
            }
            default:
                super.onLost(network);
                return;
        }
    }
}
