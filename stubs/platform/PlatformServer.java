/*
 * STAND-IN for the platform's servers (lumen.example and platform.example), which cannot be had
 * here: a small HTTPS server on this machine, port 443.
 *   GET  /api/app/capture-policy  {"allow": ..} for a session cookie it was given, 401 for others.
 *   POST /api/app/capture-report  {"token": .., "items": [..]}: 401 for an unknown token, 400 for
 *                                 a body it cannot read, else it keeps the items and answers 200.
 * It can be told to be down (503 for everything). Settings point the host names at 127.0.0.1
 * (the JVM's jdk.net.hosts.file) and give its key store (platform.keystore); its certificate is
 * made at build time (src/build/test-keys.sh) and trusted by the test JVM.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformServer {
    private static PlatformServer running;

    private final Map<String, Object> sessions = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> reported = new ArrayList<>();
    private final AtomicInteger policyRequests = new AtomicInteger();
    private volatile boolean down = false;
    /** Runs while a report is being answered, before the answer leaves. */
    private volatile Runnable duringReport;

    private PlatformServer() {
    }

    /** Starts the server once per JVM and gives it back emptied. */
    public static synchronized PlatformServer start() throws Exception {
        if (running == null) {
            PlatformServer server = new PlatformServer();
            char[] password = System.getProperty("platform.keystore.password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("platform.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/api/app/capture-policy", server::policy);
            https.createContext("/api/app/capture-report", server::report);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }));
            https.start();
            running = server;
        }
        running.reset();
        return running;
    }

    private synchronized void reset() {
        sessions.clear();
        tokens.clear();
        reported.clear();
        policyRequests.set(0);
        down = false;
        duringReport = null;
    }

    /** The policy answer for a session cookie ("name=value"): true, "true", .. as given. */
    public void allowCapture(String sessionCookie, Object allow) {
        sessions.put(sessionCookie, allow);
    }

    public void acceptToken(String token) {
        tokens.add(token);
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public void duringReport(Runnable action) {
        duringReport = action;
    }

    public int policyRequests() {
        return policyRequests.get();
    }

    public synchronized List<JSONObject> reported() {
        return new ArrayList<>(reported);
    }

    private void policy(HttpExchange exchange) throws IOException {
        policyRequests.incrementAndGet();
        if (down) {
            answer(exchange, 503, "{}");
            return;
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                Object allow = sessions.get(cookie.trim());
                if (allow != null) {
                    answer(exchange, 200, new JSONObject(Map.of("allow", allow)).toString());
                    return;
                }
            }
        }
        answer(exchange, 401, "{}");
    }

    private void report(HttpExchange exchange) throws IOException {
        if (down) {
            answer(exchange, 503, "{}");
            return;
        }
        List<JSONObject> items = new ArrayList<>();
        String token;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            token = body.getString("token");
            JSONArray sent = body.getJSONArray("items");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                item.getString("id");
                item.getString("kind");
                items.add(item);
            }
        } catch (Exception unreadable) {
            answer(exchange, 400, "{}");
            return;
        }
        if (!tokens.contains(token)) {
            answer(exchange, 401, "{}");
            return;
        }
        Runnable action = duringReport;
        if (action != null) action.run();
        synchronized (this) {
            reported.addAll(items);
        }
        answer(exchange, 200, "{\"accepted\":" + items.size() + "}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
