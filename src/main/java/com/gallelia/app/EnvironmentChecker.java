/*
 * Gathers signals about the runtime environment. isEmulator runs ordered checks on build fields,
 * system properties, device files and CPU architecture and returns at the first hit; x86 or
 * ARM-translation results are excused only on detected ChromeOS. detectInstrumentation looks for a
 * debugger, then for hooking-framework classes, stack frames, mapped libraries and thread names.
 * getSignatureHashes hashes the app's signing certificates. Property lookups go through reflection
 * on SystemProperties, fall back to one parsed getprop run, and are cached per name for the life
 * of the process.
 */
package com.gallelia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Environment integrity checks: emulator detection, instrumentation detection
 * and signing certificate hashes.
 */
public abstract class EnvironmentChecker {

    /**
     * Combined emulator detection heuristic.
     */
    public static boolean isEmulator(Context context) {
        // Every Build field is lowercased with null mapped to "", so the checks below need no null
        // tests.
        String fp = toLowerSafe(Build.FINGERPRINT);
        String model = toLowerSafe(Build.MODEL);
        String product = toLowerSafe(Build.PRODUCT);
        String hardware = toLowerSafe(Build.HARDWARE);
        String manufacturer = toLowerSafe(Build.MANUFACTURER);
        String board = toLowerSafe(Build.BOARD);

        // 1. Build-prop heuristics
        if (
            fp.startsWith("generic") &&
            (hardware.equals("goldfish") ||
                hardware.equals("ranchu") ||
                product.contains("sdk"))
        ) {
            // A generic fingerprint alone is not enough; it must pair with goldfish or ranchu
            // hardware or a product containing "sdk".
            return true;
        }
        if (
            fp.contains("vbox") ||
            fp.contains("emulator") ||
            model.contains("google_sdk") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            product.contains("sdk_gphone") ||
            product.contains("vbox86") ||
            product.contains("emulator") ||
            product.contains("simulator") ||
            hardware.equals("goldfish") ||
            hardware.equals("ranchu") ||
            hardware.contains("vbox") ||
            hardware.contains("ttvm") ||
            hardware.contains("nox") ||
            manufacturer.contains("genymotion") ||
            board.contains("nox")
        ) {
            // Any single marker in this list is enough to answer true.
            return true;
        }

        // 1b. Windows Subsystem for Android / Waydroid fingerprint
        String[] bsFields = { model, product, manufacturer, fp, toLowerSafe(Build.BRAND), toLowerSafe(Build.DEVICE) };
        // The brand and device fields are checked here as well, not only the four used above.
        for (String field : bsFields) {
            if (field.contains("subsystem for android") || field.contains("waydroid")) {
                return true;
            }
        }

        // 1c. QEMU state
        if (
            "1".equals(getSystemProperty("ro.kernel.qemu")) ||
            "1".equals(getSystemProperty("ro.boot.qemu"))
        ) {
            // getSystemProperty returns "" for unset properties, so only an explicit "1" matches.
            return true;
        }

        // 2. QEMU / emulator file existence
        String[] qemuPaths = {
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/dev/socket/qemud",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/mnt/windows/BstSharedFolder",
            "/system/bin/bstshutdown",
            "/data/.bluestacks.prop",
            "/boot/bstsetup.env",
            "/system/bin/nox-prop",
            "/system/bin/noxd",
            "/system/bin/ldinit",
            "/system/lib/libldutils.so",
            "/system/bin/microvirtd",
        };
        // The presence of any one of these paths counts, whether it is a file, device node or
        // directory.
        for (String path : qemuPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // Also check /proc/filesystems for vboxsf
        if (fileHasEntry("/proc/filesystems", null, "vboxsf")) {
            return true;
        }

        // 3. ABI / architecture check with ARM translation detection
        boolean isX86 = false;
        // Only the primary ABI is checked; a device whose first ABI is ARM but which also lists
        // x86 is not flagged here.
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (supportedAbis != null && supportedAbis.length > 0) {
            String primaryAbi = supportedAbis[0];
            if (primaryAbi != null && primaryAbi.startsWith("x86")) {
                isX86 = true;
            }
        }
        if (!isX86) {
            // Falls back to the JVM architecture string and CPU info, where a vendor_id line with
            // an Intel or AMD token or a hypervisor flag also counts as x86.
            String osArch = toLowerSafe(System.getProperty("os.arch"));
            if (
                osArch.startsWith("x86") ||
                osArch.equals("amd64") ||
                osArch.matches("i[3-6]86") ||
                fileHasEntry("/proc/cpuinfo", "vendor_id", "genuineintel") ||
                fileHasEntry("/proc/cpuinfo", "vendor_id", "authenticamd") ||
                fileHasEntry("/proc/cpuinfo", "flags", "hypervisor")
            ) {
                isX86 = true;
            }
        }

        boolean hasArmTranslation = false;
        if (!isX86) {
            // Check 1: native bridge property
            String bridgeProp = getSystemProperty(
                "ro.dalvik.vm.native.bridge"
            ).trim();
            // Any native-bridge value other than empty or "0" is taken as ARM translation.
            if (!bridgeProp.isEmpty() && !bridgeProp.equals("0")) {
                hasArmTranslation = true;
            }

            // Check 2: Filesystem artifacts
            if (!hasArmTranslation) {
                // If the property gave nothing, translation libraries in the system or vendor lib
                // directories count as well.
                String[] armPaths = {
                    "/system/lib/libhoudini.so",
                    "/system/lib64/libhoudini.so",
                    "/vendor/lib/libhoudini.so",
                    "/vendor/lib64/libhoudini.so",
                    "/system/lib/libndk_translation.so",
                    "/system/lib64/libndk_translation.so",
                    "/vendor/lib/libndk_translation.so",
                    "/vendor/lib64/libndk_translation.so",
                };
                for (String path : armPaths) {
                    if (new File(path).exists()) {
                        hasArmTranslation = true;
                        break;
                    }
                }
            }
        }

        // x86 or ARM translation counts as an emulator unless running on ChromeOS
        if (isX86 || hasArmTranslation) {
            // Check 3: Chromebook ChromeOS properties & Features
            boolean isChromeOS = false;
            // ChromeOS is recognised only when an ARC system feature is present and one of the
            // cheets or bertha markers appears in the device, product, fingerprint or hardware
            // fields.
            PackageManager pm = context.getPackageManager();
            if (
                pm.hasSystemFeature("org.chromium.arc") ||
                pm.hasSystemFeature("org.chromium.arc.device_management")
            ) {
                String hw = toLowerSafe(Build.HARDWARE);
                String bootHw = toLowerSafe(
                    getSystemProperty("ro.boot.hardware")
                );
                if (
                    toLowerSafe(Build.DEVICE).endsWith("_cheets") ||
                    toLowerSafe(Build.PRODUCT).endsWith("_cheets") ||
                    toLowerSafe(Build.FINGERPRINT).contains("_cheets") ||
                    hw.equals("cheets") ||
                    hw.equals("bertha") ||
                    bootHw.equals("cheets") ||
                    bootHw.equals("bertha")
                ) {
                    isChromeOS = true;
                }
            }

            // Real x86 hardware or ARM translation outside ChromeOS is treated as an emulator.
            if (!isChromeOS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Detect debugger or runtime instrumentation. Returns:
     * - "debugger" if JDWP is active
     * - "hooks" if Xposed/Frida artifacts found
     * - null if clean
     */
    public static String detectInstrumentation() {
        // Checks run from cheapest to costliest and return at the first hit.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return "debugger";
        }

        // Loading through the system class loader succeeds only if the framework class is
        // reachable. Any Throwable, including linkage errors, is treated as absent.
        try {
            ClassLoader.getSystemClassLoader().loadClass(
                "de.robv.android.xposed.XposedBridge"
            );
            return "hooks";
        } catch (Throwable e) {
            /* Not loaded */
        }

        // Inspects only the current thread's call chain, looking for hook classes in the frames
        // that led to this call.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (
                className.startsWith("de.robv.android.xposed") ||
                className.contains("LSPHooker") ||
                className.contains("EdHooker")
            ) {
                return "hooks";
            }
        }

        try (
            BufferedReader reader = new BufferedReader(
                new FileReader("/proc/self/maps")
            )
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines of /proc/self/maps without a path, such as anonymous mappings, are
                // skipped; only the file name after the last '/' is matched.
                int slashIndex = line.lastIndexOf('/');
                if (slashIndex < 0) {
                    continue;
                }

                String baseName = line.substring(slashIndex + 1);
                if (
                    baseName.startsWith("frida-agent") ||
                    baseName.startsWith("frida-gadget") ||
                    baseName.startsWith("libfrida") ||
                    baseName.startsWith("liblspd") ||
                    baseName.startsWith("XposedBridge")
                ) {
                    return "hooks";
                }
            }
        } catch (Throwable e) {
            /* maps unreadable */
        }

        // Each thread's comm file holds its name. Unreadable or vanished threads are skipped, and
        // a null listing skips the scan.
        File[] threads = new File("/proc/self/task").listFiles();
        if (threads != null) {
            for (File thread : threads) {
                try (
                    BufferedReader reader = new BufferedReader(
                        new FileReader(new File(thread, "comm"))
                    )
                ) {
                    String name = reader.readLine();
                    if (name == null) {
                        continue;
                    }

                    if (
                        name.contains("gum-js-loop") ||
                        name.contains("pool-frida") ||
                        name.contains("frida")
                    ) {
                        return "hooks";
                    }
                } catch (Throwable e) {
                    /* Task disappeared. */
                }
            }
        }

        // Returns null when none of the checks found anything.
        return null;
    }

