/*
 * Exercises the AppLock plugin from the platform page against Robolectric's keyguard and biometric
 * shadows. Availability follows whether the device is secured, and the enabled flag set by one
 * call is read back by the next. authenticate opens the system prompt and answers the page only
 * after the prompt's callback reports success or an error.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static com.gallelia.app.AppHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
    }

    /**
     * Marks the device secure and lets the biometric shadow accept the same
     * biometric-or-credential set that BiometricHelper uses for both the check and the prompt.
     */
    private void secureDevice() {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        BiometricManager bm = activity.getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(bm);
        shadow.setCanAuthenticate(true);
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    private boolean available() throws Exception {
        return call(activity, "AppLock", "isAvailable", "{}").getJSONObject("data").getBoolean("available");
    }

    @Test
    public void availabilityFollowsTheDeviceAndTheFlagIsStored() throws Exception {
        // Before secureDevice the shadows report an unsecured device, so the plugin answers false.
        assertFalse(available());
        secureDevice();
        assertTrue(available());

        assertFalse(call(activity, "AppLock", "isEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
        assertNull(errorCode(call(activity, "AppLock", "setEnabled", "{\"enabled\":true}")));
        assertTrue(call(activity, "AppLock", "isEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void authenticateShowsTheSystemPromptAndSettlesFromItsCallback() throws Exception {
        // Without a secured device, authenticate is refused at once with "unavailable", so call
        // can wait for that answer.
        assertEquals("unavailable", errorCode(call(activity, "AppLock", "authenticate", "{}")));

        secureDevice();
        // post instead of call: the answer comes only after the prompt is settled below, so
        // waiting for it here would run out of time.
        String callbackId = AppHost.post(activity, "AppLock", "authenticate", "{\"reason\":\"افتح دفترك\"}");
        AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The reason option becomes the prompt's subtitle, while the title stays fixed.
        assertEquals("افتح دفترك", prompt.getSubtitle());
        assertEquals("Lumen", prompt.getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertNull(errorCode(AppHost.answer(activity, callbackId)));

        callbackId = AppHost.post(activity, "AppLock", "authenticate", "{}");
        AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A cancel by the user maps to the "cancelled" code, and the prompt's own error text is
        // passed on as the message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled by user");
        JSONObject rejected = AppHost.answer(activity, callbackId);
        assertEquals("cancelled", errorCode(rejected));
        assertEquals("cancelled by user", rejected.getJSONObject("error").getString("message"));
    }
}
