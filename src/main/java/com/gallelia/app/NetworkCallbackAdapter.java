package com.gallelia.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.capacitorjs.plugins.network.NetworkPlugin;

import i1.v_2;

import j0.t0_2;

import y4.h_2;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    /**
     * Only kind 0 is named. Other kinds: 1 takes t0_2, 2 takes p1.g, any other value takes y1.a_2.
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
            case 0:
                // This only refreshes the online state; validation arrives later through
                // onCapabilitiesChanged.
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
            case 0: {
                MainActivity activity = (MainActivity) target;
                // Null capabilities count as not validated.
                boolean validated = nc != null && nc.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // The old flag is read before it is overwritten, so only a false-to-true change
                // notifies. Repeated validated callbacks notify once.
                boolean becameValid = validated && !MainActivity.getNetworkValidated(activity);
                MainActivity.setNetworkValidated(activity, validated);
                // Runs on every change, including loss of validation.
                MainActivity.invokeSetWebViewOnline(activity);
                if (becameValid) MainActivity.invokeNotifyNetworkValidated(activity);
                return;
            }
            case 1: {
                h_2.e("network", network);
                h_2.e("networkCapabilities", nc);
                v_2.e().a(n1.l_2.a, "NetworkRequestConstraintController onCapabilitiesChanged callback");
                t0_2 ctrl = (t0_2) target;
                ctrl.g(n1.a_2.a);
                return;
            }
            case 2: {
                h_2.e("network", network);
                h_2.e("capabilities", nc);
                v_2.e().a(p1.h_2.a, "Network capabilities changed: " + nc);
                p1.g tracker = (p1.g) target;
                n1.f_2 state;
                // Below API 28 the passed capabilities are ignored and state is recomputed from
                // tracker.f.
                if (Build.VERSION.SDK_INT >= 28) {
                    // Metered is the inverse of NOT_METERED: a network lacking that capability
                    // counts as metered.
                    state = new n1.f_2(
                            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                    );
                } else {
                    state = p1.h_2.a(tracker.f);
                }
                tracker.b(state);
                return;
            }
            default:
                super.onCapabilitiesChanged(network, nc);
                // This kind passes false here and true from onLost.
                NetworkPlugin.c((NetworkPlugin) ((y1.a_2) target).a.c, false);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                // Clearing the flag lets the next validated callback count as a fresh transition
                // and notify again.
                MainActivity.setNetworkValidated(activity, false);
                MainActivity.invokeSetWebViewOnline(activity);
                return;
            }
            case 1:
                h_2.e("network", network);
                v_2.e().a(n1.l_2.a, "NetworkRequestConstraintController onLost callback");
                t0_2 ctrl = (t0_2) target;
                ctrl.g(new n1.b_2(7));
                return;
            case 2: {
                h_2.e("network", network);
                v_2.e().a(p1.h_2.a, "Network connection lost");
                p1.g tracker = (p1.g) target;
                tracker.b(p1.h_2.a(tracker.f));
                return;
            }
            default:
                super.onLost(network);
                NetworkPlugin.c((NetworkPlugin) ((y1.a_2) target).a.c, true);
                return;
        }
    }

    /**
     * Shorthand for kind 1.
     */
    public NetworkCallbackAdapter(t0_2 target) {
        this.kind = 1;
        this.target = target;
    }
}
