/*
 * Keeps an encrypted store of downloads for the web layer, under an app directory that Android
 * Auto Backup skips. A download is staged in an "<id>.partial" directory through begin, put and
 * partial, then renamed to "<id>" by commit. It can be read back while its sealed expiry lies
 * ahead and the clock watermark check passes. Every file is sealed with AES-GCM under a random
 * 256-bit data key, cached in the dataKey field and stored wrapped by an Android Keystore key; if
 * unwrapping fails, a new key is minted and old sealed files are swept. Further methods keep
 * per-download edits and global state, drive a download keep-alive service, and queue capture
 * reports in CaptureStore under its class lock.
 */
package com.gallelia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import guards.PluginPermissionGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin with Capacitor under the name "OfflineVault"; each public method annotated
 * with PluginMethod becomes callable from the web layer.
 */
@CapacitorPlugin(name = "OfflineVault")
public class OfflineVaultPlugin extends Plugin {

    /**
     * Alias of the Keystore AES key that wraps dek.bin. wipeAll deletes this entry, so the next
     * dataKey() call generates both keys anew.
     */
    private static final String KEY_ALIAS = "rm_offline_vault_v1";
    /**
     * Length of the GCM nonce stored at the front of every sealed blob; both decrypt paths read
     * the nonce from these first bytes.
     */
    private static final int IV_BYTES = 12;
    /**
     * 16 * 1024 * 1024 = 16,777,216 UTF-16 chars, the limit for saveEdits and saveState. It is
     * counted in chars, so the UTF-8 bytes sealed can be larger, up to three bytes per char.
     */
    private static final int MAX_EDITS_CHARS = 16 * 1024 * 1024;
    // Upper bound on how far ahead an expiry may be set (31 days).
    private static final long MAX_VALIDITY_MS = 31L * 24 * 60 * 60 * 1000;
    // How far the device clock may lag the sealed watermark before it counts
    // as rewound.
    private static final long CLOCK_TOLERANCE_MS = 10L * 60 * 1000;

    /**
     * Lowercase UUID form 8-4-4-4-12. Ids that pass contain only hex digits and hyphens, so new
     * File(root(), id) stays a direct child of the vault root. Names ending in ".partial" never
     * match, so list skips staging directories.
     */
    private static final Pattern ID =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * One to sixteen lowercase letters or digits. Entry files are named "<name>.bin", so names
     * cannot carry path separators or dots.
     */
    private static final Pattern NAME = Pattern.compile("^[a-z0-9]{1,16}$");

    /**
     * Cached data key, guarded by this object's monitor: dataKey() is synchronized and sets it,
     * and wipeAll clears it inside synchronized(this).
     */
    private SecretKey dataKey;

