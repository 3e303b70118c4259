/*
 * Robolectric tests of the OfflineVault plugin, driven through bridge calls from the platform
 * page, checking the data and error codes it returns. A download follows begin, then put for each
 * named item, then commit, after which read, list, setExpiry and remove act on it; abort and
 * partial cover the staged state before a commit. Expiry and a sealed clock watermark in no-backup
 * storage both lock reads, and resetClock clears the clock lock. Also covered are edits and saved
 * UI state, wipeAll, opening the bundled offline page, and rejection of bad ids, bad item names
 * and foreign pages.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static com.gallelia.app.AppHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineVaultTest {
    /**
     * A lowercase UUID; the same value in upper case is rejected in the bad-ids test.
     */
    private static final String ID = "0f8e4c2a-1b3d-4e5f-8a9b-0c1d2e3f4a5b";
    private static final String OTHER = "aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee";
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
    }

    private JSONObject vault(String method, String options) throws Exception {
        return call(activity, "OfflineVault", method, options);
    }

    /**
     * The put call takes item data as Base64 with no line wrapping.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Stages a "meta" item and a "page1" item under the id and commits them with the given expiry,
     * asserting each step succeeds.
     */
    private void commitDownload(String id, long expiresAt) throws Exception {
        assertNull(errorCode(vault("begin", "{\"id\":\"" + id + "\"}")));
        assertNull(errorCode(vault("put", "{\"id\":\"" + id + "\",\"name\":\"meta\",\"data\":\"" + b64("{\"title\":\"T\"}") + "\"}")));
        assertNull(errorCode(vault("put", "{\"id\":\"" + id + "\",\"name\":\"page1\",\"data\":\"" + b64("page one") + "\"}")));
        assertNull(errorCode(vault("commit", "{\"id\":\"" + id + "\",\"expiresAt\":" + expiresAt + "}")));
    }

    /** Seals a clock watermark an hour ahead of now, as if the device clock had been rewound. */
    private void rewindDeviceClock() throws Exception {
        // writeSealed is private, so it is reached by reflection on the live plugin instance,
        // which writes the watermark the same way the plugin would.
        Object plugin = activity.getBridge().getPlugin("OfflineVault").getInstance();
        Method writeSealed = OfflineVaultPlugin.class.getDeclaredMethod("writeSealed", File.class, byte[].class);
        writeSealed.setAccessible(true);
        File clock = new File(new File(activity.getNoBackupFilesDir(), "offline-vault"), "clock.bin");
        // The watermark holds the time as decimal text, one hour (3,600,000 ms) ahead, so the real
        // clock now reads earlier than the last time the vault recorded.
        writeSealed.invoke(plugin, clock, Long.toString(System.currentTimeMillis() + 3_600_000L).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadIsStagedCommittedReadListedAndRemoved() throws Exception {
        assertNull(errorCode(vault("begin", "{\"id\":\"" + ID + "\"}")));
        assertNull(errorCode(vault("put", "{\"id\":\"" + ID + "\",\"name\":\"meta\",\"data\":\"" + b64("{\"title\":\"T\"}") + "\"}")));
        assertNull(errorCode(vault("put", "{\"id\":\"" + ID + "\",\"name\":\"page1\",\"data\":\"" + b64("page one") + "\"}")));
        // Before commit, partial reports the staged items together with their stored sizes.
        JSONObject partial = vault("partial", "{\"id\":\"" + ID + "\"}").getJSONObject("data");
        assertTrue(partial.getBoolean("exists"));
        JSONArray items = partial.getJSONArray("items");
        assertEquals(2, items.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = items.getJSONObject(i);
            // Each stored item is expected to be 28 bytes larger than its plaintext: 13+28 = 41
            // for the meta JSON and 8+28 = 36 for "page one".
            int plain = "meta".equals(item.getString("name")) ? 13 : 8;
            assertEquals(plain + 28, item.getLong("bytes"));
        }
        long expiresAt = System.currentTimeMillis() + 3_600_000L;
        // Expiry is an absolute time in epoch milliseconds, here one hour from now.
        assertNull(errorCode(vault("commit", "{\"id\":\"" + ID + "\",\"expiresAt\":" + expiresAt + "}")));

        // Read returns the item's data as Base64, which decodes back to the original text.
        JSONObject read = vault("read", "{\"id\":\"" + ID + "\",\"name\":\"page1\"}");
        assertEquals("page one", new String(Base64.decode(read.getJSONObject("data").getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // List exposes each download's meta as its decoded text and echoes the expiry.
        JSONObject list = vault("list", "{}").getJSONObject("data");
        JSONObject listed = list.getJSONArray("items").getJSONObject(0);
        assertEquals(ID, listed.getString("id"));
        assertEquals("{\"title\":\"T\"}", listed.getString("meta"));
        assertEquals(expiresAt, listed.getLong("expiresAt"));
        assertFalse(listed.getBoolean("expired"));

        assertTrue(vault("freeSpace", "{}").getJSONObject("data").getLong("bytes") > 0);
        // After remove, the download is gone from list and a read reports "missing".
        assertNull(errorCode(vault("remove", "{\"id\":\"" + ID + "\"}")));
        assertEquals(0, vault("list", "{}").getJSONObject("data").getJSONArray("items").length());
        assertEquals("missing", errorCode(vault("read", "{\"id\":\"" + ID + "\",\"name\":\"page1\"}")));

        // Abort discards a staged download, so partial no longer finds it and a put must be
        // preceded by a new begin.
        assertNull(errorCode(vault("begin", "{\"id\":\"" + OTHER + "\"}")));
        assertNull(errorCode(vault("abort", "{\"id\":\"" + OTHER + "\"}")));
        assertFalse(vault("partial", "{\"id\":\"" + OTHER + "\"}").getJSONObject("data").getBoolean("exists"));
        assertEquals("not started", vault("put", "{\"id\":\"" + OTHER + "\",\"name\":\"meta\",\"data\":\"AA==\"}")
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void expiryAndARewoundClockLockTheDownload() throws Exception {
        commitDownload(ID, System.currentTimeMillis() + 3_600_000L);
        // Moving the expiry one second into the past makes reads fail with "expired" and list flag
        // the entry.
        assertNull(errorCode(vault("setExpiry", "{\"id\":\"" + ID + "\",\"expiresAt\":" + (System.currentTimeMillis() - 1000) + "}")));
        assertEquals("expired", errorCode(vault("read", "{\"id\":\"" + ID + "\",\"name\":\"page1\"}")));
        assertTrue(vault("list", "{}").getJSONObject("data").getJSONArray("items").getJSONObject(0).getBoolean("expired"));

        assertNull(errorCode(vault("setExpiry", "{\"id\":\"" + ID + "\",\"expiresAt\":" + (System.currentTimeMillis() + 3_600_000L) + "}")));
        // The expiry is moved back into the future first, so the "clock" error below comes from
        // the rewound watermark alone.
        rewindDeviceClock();
        assertEquals("clock", errorCode(vault("read", "{\"id\":\"" + ID + "\",\"name\":\"page1\"}")));
        JSONObject list = vault("list", "{}").getJSONObject("data");
        // While the clock is off, list reports clockOk false and treats every entry as expired,
        // even one whose expiry lies ahead.
        assertFalse(list.getBoolean("clockOk"));
        assertTrue(list.getJSONArray("items").getJSONObject(0).getBoolean("expired"));

        // resetClock lifts the clock lock, so reads work again.
        assertNull(errorCode(vault("resetClock", "{}")));
        assertNull(errorCode(vault("read", "{\"id\":\"" + ID + "\",\"name\":\"page1\"}")));
        assertTrue(vault("list", "{}").getJSONObject("data").getBoolean("clockOk"));
    }

    @Test
    public void editsNeedACommittedDownloadAndStateRoundTrips() throws Exception {
        // Edits cannot be saved for an id that has not been committed.
        assertEquals("invalid", errorCode(vault("saveEdits", "{\"id\":\"" + ID + "\",\"data\":\"x\"}")));
        // With nothing saved, loadState returns a JSON null rather than an error.
        assertTrue(vault("loadState", "{}").getJSONObject("data").isNull("data"));
        commitDownload(ID, System.currentTimeMillis() + 3_600_000L);
        assertNull(errorCode(vault("saveEdits", "{\"id\":\"" + ID + "\",\"data\":\"[1,2]\"}")));
        assertEquals("[1,2]", vault("loadEdits", "{\"id\":\"" + ID + "\"}").getJSONObject("data").getString("data"));
        // Edits are stored per download; an id with none yields null.
        assertTrue(vault("loadEdits", "{\"id\":\"" + OTHER + "\"}").getJSONObject("data").isNull("data"));
        assertNull(errorCode(vault("saveState", "{\"data\":\"{\\\"tab\\\":2}\"}")));
        assertEquals("{\"tab\":2}", vault("loadState", "{}").getJSONObject("data").getString("data"));
    }

    @Test
    public void wipeAllDropsEverythingButTheClockAndMintsANewKey() throws Exception {
        commitDownload(ID, System.currentTimeMillis() + 3_600_000L);
        // A queued capture gives wipeAll something to clear; "at" is a fixed epoch-millisecond
        // time.
        assertNull(errorCode(call(activity, "OfflineVault", "queueCapture", "{\"contentItemId\":\"" + ID
                + "\",\"assetId\":\"" + OTHER + "\",\"kind\":\"screenshot\",\"at\":1700000000000}")));
        // The stored data key file is read before the wipe so that it can be compared after it.
        File dek = new File(new File(activity.getNoBackupFilesDir(), "offline-vault"), "dek.bin");
        byte[] oldDek = Files.readAllBytes(dek.toPath());
        rewindDeviceClock();

        // The watermark is rewound first to show that wipeAll leaves the clock lock in place.
        assertNull(errorCode(vault("wipeAll", "{}")));
        JSONObject list = vault("list", "{}").getJSONObject("data");
        assertEquals(0, list.getJSONArray("items").length());
        // After the wipe clockOk is still false, because the clock watermark survives it.
        assertFalse(list.getBoolean("clockOk"));
        assertEquals(0, vault("takeCaptures", "{}").getJSONObject("data").getJSONArray("items").length());
        // A new data key file is written, so its bytes differ from the old key.
        assertFalse(Arrays.equals(oldDek, Files.readAllBytes(dek.toPath())));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The keystore alias remains after the wipe.
        assertTrue(ks.containsAlias("rm_offline_vault_v1"));
    }

    @Test
    public void openOfflineShellLoadsTheBundledPage() throws Exception {
        String errorUrl = activity.getBridge().getErrorUrl();
        assertNotNull(errorUrl);
        // A plain path is appended to the bundled error page as a hash fragment.
        assertNull(errorCode(vault("openOfflineShell", "{\"path\":\"/library/item-1\"}")));
        assertEquals(errorUrl + "#/library/item-1", activity.getBridge().getWebView().getUrl());
        // A path containing a query is not appended, so the bare error page is loaded.
        assertNull(errorCode(vault("openOfflineShell", "{\"path\":\"/library?x=1\"}")));
        assertEquals(errorUrl, activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void badIdsAndForeignPagesAreRejected() throws Exception {
        // Ids must be lowercase UUIDs; upper case and path fragments such as "../etc" are both
        // "invalid".
        assertEquals("invalid", errorCode(vault("begin", "{\"id\":\"" + ID.toUpperCase() + "\"}")));
        assertEquals("invalid", errorCode(vault("begin", "{\"id\":\"../etc\"}")));
        // Item names with capitals or punctuation are rejected as well.
        assertEquals("invalid", errorCode(vault("put", "{\"id\":\"" + ID + "\",\"name\":\"Meta!\",\"data\":\"AA==\"}")));
        // Once the WebView is on a page from another origin, every vault call is refused with
        // "forbidden".
        activity.getBridge().getWebView().loadUrl("https://evil.example/");
        JSONObject refused = vault("list", "{}");
        assertEquals("forbidden", errorCode(refused));
        assertEquals("not allowed here", refused.getJSONObject("error").getString("message"));
    }
}
