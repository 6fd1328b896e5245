/*
 * Tests push through the ZHPush and ZHNative bridges and the WorkPushReceiver. It covers device
 * registration and account binding, and unbinding when the session token changes. Incoming
 * messages wake the page when it is in front and post a notification when it is not. Tapping that
 * notification or the vendor-channel activity opens the page with its payload. Malformed payloads
 * are dropped, and the notification permission request is checked.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Push: registration, binding, messages, opening and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String MESSAGE = "{\"title\":\"收割提醒\",\"body\":\"3号田明天收\"}";

    /**
     * Parses the JSON string returned by ZHPush.state; the tests read its deviceId and account
     * fields.
     */
    private static JSONObject state(App app) throws Exception {
        return new JSONObject((String) app.call("ZHPush", "state"));
    }

    /**
     * The message intent is limited to the app's own package, so only its registered receiver gets
     * it.
     */
    private static void broadcast(App app, String content) {
        app.activity.sendBroadcast(new Intent(MessageReceiver.ACTION_MESSAGE)
                .setPackage(app.activity.getPackageName()).putExtra(MessageReceiver.EXTRA_CONTENT, content));
    }

    private static NotificationManager notices(App app) {
        return app.activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void deviceBindsItsAccountAndASessionChangeUnbindsIt() throws Exception {
        App app = App.start();
        assertFalse(state(app).getString("deviceId").isEmpty());
        assertEquals("", state(app).getString("account"));
        app.call("ZHPush", "bind", "farmer-7");
        assertEquals("farmer-7", state(app).getString("account"));
        App.idle();
        // Once the looper runs, binding posts a zh-push-wake event to the page.
        assertEquals("window.dispatchEvent(new Event('zh-push-wake'))", app.lastJs());
        app.shadow().getWebViewClient().onPageStarted(app.web, MainActivity.START, null);
        app.call("ZHNative", "writeSession", "first");
        app.call("ZHPush", "bind", "farmer-7");
        // Writing the same token again keeps the binding; only a different token, as below, clears
        // the account.
        app.call("ZHNative", "writeSession", "first");
        assertEquals("farmer-7", state(app).getString("account"));
        app.call("ZHNative", "writeSession", "second");
        assertEquals("", state(app).getString("account"));
    }

    @Test
    public void messageWakesThePageInFrontOrPostsANotificationThatOpensIt() throws Exception {
        App app = App.start();
        broadcast(app, MESSAGE);
        // In front, a message only dispatches zh-business-wake and posts no notification.
        // App.until polls because delivery is asynchronous.
        assertTrue(App.until(() -> "window.dispatchEvent(new Event('zh-business-wake'))".equals(app.lastJs())));
        assertEquals(0, shadowOf(notices(app)).size());

        app.controller.pause();
        broadcast(app, MESSAGE);
        // In the background, the same message becomes one notification whose title comes from the
        // JSON "title" field.
        assertTrue(App.until(() -> shadowOf(notices(app)).size() == 1));
        Notification notice = shadowOf(notices(app)).getAllNotifications().get(0);
        assertEquals("收割提醒", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // A tap is simulated by delivering the notification's saved intent to the resumed
        // activity. takeOpened returns the raw message once, then "".
        app.controller.resume().newIntent(tap);
        assertEquals(MESSAGE, app.call("ZHPush", "takeOpened"));
        assertEquals("", app.call("ZHPush", "takeOpened"));
    }

    @Test
    public void vendorChannelNoticeOpensThePageWithItsExtras() throws Exception {
        App app = App.start();
        // The vendor activity finishes itself and forwards its extras to MainActivity, where
        // takeOpened returns them as a JSON object.
        Activity oem = Robolectric.buildActivity(com.daltevo.agri.sample.manager.OemPushActivity.class,
                new Intent().putExtra("title", "收割提醒").putExtra("plot", "3")).setup().get();
        assertTrue(oem.isFinishing());
        Intent open = shadowOf(oem).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        app.controller.newIntent(open);
        assertEquals("3", new JSONObject((String) app.call("ZHPush", "takeOpened")).getString("plot"));
    }

    @Test
    public void badMessageIsDroppedAndTheBroadcastStillFinishes() throws Exception {
        App app = App.start();
        app.controller.pause();
        WorkPushReceiver receiver = new WorkPushReceiver();
        // A PendingResult is built by hand so the test can wait on its future, which completes
        // only when the receiver finishes the broadcast.
        BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class,
                "create", ClassParameter.from(int.class, 0), ClassParameter.from(String.class, ""),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        receiver.setPendingResult(result);
        receiver.onReceive(app.activity, new Intent(MessageReceiver.ACTION_MESSAGE)
                .putExtra(MessageReceiver.EXTRA_CONTENT, "{not json"));
        ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(5, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notices(app)).size());
    }

    @Test
    public void notificationPermissionIsAskedAndItsAnswerWakesThePage() {
        App app = App.start();
        app.call("ZHPush", "askNotify");
        App.idle();
        // askNotify posts a permission request with request code 409.
        assertEquals(409, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        shadowOf(app.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The answer delivered for code 409 dispatches zh-push-wake to the page.
        app.activity.onRequestPermissionsResult(409, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        App.idle();
        assertEquals("window.dispatchEvent(new Event('zh-push-wake'))", app.lastJs());
    }
}
