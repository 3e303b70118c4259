/*
 * Capacitor plugin that produces an Android Keystore key attestation for a challenge supplied by
 * the page. attest checks the challenge and that the WebView is showing the platform origin, then
 * generates a throwaway EC P-256 signing key on its own thread with the challenge bound in. It
 * returns the key's certificate chain as base64 strings and deletes the key afterwards, whatever
 * the outcome.
 */
package com.gallelia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import guards.PluginPermissionGuard;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(name = "AppIdentity")
public class AppIdentityPlugin extends Plugin {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PLATFORM_ORIGIN = "https://platform.example/";

    /** A URL read that times out or is interrupted counts as not on the platform page. */
    private boolean onPlatformPage() {
        String url = PluginPermissionGuard.currentUrl(getBridge());
        // Plain prefix match against the origin including its trailing slash, so a host whose name
        // only begins the same way does not match.
        return url != null && url.startsWith(PLATFORM_ORIGIN);
    }

    @PluginMethod
    public void attest(PluginCall call) {
        String challengeB64 = call.getString("challenge", "");
        final byte[] challenge;
        try {
            challenge = Base64.decode(challengeB64, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            call.reject("invalid challenge", "invalid");
            return;
        }
        // Bounds apply to the decoded bytes: a 16-byte challenge arrives as 24 base64 characters
        // with two padding characters and passes.
        if (challenge.length < 16 || challenge.length > 128) {
            call.reject("invalid challenge", "invalid");
            return;
        }
        if (!onPlatformPage()) {
            call.reject("not allowed here", "forbidden");
            return;
        }

        new Thread(() -> {
            // A fresh random alias per call keeps concurrent attestations apart and lets the
            // finally block delete exactly this call's key.
            String alias = "rm-attest-" + UUID.randomUUID();
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge)
                        .build();
                gen.initialize(spec);
                gen.generateKeyPair();
                KeyStore ks = KeyStore.getInstance(KEYSTORE);
                // The AndroidKeyStore provider must be loaded with a null parameter before entries
                // can be read.
                ks.load(null);
                Certificate[] chain = ks.getCertificateChain(alias);
                // A chain of fewer than two certificates is treated as no attestation and reported
                // as unsupported.
                if (chain == null || chain.length < 2) {
                    call.reject("no attestation", "unsupported");
                    return;
                }
                JSONArray out = new JSArray();
                // NO_WRAP keeps each certificate on a single line; the order is the one the
                // keystore returned.
                for (Certificate c : chain) out.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
                JSObject ret = new JSObject();
                ret.put("chain", out);
                call.resolve(ret);
            } catch (Throwable t) {
                // Any failure, including errors from key generation, is reported with the same
                // message and code.
                call.reject("attestation failed", "unsupported");
            } finally {
                // The attestation key must never linger in the keystore, on any path.
                try {
                    // This runs after resolve, after reject and after the early return for a short
                    // chain.
                    KeyStore ks = KeyStore.getInstance(KEYSTORE);
                    ks.load(null);
                    ks.deleteEntry(alias);
                } catch (Throwable ignored) {}
            }
        }, "rm-attest").start();
    }
}
