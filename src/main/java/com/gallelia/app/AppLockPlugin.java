/*
 * Capacitor plugin behind the JS app lock; every method first passes PluginPermissionGuard.
 * isAvailable combines API level, keyguard security, a failure flag and, on API 30 and later, a
 * BiometricManager check. authenticate repeats the device check, then builds and shows the system
 * prompt on the UI thread and hands the outcome to BiometricAuthCallback. If building or showing
 * the prompt throws, it sets promptBroken, which makes later isAvailable calls report unavailable.
 * The enabled flag is only stored and read here, never enforced.
 */
package com.gallelia.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import compat.BiometricHelper;

import guards.PluginPermissionGuard;

/**
 * Biometric app lock: the device-level availability check, the system biometric
 * prompt and the stored enabled flag.
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

    /**
     * Private preferences file holding the single "enabled" boolean, which is false when it has
     * never been set.
     */
    private static final String PREFS = "rm_app_lock";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean deviceSecure() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as an insecure device.
        return km != null && km.isDeviceSecure();
    }

    // Set once the system prompt fails to build or show; isAvailable then reports
    // unavailable.
    private volatile boolean promptBroken = false;

    // Whether biometric auth is currently possible: secure device, not known-broken
    // prompt, and on R+ a successful check by the biometric manager.
    @PluginMethod
    public void isAvailable(PluginCall call) {
        // When the guard refuses, this method returns without resolving or rejecting the call
        // itself.
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        JSObject ret = new JSObject();
        boolean available = false;
        try {
            // On API 29 this result decides alone; on API 30 and later the biometric manager must
            // also report success.
            boolean possible = !promptBroken && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && deviceSecure();
            if (possible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = getContext().getSystemService(BiometricManager.class);
                // A null manager is mapped to a hardware-unavailable code so that the comparison
                // yields false.
                available = (bm == null ? BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                        : BiometricHelper.canAuthenticate(bm)) == BiometricManager.BIOMETRIC_SUCCESS;
            } else {
                available = possible;
            }
        } catch (RuntimeException ignored) {}
        ret.put("available", available);
        call.resolve(ret);
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        JSObject ret = new JSObject();
        ret.put("enabled", prefs().getBoolean("enabled", false));
        call.resolve(ret);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        // Boolean.TRUE.equals turns a null value into false instead of throwing on unboxing.
        prefs().edit().putBoolean("enabled", Boolean.TRUE.equals(call.getBoolean("enabled", false))).apply();
        call.resolve();
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) return;
        // Device security is checked before anything touches the prompt API.
        boolean ok;
        try {
            ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deviceSecure();
        } catch (RuntimeException ignored) {
            ok = false;
        }
        // An activity is needed to reach the UI thread below; without one the call is rejected
        // like an insecure device.
        ok = ok && getActivity() != null;
        if (!ok) {
            call.reject("unavailable", "unavailable");
            return;
        }
        // Fallback subtitle when the page passes no reason.
        String reason = call.getString("reason", "افتح ClientApp");
        getActivity().runOnUiThread(() -> {
            try {
                BiometricPrompt.Builder b = new BiometricPrompt.Builder(getContext())
                        .setTitle(getContext().getString(R.string.app_name))
                        .setSubtitle(reason);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    BiometricHelper.configurePrompt(b);
                } else {
                    b.setDeviceCredentialAllowed(true);
                }
                // Callbacks are delivered on the main executor; BiometricAuthCallback receives the
                // call to settle.
                b.build().authenticate(new CancellationSignal(), getContext().getMainExecutor(),
                        new BiometricAuthCallback(call));
            } catch (RuntimeException linkage) {
                // The prompt cannot be used here; isAvailable reports unavailable from now on.
                promptBroken = true;
                // Uses the same code as the up-front check, so the page handles both cases alike.
                call.reject("unavailable", "unavailable");
            }
        });
    }

}
