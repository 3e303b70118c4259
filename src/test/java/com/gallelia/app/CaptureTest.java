/*
 * Tests the capture queue from end to end. Captures queued through the OfflineVault plugin land in
 * CaptureStore's preferences. The WorkManager report job uploads them to PlatformServer once the
 * network is brought up, and the server's answer decides what stays in the queue and what happens
 * to the token. The tests also check that AppScreen's policy clears FLAG_SECURE only on a boolean
 * true for a known session cookie, and that screen captures reach the page only while the window
 * is secure.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static com.gallelia.app.AppHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String ITEM = "0f8e4c2a-1b3d-4e5f-8a9b-0c1d2e3f4a5b";
    private static final String ASSET = "aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee";
    private MainActivity activity;
    private PlatformServer server;

    @Before
    public void launch() throws Exception {
        server = PlatformServer.start();
        activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
    }

    /**
     * Builds the queueCapture options. A null id or at leaves that key out, which is how the tests
     * cover a missing field.
     */
    private JSONObject queue(String id, String kind, String at) throws Exception {
        return call(activity, "OfflineVault", "queueCapture", "{\"contentItemId\":\"" + ITEM + "\",\"assetId\":\""
                + ASSET + "\",\"kind\":\"" + kind + "\"" + (id == null ? "" : ",\"id\":\"" + id + "\"")
                + (at == null ? "" : ",\"at\":" + at) + "}");
    }

    private SharedPreferences store() {
        return CaptureStore.preferences(activity);
    }

    private List<WorkInfo> report() throws Exception {
        return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("rm-capture-report").get();
    }

    /** Brings the network up until the report job has run once and settled. */
    private WorkInfo runReport() throws Exception {
        // Gives up after about 10 s, 500 passes of 20 ms. Each pass announces the network again,
        // because the job needs a connected network and only starts when WorkManager's network
        // callbacks hear about one.
        for (int i = 0; i < 500; i++) {
            AppHost.networkUp(activity);
            AppHost.idle();
            // get(0) expects the unique job to exist already, so each test must have scheduled it
            // first.
            WorkInfo info = report().get(0);
            // A finished job counts as settled. So does one that has run at least once and is
            // queued again, which is how a retry shows up.
            if (info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED) {
                return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the report job did not run");
    }

    private boolean secure() {
        return shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void queuedCapturesAreReportedAndOnlyTheSentOnesRemoved() throws Exception {
        server.acceptToken("tok-1");
        assertNull(errorCode(call(activity, "OfflineVault", "setReportToken", "{\"token\":\"tok-1\"}")));
        assertNull(errorCode(queue("cap-00001", "screenshot", "1700000000000")));
        assertNull(errorCode(queue("cap-00002", "recording", "1700000000001")));
        JSONObject late = new JSONObject().put("id", "cap-late1").put("kind", "screenshot");
        // The hook adds an item while the upload is under way, so that item is not part of the
        // batch being sent.
        server.duringReport(() -> CaptureStore.enqueue(activity, late));

        assertEquals(WorkInfo.State.SUCCEEDED, runReport().getState());
        List<JSONObject> reported = server.reported();
        assertEquals(2, reported.size());
        assertEquals("cap-00001", reported.get(0).getString("id"));
        assertEquals("android", reported.get(1).getString("platform"));
        // removeSent drops only the ids that were sent, so the item added during the report is the
        // one left.
        JSONArray left = CaptureStore.readQueue(store());
        assertEquals(1, left.length());
        assertEquals("cap-late1", left.getJSONObject(0).getString("id"));
    }

    @Test
    public void anUnknownTokenIsCleared() throws Exception {
        CaptureStore.saveToken(activity, "stale");
        assertNull(errorCode(queue("cap-00001", "screenshot", "1700000000000")));
        assertEquals(WorkInfo.State.SUCCEEDED, runReport().getState());
        // The job still succeeds with a token the server was never told to accept. The token is
        // replaced by an empty string, and the capture stays queued.
        assertEquals("", store().getString("token", null));
        assertEquals(1, CaptureStore.readQueue(store()).length());
    }

    @Test
    public void anUnreadableBatchIsDropped() throws Exception {
        server.acceptToken("tok-1");
        CaptureStore.saveToken(activity, "tok-1");
        // An item with only an id, written straight to the store. enqueue does not schedule the
        // job, so scheduleReport is called by hand.
        CaptureStore.enqueue(activity, new JSONObject().put("id", "cap-00001"));
        CaptureStore.scheduleReport(activity);
        assertEquals(WorkInfo.State.SUCCEEDED, runReport().getState());
        // The item leaves the queue without reaching the server, and the job ends as succeeded
        // rather than being retried.
        assertEquals(0, CaptureStore.readQueue(store()).length());
        assertTrue(server.reported().isEmpty());
    }

    @Test
    public void aServerThatIsDownIsRetried() throws Exception {
        server.acceptToken("tok-1");
        server.setDown(true);
        CaptureStore.saveToken(activity, "tok-1");
        assertNull(errorCode(queue("cap-00001", "screenshot", "1700000000000")));
        // With the server down, the job is queued again after its first attempt, and both the
        // capture and the token are kept.
        WorkInfo info = runReport();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(1, CaptureStore.readQueue(store()).length());
        assertEquals("tok-1", store().getString("token", null));
    }

    @Test
    public void takeCapturesEmptiesTheQueueAndBadCapturesAreRejected() throws Exception {
        assertEquals("invalid", errorCode(queue("cap-00001", "video", "1700000000000")));
        assertEquals("invalid", errorCode(queue("cap-00001", "screenshot", null)));
        assertEquals("invalid", errorCode(call(activity, "OfflineVault", "queueCapture",
                "{\"contentItemId\":\"not-an-id\",\"assetId\":\"" + ASSET + "\",\"kind\":\"screenshot\",\"at\":1}")));
        // A malformed id is accepted, but the stored item gets a different id, as the check on the
        // taken item shows.
        assertNull(errorCode(queue("bad id!", "screenshot", "1700000000000")));

        // Only that last capture was stored; takeCaptures returns it and leaves the queue empty.
        JSONArray taken = call(activity, "OfflineVault", "takeCaptures", "{}").getJSONObject("data").getJSONArray("items");
        assertEquals(1, taken.length());
        assertNotEquals("bad id!", taken.getJSONObject(0).getString("id"));
        assertEquals(ITEM, taken.getJSONObject(0).getString("contentItemId"));
        assertEquals(0, CaptureStore.readQueue(store()).length());
    }

    @Test
    public void capturePolicyAllowsCaptureOnlyOnABooleanTrue() throws Exception {
        // With no session cookie set, no policy request reaches the server and the window stays
        // secure.
        activity.refreshCapturePolicy();
        AppHost.idle();
        assertEquals(0, server.policyRequests());
        assertTrue(secure());

        CookieManager.getInstance().setCookie("https://lumen.example", "session=s1");
        server.allowCapture("session=s1", true);
        assertNull(errorCode(call(activity, "AppScreen", "refreshCapturePolicy", "{}")));
        AppHost.await(() -> !secure());
        assertFalse(secure());

        // The string "true" is not the boolean true, so capture is blocked again.
        server.allowCapture("session=s1", "true");
        activity.refreshCapturePolicy();
        AppHost.await(() -> server.policyRequests() == 2);
        // Waits for the request to arrive, then pauses and idles so the answer has time to be
        // applied before the check.
        Thread.sleep(200);
        AppHost.idle();
        assertTrue(secure());

        server.allowCapture("session=s1", true);
        CookieManager.getInstance().removeAllCookies(null);
        // The server allows capture only for the s1 session, so an unknown session keeps the
        // window secure.
        CookieManager.getInstance().setCookie("https://lumen.example", "session=unknown");
        activity.refreshCapturePolicy();
        AppHost.await(() -> server.policyRequests() == 3);
        Thread.sleep(200);
        AppHost.idle();
        assertTrue(secure());
    }

    @Test
    public void aScreenCaptureIsReportedToThePageOnlyWhileBlocked() throws Exception {
        // The registered screen capture callback is a private field, so it is read by reflection
        // and fired directly rather than by a real capture.
        Field registered = MainActivity.class.getDeclaredField("screenCaptureCallback");
        registered.setAccessible(true);
        Activity.ScreenCaptureCallback callback = (Activity.ScreenCaptureCallback) registered.get(activity);
        WebView wv = activity.getBridge().getWebView();
        callback.onScreenCaptured();
        AppHost.idle();
        // While the window is secure, the page receives an rm-native-capture event of kind
        // screenshot.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("'rm-native-capture',{detail:{kind:'screenshot'"));

        CookieManager.getInstance().setCookie("https://lumen.example", "session=s1");
        server.allowCapture("session=s1", true);
        activity.refreshCapturePolicy();
        AppHost.await(() -> !secure());
        // A marker script: if the next capture dispatched anything, that script would replace this
        // one as the last evaluated.
        wv.evaluateJavascript("void 0", null);
        callback.onScreenCaptured();
        AppHost.idle();
        assertEquals("void 0", shadowOf(wv).getLastEvaluatedJavascript());
    }
}