    /**
     * Resolved on every call rather than cached, and recreated if absent. Every vault path,
     * including id-named directories and dek.bin, hangs off this directory.
     */
    private File root() {
        // noBackupFilesDir is excluded from Android Auto Backup, so the wrapped
        // data key (dek.bin) and the ciphertexts stay on this device.
        File root = new File(getContext().getNoBackupFilesDir(), "offline-vault");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * On a missing or malformed id this rejects the call with code "invalid" and returns null.
     * Callers must return at once, because the call is already settled.
     */
    private String validId(PluginCall call) {
        String id = call.getString("id");
        if (id == null || !ID.matcher(id).matches()) {
            call.reject("invalid id", "invalid");
            return null;
        }
        return id;
    }

    /** Only real JSON numbers are accepted; anything else yields null. */
    private static Long timeArg(PluginCall call, String key) {
        // opt yields null for an absent key, and a numeric string such as "1700000000000" is not a
        // Number, so it gives null. A fractional value is truncated by longValue, e.g.
        // 1700000000000.9 becomes 1700000000000.
        Object value = call.getData().opt(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    // ---------- crypto ----------

    private SecretKey key() throws Exception {
        // Returns the Keystore wrapping key, generating a 256-bit AES-GCM key under KEY_ALIAS on
        // first use. The key material stays inside the AndroidKeyStore. load(null) must run before
        // the store can be queried.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // The key is limited to GCM with no padding, for encrypt and decrypt. This matches the
        // "AES/GCM/NoPadding" transformation used by keystoreEncrypt and keystoreDecrypt.
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    private byte[] keystoreEncrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialised without an IV: Keystore keys require randomized encryption by default, so
        // the provider chooses the nonce, and getIV() reads it back to store in front of the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain);
        // The layout is nonce then ciphertext with its 16-byte tag. For the 32-byte data key that
        // gives 12 + 32 + 16 = 60 bytes in dek.bin.
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return out;
    }

    private byte[] keystoreDecrypt(byte[] blob) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Splits the blob into its first IV_BYTES bytes as the nonce and the rest as ciphertext
        // plus 128-bit tag. A changed blob or a different key throws AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, IV_BYTES));
        return cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
    }

    /**
     * Resolution order: cached field, then unwrap dek.bin, then mint a new key. Being
     * synchronized, concurrent calls cannot mint two different keys, and wipeAll's
     * synchronized(this) block cannot interleave with it.
     */
    private synchronized SecretKey dataKey() throws Exception {
        if (dataKey != null) {
            return dataKey;
        }
        File dek = new File(root(), "dek.bin");
        if (dek.exists()) {
            try {
                // Only AEADBadTagException and KeyPermanentlyInvalidatedException lead to a new
                // key. Any other failure, such as an I/O error or a blob too short to split,
                // propagates to the caller and leaves dek.bin as it is.
                byte[] raw = keystoreDecrypt(readAll(dek));
                dataKey = new SecretKeySpec(raw, "AES");
                return dataKey;
            } catch (AEADBadTagException | KeyPermanentlyInvalidatedException e) {
                // The wrapping key is gone; fall through and mint a fresh data key.
            }
        }
        // 32 random bytes give an AES-256 data key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // Staged in dek.bin.tmp and fsynced, so the wrapped key is on disk before the rename
        // replaces an unreadable dek.bin.
        File tmp = new File(root(), "dek.bin.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(keystoreEncrypt(key));
            out.getFD().sync();
        }
        if (!tmp.renameTo(dek)) {
            throw new IOException("rename failed");
        }
        // The new key is cached before the sweep because files sealed under the old key can no
        // longer be opened. Only subdirectories are swept; root-level files such as state.bin and
        // clock.bin stay in place.
        dataKey = new SecretKeySpec(key, "AES");
        dropFilesOfOldKey();
        return dataKey;
    }

    /** Deletes everything sealed under a previous data key, keeping only edits.bin
     *  files. Finished download directories left empty are removed; partials stay. */
    private void dropFilesOfOldKey() {
        // Example: a committed directory holding meta.bin, exp.bin and edits.bin keeps only
        // edits.bin and survives; list then reports it as "no_meta". One without edits.bin is
        // emptied and removed. An "x.partial" directory is emptied but kept.
        File[] downloads = root().listFiles();
        if (downloads != null) {
            for (File download : downloads) {
                if (!download.isDirectory()) {
                    continue;
                }
                File[] contents = download.listFiles();
                boolean keptEdits = false;
                if (contents != null) {
                    for (File entry : contents) {
                        if ("edits.bin".equals(entry.getName())) {
                            keptEdits = true;
                        } else {
                            deleteTree(entry);
                        }
                    }
                }
                // File.delete removes only empty directories. Every entry other than edits.bin was
                // just deleted, so this succeeds in the no-edits case.
                if (!keptEdits && !download.getName().endsWith(".partial")) {
                    download.delete();
                }
            }
        }
    }

    /**
     * Draws a fresh random nonce for each call, since repeating a nonce under one GCM key would
     * break its secrecy. Calling dataKey() here may mint a key and sweep. A 10-byte plaintext
     * seals to 12 + 10 + 16 = 38 bytes.
     */
    private byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, dataKey(), new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(plain);
        byte[] out = new byte[IV_BYTES + cipherText.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(cipherText, 0, out, IV_BYTES, cipherText.length);
        return out;
    }

    /**
     * Mirrors encrypt. A blob sealed under an earlier data key, or altered on disk, throws instead
     * of returning plaintext, and callers turn that into a rejection or a fallback.
     */
    private byte[] decrypt(byte[] blob) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, dataKey(), new GCMParameterSpec(128, blob, 0, IV_BYTES));
        return cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
    }

