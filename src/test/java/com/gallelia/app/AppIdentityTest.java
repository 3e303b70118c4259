/*
 * Drives the AppIdentity plugin's attest call through the page's message bridge and checks what
 * comes back: a two-certificate chain whose leaf is signed by the root and holds a 256-bit EC key,
 * an AndroidKeyStore left with no keys, an "invalid" code for a short challenge, and a "forbidden"
 * code once the page has moved to another origin.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static com.gallelia.app.AppHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {

    /**
     * Base64 of a byte array of the given length; only the length changes between calls.
     */
    private static String challenge(int bytes) {
        return Base64.encodeToString(new byte[bytes], Base64.NO_WRAP);
    }

    @Test
    public void attestReturnsTheChainAndDeletesTheKey() throws Exception {
        MainActivity activity = AppHost.launchOn("https://platform.example/account");
        JSONArray chain = call(activity, "AppIdentity", "attest", "{\"challenge\":\"" + challenge(16) + "\"}")
                .getJSONObject("data").getJSONArray("chain");
        assertEquals(2, chain.length());
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate leaf = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(0), Base64.DEFAULT)));
        X509Certificate root = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(1), Base64.DEFAULT)));
        // verify throws when the leaf was not signed with the root's key, which fails the test.
        leaf.verify(root.getPublicKey());
        assertEquals(256, ((ECPublicKey) leaf.getPublicKey()).getParams().getCurve().getField().getFieldSize());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // With no alias left, the key made for this attestation was removed after use.
        // AppHost.prepare installed the provider that this store reads.
        assertFalse(ks.aliases().hasMoreElements());

        assertEquals("invalid", errorCode(call(activity, "AppIdentity", "attest", "{\"challenge\":\"" + challenge(15) + "\"}")));
        activity.getBridge().getWebView().loadUrl("https://lumen.example/");
        // The challenge is the same 16-byte one that succeeded, so only the changed page sets this
        // call apart.
        assertEquals("forbidden", errorCode(call(activity, "AppIdentity", "attest", "{\"challenge\":\"" + challenge(16) + "\"}")));
    }
}
