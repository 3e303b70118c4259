/*
 * Adapts a framework BiometricPrompt callback to a Capacitor PluginCall: success resolves the call
 * and any reported error rejects it.
 */
package com.gallelia.app;

import android.hardware.biometrics.BiometricPrompt;

import com.getcapacitor.PluginCall;

/**
 * Forwards biometric prompt results to the pending plugin call.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final PluginCall call;

    public BiometricAuthCallback(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        String message = String.valueOf(errString);
        // Every error code rejects with the same "cancelled" code, whatever its cause, and
        // errString becomes the rejection message.
        call.reject(message, "cancelled");
    }

    @Override
    public void onAuthenticationSucceeded(
        BiometricPrompt.AuthenticationResult result
    ) {
        call.resolve();
    }
}
