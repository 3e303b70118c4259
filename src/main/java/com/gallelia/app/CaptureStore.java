/*
 * The capture queue and the report token, kept in the app's private "rm_capture_store"
 * preferences, and the WorkManager job that uploads them. Writes hold the CaptureStore.class lock,
 * as the callers' reads do.
 */
package com.gallelia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureStore {
    private static final String PREFS = "rm_capture_store";

    private CaptureStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The JSON array under "queue"; empty when absent or unreadable. */
    public static JSONArray readQueue(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString("queue", "[]"));
        } catch (JSONException | ClassCastException e) {
            return new JSONArray();
        }
    }

    public static void enqueue(Context context, JSONObject item) {
        synchronized (CaptureStore.class) {
            SharedPreferences prefs = preferences(context);
            JSONArray queue = readQueue(prefs);
            queue.put(item);
            prefs.edit().putString("queue", queue.toString()).commit();
        }
    }

    /** Drops the items whose id is in ids; items queued since the snapshot stay. */
    public static void removeSent(Context context, Set<String> ids) {
        synchronized (CaptureStore.class) {
            SharedPreferences prefs = preferences(context);
            JSONArray queue = readQueue(prefs);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && !ids.contains(item.optString("id", ""))) kept.put(item);
            }
            prefs.edit().putString("queue", kept.toString()).commit();
        }
    }

    public static void saveToken(Context context, String token) {
        synchronized (CaptureStore.class) {
            preferences(context).edit().putString("token", token).commit();
        }
    }

    /** Enqueues the unique upload job; a job already pending or running is kept. */
    public static void scheduleReport(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CaptureReportWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("rm-capture-report", ExistingWorkPolicy.KEEP, request);
    }

    /** A stylus or eraser pointer, or an event from a stylus source. */
    public static boolean isPenEvent(MotionEvent ev) {
        for (int i = 0; i < ev.getPointerCount(); i++) {
            int tool = ev.getToolType(i);
            if (tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER) return true;
        }
        return ev.isFromSource(InputDevice.SOURCE_STYLUS);
    }
}
