/*
 * WorkManager job that uploads the capture queue kept by CaptureStore. The token and a snapshot of
 * the queue are read while holding the CaptureStore.class lock, and the HTTP request runs outside
 * that lock. The ids in the snapshot decide what removeSent clears afterwards. Each HTTP status is
 * mapped to a Result: success stops the job, Retry lets WorkManager run it again later, and
 * Failure ends it.
 */
package com.gallelia.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the queued capture items together with the stored token and removes only
 * the ids that were sent, so items queued meanwhile stay. Retries on network
 * errors, 5xx, 408 and 429; drops the batch on other 4xx; clears the token on 401.
 */
public class CaptureReportWorker extends Worker {

    private static final String ENDPOINT = "https://platform.example/api/app/capture-report";

    public CaptureReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String token;
        synchronized (CaptureStore.class) {
            token = CaptureStore.preferences(context).getString("token", "");
        }
        // With no token the job ends as a success so WorkManager does not reschedule it; the queue
        // is left untouched.
        if (token == null || token.isEmpty()) return Result.success();

        JSONArray queue;
        synchronized (CaptureStore.class) {
            queue = CaptureStore.readQueue(CaptureStore.preferences(context));
        }
        if (queue.length() == 0) return Result.success();

        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            // Items without an id add the empty string to the set.
            if (item != null) ids.add(item.optString("id", ""));
        }

        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("items", queue);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            conn.setRequestMethod("POST");
            // Connection and read time out after 15 and 30 seconds; a timeout surfaces as an
            // IOException and leads to a retry.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent",
                    "ClientApp/1030 (capture-report)");
            // Content-Length comes from the UTF-8 byte count, not the character count, so
            // non-ASCII text is sized correctly.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }

            int status = conn.getResponseCode();
            // The body is read to the end before the status is acted on, on every path.
            drain(conn, status);
            if (status >= 200 && status < 300) {
                // Remove only what was reported — items queued mid-flight survive.
                CaptureStore.removeSent(context, ids);
                return Result.success();
            }
            if (status == 401) {
                // The queue is kept, and later runs stop at the token check until a new token is
                // saved.
                CaptureStore.saveToken(context, "");
                return Result.success();
            }
            // For example 400 or 413 removes the batch, while 408 and 429 fall through to a retry
            // along with 5xx and any other status.
            if (status >= 400 && status < 500
                    && status != 408 && status != 429) {
                CaptureStore.removeSent(context, ids);
                return Result.success();
            }
            return Result.retry();
        } catch (IOException e) {
            return Result.retry();
        } catch (Exception e) {
            return Result.failure();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Reads and discards the response body (error stream for 4xx/5xx).
    private static void drain(HttpURLConnection conn, int status) {
        try {
            // Error responses are read from the error stream, which can be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return;
            try (InputStream s = in) {
                byte[] buf = new byte[1024];
                while (s.read(buf) != -1) { /* discard */ }
            }
        } catch (IOException ignored) {
        }
    }
}