    /**
     * Reads the whole file into memory in 64 KiB chunks; file size is bounded only by available
     * memory. Both streams close through try-with-resources.
     */
    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * GCM checks the tag over the whole blob before doFinal returns, so no partial plaintext comes
     * back on failure.
     */
    private byte[] readSealed(File file) throws Exception {
        return decrypt(readAll(file));
    }

    /**
     * The default path is durable: every caller but put gets an fsync before the rename.
     */
    private void writeSealed(File file, byte[] plain) throws Exception {
        writeSealed(file, plain, true);
    }

    /**
     * With durable false the fsync is skipped, though the rename still swaps the file in whole;
     * put passes false for every entry except meta. A .tmp left by an earlier crash is simply
     * overwritten by FileOutputStream.
     */
    private void writeSealed(File file, byte[] plain, boolean durable) throws Exception {
        // Stage in a ".tmp" sibling and rename over the target, so a crash
        // never leaves a half-written file in place.
        // Seal first: minting the data key sweeps the download folders.
        byte[] sealed = encrypt(plain);
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(sealed);
            if (durable) {
                // fsync before the rename.
                out.getFD().sync();
            }
        }
        // When the rename fails, the .tmp stays behind and the IOException makes callers reject
        // with code "storage".
        if (!tmp.renameTo(file)) {
            throw new IOException("rename failed");
        }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a non-empty directory. listFiles
     * returns null for plain files, so they are deleted directly. Null or missing input is a
     * no-op, and failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Any failure, such as a missing exp.bin, a bad tag or non-numeric text, yields 0. read and
     * list then treat the download as expired, since 0 <= now.
     */
    private long expiryOf(File dir) {
        try {
            return Long.parseLong(new String(readSealed(new File(dir, "exp.bin")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Clamps the expiry to now plus 31 days. With now = 1,000,000,000,000 and a request of
     * 5,000,000,000,000, it stores 1,000,000,000,000 + 2,678,400,000 = 1,002,678,400,000. A past
     * value is stored as given, which expires the download at once.
     */
    private void writeExpiry(File dir, long expiresAt) throws Exception {
        long cap = System.currentTimeMillis() + MAX_VALIDITY_MS;
        writeSealed(new File(dir, "exp.bin"),
                Long.toString(Math.min(expiresAt, cap)).getBytes(StandardCharsets.UTF_8));
    }

    // ---------- clock anchor (rollback detection) ----------

    /** False when `now` lies more than CLOCK_TOLERANCE_MS before the sealed
     *  watermark. The watermark is advanced at most once a minute. */
    private boolean clockOk() {
        // A missing or unreadable clock.bin leaves seen at 0, so the check passes and the current
        // time is stored as the first watermark.
        File clock = new File(root(), "clock.bin");
        long now = System.currentTimeMillis();
        long seen = 0;
        try {
            if (clock.exists()) {
                seen = Long.parseLong(new String(readSealed(clock), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        // With seen = 10,000,000 and the tolerance of 600,000: now = 9,500,000 passes, since
        // 10,100,000 is not below seen, while now = 9,300,000 fails, since 9,900,000 < 10,000,000.
        if (now + CLOCK_TOLERANCE_MS < seen) {
            return false;
        }
        // The watermark only moves forward, and at most once per minute of clock progress, which
        // bounds the sealed writes and fsyncs triggered by frequent reads. A failed write is
        // ignored and the check still passes.
        if (now > seen + 60_000) {
            try {
                writeSealed(clock, Long.toString(now).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    // ---------- bundled offline shell ----------

    /** Path appended to the shell URL as its fragment. Anything else is dropped
     *  and the plain shell loads. */
    private static final Pattern SHELL_PATH =
            Pattern.compile("^/[A-Za-z0-9/_-]{0,300}$");

    // ---------- download keep-alive ----------

    /** Starts or updates the download keep-alive service while `active` is true,
     *  and stops it otherwise. */
    @PluginMethod
    public void keepAlive(PluginCall call) {
        // Each plugin method begins with this guard and returns at once when it refuses.
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // Boolean.TRUE.equals copes with a null from getBoolean. The text and counters go to the
        // service as given, with the shown defaults for absent fields.
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        String text = call.getString("text", "");
        int done = call.getInt("done", 0);
        int total = call.getInt("total", 0);
        int percent = call.getInt("percent", 0);
        android.content.Context ctx = getContext();
        // Any Throwable from the service helpers or the permission request becomes a rejection
        // with code "unavailable".
        try {
            if (!active) {
                DownloadKeepAliveService.stop(ctx);
            } else {
                // Ask for the notification permission at most once per process.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                        && !askedForNotifications && getActivity() != null
                        && androidx.core.content.ContextCompat.checkSelfPermission(
                                ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The flag is set before asking, so a denial is not asked again in this
                    // process. requestPermissions returns without waiting for the user, so
                    // startOrUpdate runs straight after it either way.
                    askedForNotifications = true;
                    androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                            REQ_NOTIFICATIONS);
                }
                DownloadKeepAliveService.startOrUpdate(ctx, text, done, total, percent);
            }
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "unavailable");
        }
    }

    // Caller-supplied capture ids must match this; otherwise a random UUID is used.
    private static final Pattern CAPTURE_ID = Pattern.compile("^[A-Za-z0-9-]{8,64}$");

    /**
     * Request code sent with the notification permission request.
     */
    private static final int REQ_NOTIFICATIONS = 4107;

    /**
     * Static, so shared by every plugin instance and reset only when the process restarts.
     */
    private static boolean askedForNotifications = false;

    /**
     * Stops the keep-alive service when the plugin is destroyed, so it does not outlive its host.
     */
    @Override
    public void handleOnDestroy() {
        stopKeepAlive();
    }

    /**
     * Package-level hook for other classes to stop the service through a plugin instance.
     */
    static void stopKeepAliveService(OfflineVaultPlugin plugin) { plugin.stopKeepAlive(); }

    /**
     * Used where no PluginCall exists to reject, namely on destroy and on page start, so
     * RuntimeExceptions from the service are dropped.
     */
    private void stopKeepAlive() {
        try {
            DownloadKeepAliveService.stop(getContext());
        } catch (RuntimeException ignored) {
        }
    }

    // ---------- vault operations ----------

    @PluginMethod
    public void abort(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // Removes only the staging directory; a committed copy of the same id is untouched. It
        // resolves even when nothing existed.
        deleteTree(new File(root(), id + ".partial"));
        call.resolve();
    }

    @PluginMethod
    public void begin(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // With keep=true an existing partial is resumed, so partial() can report the entries
        // already written. Otherwise staging restarts empty.
        File partial = new File(root(), id + ".partial");
        if (!Boolean.TRUE.equals(call.getBoolean("keep", false))) {
            deleteTree(partial);
        }
        // Sweep other partials older than a day.
        File[] all = root().listFiles();
        if (all != null) {
            // Age is taken from the directory's own lastModified, which changes when entries are
            // created or renamed inside it. The current id's partial is spared even when stale, so
            // it can be resumed.
            long dayAgo = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
            for (File f : all) {
                if (f.getName().endsWith(".partial") && f.lastModified() < dayAgo && !f.equals(partial)) {
                    deleteTree(f);
                }
            }
        }
        // The isDirectory test comes first because mkdirs returns false for a directory that
        // already exists, which would wrongly reject a resumed partial.
        if (!partial.isDirectory() && !partial.mkdirs()) {
            call.reject("mkdirs failed", "storage");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void put(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // The data field is Base64. A malformed string makes Base64.decode throw inside the try
        // below, which rejects with "storage". Writing the same name again replaces the earlier
        // entry.
        String name = call.getString("name");
        String data = call.getString("data");
        if (name == null || !NAME.matcher(name).matches() || data == null) {
            call.reject("invalid input", "invalid");
            return;
        }
        File partial = new File(root(), id + ".partial");
        // begin must have created the staging directory first; put never creates it.
        if (!partial.isDirectory()) {
            call.reject("not started", "invalid");
            return;
        }
        // Only meta is fsynced; commit later insists on meta.bin being present.
        try {
            // Only the meta file is fsynced.
            writeSealed(new File(partial, name + ".bin"), Base64.decode(data, Base64.DEFAULT),
                    "meta".equals(name));
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void partial(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // Reports each staged entry with its sealed on-disk size, the plaintext plus 28 bytes: a
        // 1,000-byte entry shows 1,028. Leftover ".bin.tmp" files and names failing NAME are
        // skipped.
        File partial = new File(root(), id + ".partial");
        JSObject out = new JSObject();
        JSONArray items = new JSArray();
        boolean exists = partial.isDirectory();
        if (exists) {
            File[] files = partial.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (!f.isFile() || !name.endsWith(".bin")) {
                        continue;
                    }
                    String entry = name.substring(0, name.length() - 4);
                    if (!NAME.matcher(entry).matches()) {
                        continue;
                    }
                    JSObject item = new JSObject();
                    item.put("name", entry);
                    item.put("bytes", f.length());
                    items.put(item);
                }
            }
        }
        out.put("exists", exists);
        out.put("items", items);
        call.resolve(out);
    }

    @PluginMethod
    public void commit(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // commit needs a numeric expiresAt and a staged meta.bin; other entries are optional.
        Long expiresAt = timeArg(call, "expiresAt");
        File partial = new File(root(), id + ".partial");
        if (expiresAt == null || !partial.isDirectory() || !new File(partial, "meta.bin").exists()) {
            call.reject("invalid input", "invalid");
            return;
        }
        try {
            // The expiry is written inside the partial before the rename, so the
            // committed directory always carries one.
            writeExpiry(partial, expiresAt);
            // The old committed copy, including its edits.bin, is deleted first because renameTo
            // cannot replace a non-empty directory. If the rename then fails, the partial remains
            // with its exp.bin, and the call can be retried.
            File dir = new File(root(), id);
            deleteTree(dir);
            if (!partial.renameTo(dir)) {
                throw new IOException("rename failed");
            }
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        String name = call.getString("name");
        if (name == null || !NAME.matcher(name).matches()) {
            call.reject("invalid input", "invalid");
            return;
        }
        // Check order: directory exists, clock passes, expiry lies ahead, entry exists. A rewound
        // clock therefore rejects with "clock" even for an unexpired download.
        File dir = new File(root(), id);
        if (!dir.isDirectory()) {
            call.reject("missing", "missing");
            return;
        }
        if (!clockOk()) {
            call.reject("clock", "clock");
            return;
        }
        // An expiry equal to now already counts as expired, as does the 0 that expiryOf returns on
        // failure.
        if (expiryOf(dir) <= System.currentTimeMillis()) {
            call.reject("expired", "expired");
            return;
        }
        File file = new File(dir, name + ".bin");
        if (!file.exists()) {
            call.reject("missing", "missing");
            return;
        }
        try {
            byte[] plain = readSealed(file);
            JSObject out = new JSObject();
            // NO_WRAP keeps the Base64 on one line with no newline characters.
            out.put("data", Base64.encodeToString(plain, Base64.NO_WRAP));
            call.resolve(out);
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void freeSpace(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        try {
            JSObject out = new JSObject();
            // Usable bytes on the volume that holds the vault directory.
            out.put("bytes", root().getUsableSpace());
            call.resolve(out);
        } catch (RuntimeException e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void list(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // Minting a key sweeps the download folders, so doing it first makes the listing reflect
        // the swept state. A failure here rejects the whole call.
        try {
            // Load (or mint) the data key before anything is listed.
            dataKey();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
            return;
        }
        // Evaluated once per listing. When it fails, every item is marked expired and clockOk is
        // returned as false.
        boolean clockOk = clockOk();
        long now = System.currentTimeMillis();
        JSONArray items = new JSArray();
        // Directories whose metadata could not be read are reported separately
        // instead of being skipped.
        JSONArray unreadable = new JSArray();
        File[] dirs = root().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String id = dir.getName();
                // Skips files and any name failing ID, which covers the ".partial" staging
                // directories.
                if (!dir.isDirectory() || !ID.matcher(id).matches()) {
                    continue;
                }
                File metaFile = new File(dir, "meta.bin");
                try {
                    String meta = new String(readSealed(metaFile), StandardCharsets.UTF_8);
                    long expiresAt = expiryOf(dir);
                    JSObject item = new JSObject();
                    item.put("id", id);
                    item.put("meta", meta);
                    item.put("expiresAt", expiresAt);
                    item.put("expired", !clockOk || expiresAt <= now);
                    items.put(item);
                } catch (Exception e) {
                    JSObject bad = new JSObject();
                    bad.put("id", id);
                    // "no_meta" when meta.bin is absent, for example after a key change left only
                    // edits.bin; "read_error" when meta.bin exists but cannot be opened.
                    bad.put("code", metaFile.exists() ? "read_error" : "no_meta");
                    unreadable.put(bad);
                }
            }
        }
        JSObject out = new JSObject();
        out.put("items", items);
        out.put("clockOk", clockOk);
        out.put("unreadable", unreadable);
        call.resolve(out);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // Deletes the committed copy with its edits.bin; it resolves even when nothing existed.
        deleteTree(new File(root(), id));
        deleteTree(new File(root(), id + ".partial")); // also drop any unfinished partial
        call.resolve();
    }

    @PluginMethod
    public void setExpiry(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        Long expiresAt = timeArg(call, "expiresAt");
        // Applies only to committed downloads and may shorten or extend the expiry. Each call caps
        // from the current time, so a later call can move the expiry past the first 31-day cap.
        File dir = new File(root(), id);
        if (expiresAt == null || !dir.isDirectory()) {
            call.reject("invalid input", "invalid");
            return;
        }
        try {
            writeExpiry(dir, expiresAt);
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    // ---------- sealed documents (per-download edits, global state) ----------

    @PluginMethod
    public void loadEdits(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        // Resolves data as null when edits.bin is absent, which includes an unknown id. No clock
        // or expiry check applies here.
        File dir = new File(root(), id);
        File file = new File(dir, "edits.bin");
        JSObject result = new JSObject();
        try {
            String data = file.exists()
                    ? new String(readSealed(file), StandardCharsets.UTF_8) : null;
            result.put("data", data);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void saveEdits(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String id = validId(call);
        if (id == null) {
            return;
        }
        String data = call.getString("data");
        File dir = new File(root(), id);
        // Edits are only stored for a committed download.
        if (data == null || data.length() > MAX_EDITS_CHARS || !dir.isDirectory()) {
            call.reject("invalid input", "invalid");
            return;
        }
        try {
            // A durable write that replaces any earlier edits. The copy survives a data-key
            // change, since the sweep keeps edits.bin.
            writeSealed(new File(dir, "edits.bin"), data.getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void loadState(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // Root-level state tied to no download; it follows the same null-when-absent contract as
        // loadEdits.
        File file = new File(root(), "state.bin");
        JSObject result = new JSObject();
        try {
            String data = file.exists()
                    ? new String(readSealed(file), StandardCharsets.UTF_8) : null;
            result.put("data", data);
            call.resolve(result);
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void saveState(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String data = call.getString("data");
        if (data == null || data.length() > MAX_EDITS_CHARS) {
            call.reject("invalid input", "invalid");
            return;
        }
        try {
            // Same character limit and durable sealed write as saveEdits, but with no id or
            // directory requirement.
            writeSealed(new File(root(), "state.bin"), data.getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @Override
    public void load() {
        // Registers the listener once, when Capacitor loads the plugin.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // A new page load ends whatever download the previous page was driving.
                stopKeepAlive();
            }
        });
    }

    @PluginMethod
    public void openOfflineShell(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // The bridge's configured error page serves as the offline shell; without one the call
        // rejects.
        String base = getBridge().getErrorUrl();
        if (base == null) {
            call.reject("no offline page", "unavailable");
            return;
        }
        String path = call.getString("path", "");
        String url = (path != null && SHELL_PATH.matcher(path).matches())
                ? base + "#" + path : base;
        // loadUrl must run on the main thread. The call resolves right away, before the page has
        // loaded.
        getBridge().executeOnMainThread(() -> getBridge().getWebView().loadUrl(url));
        call.resolve();
    }

    @PluginMethod
    public void setReportToken(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // The token may be up to 300 chars. An empty token is still saved, but no report is
        // scheduled for it.
        String token = call.getString("token", "");
        if (token == null || token.length() > 300) {
            call.reject("invalid input", "invalid");
            return;
        }
        CaptureStore.saveToken(getContext(), token);
        if (!token.isEmpty()) {
            int queued;
            // Locks on CaptureStore.class, the same lock takeCaptures and wipeAll hold when
            // touching the queue.
            synchronized (CaptureStore.class) {
                queued = CaptureStore.readQueue(
                        CaptureStore.preferences(getContext()))
                        .length();
            }
            // A report is scheduled only when something is queued.
            if (queued > 0) {
                CaptureStore.scheduleReport(getContext());
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void queueCapture(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        String contentItemId = call.getString("contentItemId");
        String assetId = call.getString("assetId");
        String kind = call.getString("kind");
        Long at = timeArg(call, "at");
        String id = call.getString("id");
        // Both ids must match ID, kind must be "screenshot" or "recording", and at must be a
        // positive number.
        if (contentItemId == null || !ID.matcher(contentItemId).matches()
                || assetId == null || !ID.matcher(assetId).matches()
                || !("screenshot".equals(kind) || "recording".equals(kind))
                || at == null || at <= 0) {
            call.reject("invalid input", "invalid");
            return;
        }
        if (id == null || !CAPTURE_ID.matcher(id).matches()) {
            id = UUID.randomUUID().toString();
        }
        try {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("contentItemId", contentItemId);
            item.put("assetId", assetId);
            item.put("kind", kind);
            // The cast unboxes the Long so JSONObject stores a plain long.
            item.put("at", (long) at);
            item.put("platform", "android");
            // Each capture is enqueued and then a report is scheduled, so every queued item has a
            // pending report.
            CaptureStore.enqueue(getContext(), item);
            CaptureStore.scheduleReport(getContext());
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void takeCaptures(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        try {
            JSObject out = new JSObject();
            JSONArray taken;
            // Read and clear the queue under the store lock so no capture is
            // lost between the two.
            synchronized (CaptureStore.class) {
                SharedPreferences prefs = CaptureStore.preferences(getContext());
                taken = CaptureStore.readQueue(prefs);
                // commit() writes synchronously, so the removal is persisted before the lock is
                // released.
                prefs.edit().remove("queue").commit();
            }
            // A toString round-trip copies the JSONArray into the JSArray that Capacitor returns.
            out.put("items", new JSArray(taken.toString()));
            call.resolve(out);
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    @PluginMethod
    public void resetClock(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // Re-anchor the clock watermark to the current time.
        try {
            // Overwrites the watermark even when now is earlier. With seen = 10,000,000 and now =
            // 9,000,000, clockOk fails before this call and passes after it.
            writeSealed(new File(root(), "clock.bin"),
                    Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (Throwable e) {
            call.reject(describe(e), "storage");
        }
    }

    /** Exception class name plus message, capped at 140 characters. */
    private static String describe(Throwable e) {
        // For example, a rename failure gives "IOException: rename failed"; longer text is cut at
        // 140 characters.
        String text = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        return text.length() > 140 ? text.substring(0, 140) : text;
    }

    @PluginMethod
    public void wipeAll(PluginCall call) {
        if (!PluginPermissionGuard.isAllowed(this, call)) {
            return;
        }
        // Holds the same monitor as dataKey(), so no key can be minted midway through the wipe.
        File clockFile = new File(root(), "clock.bin");
        synchronized (this) {
            // Carry the clock watermark across the wipe so rollback detection
            // does not restart from zero.
            long seen = 0;
            try {
                if (clockFile.exists()) {
                    // The watermark is read before the wipe because it is sealed under the data
                    // key about to be dropped.
                    seen = Long.parseLong(new String(readSealed(clockFile), StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }

            // Removes every child of the root, including dek.bin and clock.bin; the root directory
            // itself stays.
            File[] children = root().listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
            // Clearing the cache forces the next dataKey() call to mint a fresh key.
            dataKey = null;

            try {
                // Deleting the Keystore entry makes key() generate a new wrapping key on next use.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (ks.containsAlias(KEY_ALIAS)) {
                    ks.deleteEntry(KEY_ALIAS);
                }
            } catch (Exception ignored) {
            }

            try {
                // The write calls encrypt and therefore dataKey(), minting new keys; the monitor
                // is re-entrant, so holding it is fine. Math.max keeps the watermark from moving
                // backwards.
                writeSealed(clockFile, Long.toString(Math.max(seen, System.currentTimeMillis())).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        Context ctx = getContext();
        synchronized (CaptureStore.class) {
            // Clears every key in CaptureStore's preferences, including the queue, under the store
            // lock.
            CaptureStore.preferences(ctx).edit().clear().commit();
            // Best-effort: cancel any pending capture report.
            try {
                // The unique work name must match the one the report scheduling uses for
                // cancellation to take effect.
                WorkManager.getInstance(ctx.getApplicationContext())
                        .cancelUniqueWork("rm-capture-report");
            } catch (Throwable ignored) {}
        }
        call.resolve();
    }
}