    /**
     * SHA-256 of APK signing certificate(s), as uppercase hex.
     */
    public static String[] getSignatureHashes(MainActivity activity)
        throws
            PackageManager.NameNotFoundException,
            NoSuchAlgorithmException {
        // Throws NameNotFoundException if the package lookup fails and NoSuchAlgorithmException if
        // SHA-256 is unavailable.
        PackageManager pm = activity.getPackageManager();

        Signature[] sigs;
        // API 28 and above read SigningInfo; older versions use the legacy signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = pm.getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES
            );
            // With several signers, the current signers are hashed. With one signer, the signing
            // certificate history is used, so a rotated key can yield several hashes.
            sigs = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            PackageInfo info = pm.getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_SIGNATURES
            );
            sigs = info.signatures;
        }

        String[] hashes = new String[sigs.length];
        // digest() resets the MessageDigest after each call, so one instance serves every
        // certificate.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < sigs.length; i++) {
            byte[] hash = digest.digest(sigs[i].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two uppercase hex digits per byte give a 64-character string for each
                // certificate.
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            hashes[i] = hex.toString();
        }
        return hashes;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    public static String toLowerSafe(String value) {
        // Uses Locale.ROOT so that comparisons do not change with the device language.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true if any line in the file, when split into lowercase
     * whitespace/colon-separated tokens, contains `target` as an exact token.
     * At most 4000 lines are read.
     *
     * @param prefix optional lowercase line prefix filter (e.g. "vendor_id").
     *               Pass null for unfiltered lines (e.g. /proc/filesystems).
     */
    public static boolean fileHasEntry(
        String path,
        String prefix,
        String target
    ) {
        // Any read or open failure is swallowed and reported as false.
        try {
            BufferedReader r = new BufferedReader(new FileReader(path));
            try {
                String line;
                int count = 0;
                // readLine runs before the counter test, so up to 4000 lines are examined and a
                // 4001st may be read but is not checked.
                while ((line = r.readLine()) != null && count++ < 4000) {
                    String lc = line.toLowerCase(Locale.ROOT);
                    if (prefix != null && !lc.startsWith(prefix)) continue;
                    // Tokens are split on whitespace and colons, so "vendor_id : GenuineIntel"
                    // yields the tokens vendor_id and genuineintel.
                    for (String tok : lc.split("[\\s:]+")) {
                        if (tok.equals(target)) return true;
                    }
                }
            } finally {
                // Closes the reader even when a match returns early.
                r.close();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Cache for getSystemProperty() results.
     */
    public static final ConcurrentHashMap<String, String> propertyCache =
        new ConcurrentHashMap<>();
    /**
     * Once any reflective lookup fails this stays true, and every later uncached lookup goes
     * straight to getprop.
     */
    public static volatile boolean systemPropertiesUnavailable = false;
    /**
     * The reflected SystemProperties.get(String) method, resolved on first use and reused
     * afterwards.
     */
    public static volatile Method getSystemPropertyMethod;

    public static String getSystemProperty(String name) {
        // Hits include the "" stored for unset properties, so an unset property is looked up only
        // once.
        String cached = propertyCache.get(name);
        if (cached != null) return cached;

        String value = null;
        try {
            if (systemPropertiesUnavailable) {
                value = null;
            } else {
                Method method = getSystemPropertyMethod;
                if (method == null) {
                    method = Class.forName("android.os.SystemProperties").getMethod(
                        "get",
                        String.class
                    );
                    getSystemPropertyMethod = method;
                }
                // A non-null result, even an empty one, skips the getprop fallback.
                value = (String) method.invoke(null, name);
            }
        } catch (Throwable ignored) {
            systemPropertiesUnavailable = true;
        }

        if (value == null) {
            // Locking the class ensures that concurrent callers run getprop at most once and share
            // its parsed map.
            synchronized (EnvironmentChecker.class) {
                HashMap<String, String> fallbackCache = getpropCache;
                if (fallbackCache == null) {
                    fallbackCache = new HashMap<>();
                    Process process = null;
                    try {
                        process = new ProcessBuilder("/system/bin/getprop")
                            .redirectErrorStream(true)
                            .start();
                        // Closing stdin gives getprop end-of-input; its stderr is merged into
                        // stdout.
                        process.getOutputStream().close();
                        try (
                            BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream())
                            )
                        ) {
                            String line;
                            int count = 0;
                            // Parses up to 5000 lines of the form "[key]: [value]". For
                            // "[ro.boot.qemu]: [1]", separator is 13, so the key is
                            // substring(1,13) and the value runs from 17 to the last bracket.
                            // Lines with an empty key or other shapes are skipped.
                            while ((line = reader.readLine()) != null && count++ < 5000) {
                                int separator = line.indexOf("]: [");
                                if (!line.startsWith("[") || separator <= 1 || !line.endsWith("]")) {
                                    continue;
                                }
                                fallbackCache.put(
                                    line.substring(1, separator),
                                    line.substring(separator + 4, line.length() - 1)
                                );
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (process != null) process.destroy();
                    }
                    // The map is published even if getprop failed partway, so a failed run leaves
                    // an empty or partial map that is never retried.
                    getpropCache = fallbackCache;
                }
                value = fallbackCache.get(name);
            }
        }

        // Unset or unreadable properties are returned and cached as "".
        String result = value != null ? value : "";
        propertyCache.put(name, result);
        return result;
    }

    /**
     * Holds the parsed output of the single getprop run; it is written only under the class lock.
     */
    public static volatile HashMap<String, String> getpropCache;
    public static volatile boolean checked;
    public static volatile String cachedValue;
}
