/*
 * Robolectric tests for the download keep-alive: OfflineVault keepAlive calls start, update and
 * stop DownloadKeepAliveService and its progress notification. A start only queues a service
 * intent, so runStartedService plays the system's part and creates the service and delivers the
 * start command. Static state in the service and the plugin lives as long as the process, so it is
 * reset before each test. The tests also cover a stop that arrives before the service has started,
 * a page change that ends the keep-alive, the notification build rules, and a notification
 * permission request that is made only once.
 */
package com.gallelia.app;

import static com.gallelia.app.AppHost.call;
import static com.gallelia.app.AppHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * Launched fresh for each test on the platform page, so plugin calls are accepted from it.
     */
    private MainActivity activity;
    private NotificationManager nm;

    @Before
    public void launch() throws Exception {
        // A new process: the service's and the plugin's static state start afresh.
        AppHost.setStatic(DownloadKeepAliveService.class, "state", 0);
        // These three service flags and the plugin's permission flag would otherwise leak from one
        // test into the next.
        AppHost.setStatic(DownloadKeepAliveService.class, "stopAfterStart", false);
        AppHost.setStatic(DownloadKeepAliveService.class, "refused", false);
        AppHost.setStatic(OfflineVaultPlugin.class, "askedForNotifications", false);
        activity = AppHost.launchOn(AppHost.PLATFORM_PAGE);
        nm = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Calls keepAlive with a JSON options string and fails the test if the plugin returns an error
     * code.
     */
    private void keepAlive(String options) throws Exception {
        assertNull(errorCode(call(activity, "OfflineVault", "keepAlive", options)));
    }

    /** What the system does with a started foreground service: creates it and delivers the start. */
    private DownloadKeepAliveService runStartedService() {
        // Fails if keepAlive queued no service start.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(started);
        // startCommand(0, 1) delivers the queued intent with no flags and start id 1, as the first
        // start would.
        return Robolectric.buildService(DownloadKeepAliveService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void keepAliveStartsTheForegroundServiceWithItsProgress() throws Exception {
        // The expected values below fit progress = done*100 + percent out of total*100: 2*100+40 =
        // 240 of 500, shown as 48%, and the title counts the file in progress, 2+1 = 3 of 5.
        keepAlive("{\"active\":true,\"done\":2,\"total\":5,\"percent\":40,\"text\":\"درس الجبر\"}");
        ShadowService service = shadowOf(runStartedService());
        // The service must go to the foreground under id 4107, the same id that later updates and
        // the cancel use.
        assertEquals(4107, service.getLastForegroundNotificationId());
        Notification n = service.getLastForegroundNotification();
        assertEquals("offline-downloads", n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("3 من 5"));
        assertEquals("درس الجبر", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(240, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(500, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("48%", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_stat_download, n.getSmallIcon().getResId());
        // The channel is created with badges turned off.
        NotificationChannel channel = nm.getNotificationChannel("offline-downloads");
        assertFalse(channel.canShowBadge());
        // Exactly one channel with this id must exist, so creating the channel again on repeated
        // starts does not add duplicates.
        assertEquals(1, nm.getNotificationChannels().stream().filter(c -> c.getId().equals("offline-downloads")).count());

        // A second active call updates the posted notification in place: 3*100+50 = 350, and the
        // title moves to file 4 of 5.
        keepAlive("{\"active\":true,\"done\":3,\"total\":5,\"percent\":50}");
        Notification updated = shadowOf(nm).getNotification(4107);
        assertEquals(350, updated.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(updated.extras.getString(Notification.EXTRA_TITLE).contains("4 من 5"));

        // An inactive call stops the service and removes its notification.
        keepAlive("{\"active\":false}");
        assertEquals(DownloadKeepAliveService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(4107));
    }

    @Test
    public void aStopWhileStartingIsCarriedOutOnceStarted() throws Exception {
        // A start followed at once by a stop, before the system has created the service.
        keepAlive("{\"active\":true,\"done\":0,\"total\":1,\"percent\":10}");
        keepAlive("{\"active\":false}");
        // The stop cannot be delivered yet, so nothing is stopped at this point.
        assertNull(shadowOf(activity.getApplication()).getNextStoppedService());
        // Once the service starts it must still go to the foreground, which a started foreground
        // service has to do, and then carry out the pending stop by itself.
        ShadowService service = shadowOf(runStartedService());
        assertEquals(4107, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(4107));
    }

    @Test
    public void oneFileGetsItsOwnTitleAndNoTotalAnIndeterminateBar() {
        // Called with the fourth argument set to one, the title is the single-file text rather
        // than an "x of y" count.
        assertEquals("عم ننزّل ملفك", DownloadKeepAliveService.build(activity, "", 0, 1, 10)
                .extras.getString(Notification.EXTRA_TITLE));
        // With every number zero, the bar is indeterminate, no percentage subtext is shown, and
        // the fallback body text is used.
        Notification n = DownloadKeepAliveService.build(activity, "", 0, 0, 0);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertNull(n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("للقراءة بلا نت", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNewPageStopsTheKeepAlive() throws Exception {
        keepAlive("{\"active\":true,\"done\":0,\"total\":2,\"percent\":0}");
        runStartedService();
        WebView wv = activity.getBridge().getWebView();
        // Starting to load any other page ends the keep-alive, so the service is stopped and the
        // notification is gone.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://lumen.example/other", null);
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertNull(shadowOf(nm).getNotification(4107));
    }

    @Test
    public void theNotificationPermissionIsAskedOnce() throws Exception {
        keepAlive("{\"active\":true,\"done\":0,\"total\":2,\"percent\":0}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first keepAlive asks for POST_NOTIFICATIONS, using 4107 as the request code.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals(4107, asked.requestCode);
        // A later call must not ask again, so the last recorded request is the very same object.
        keepAlive("{\"active\":true,\"done\":1,\"total\":2,\"percent\":0}");
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
