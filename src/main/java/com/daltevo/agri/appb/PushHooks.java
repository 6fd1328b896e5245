/*
 * Joins MainActivity to the push SDK. attach keeps the activity as the live page until detach,
 * starts the SDK once per process and registers the device, adds the page bridge ZHPush and
 * handles the launch intent. A notification tap arrives as an intent whose "appb.push" extra holds
 * the message; opened parks it for the page's takeOpened. The account bound for push is kept in
 * the "appb-push" preferences, so a session change (invalidate) unbinds and forgets it.
 */
package com.daltevo.agri.appb;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.json.JSONObject;

/**
 * Every field is static, so the state below is shared by every MainActivity instance in the
 * process; the private constructor keeps it from being instantiated.
 */
final class PushHooks {
    /**
     * OemPushActivity and PushRuntime put the message JSON under this key, and opened reads it
     * back.
     */
    static final String EXTRA = "appb.push";
    /**
     * Passed to requestPermissions by askNotify, so the permission result comes back to the
     * activity under this code.
     */
    static final int REQ_NOTIFY = 409;

    /**
     * Volatile because it is read from other threads, such as PushRuntime's worker through live()
     * and the register callback.
     */
    private static volatile MainActivity live;
    /**
     * Holds at most one payload: a second tap before takeOpened replaces the first, and "" means
     * nothing is parked.
     */
    private static volatile String openedPayload = "";
    /**
     * Read and written only inside the lock on PushHooks.class.
     */
    private static boolean started;

    private PushHooks() {}

    /**
     * Null before the first attach, and again after the attached activity detaches.
     */
    static MainActivity live() {
        return live;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appb-push", Context.MODE_PRIVATE);
    }

    /**
     * live is set before the SDK starts, so a registration success that arrives at any point
     * afterwards finds the page to wake.
     */
    static void attach(MainActivity activity, WebView web, Intent intent) {
        live = activity;
        synchronized (PushHooks.class) {
            // The SDK is started and registered once per process; a recreated activity only adds
            // its bridge and handles its intent.
            if (!started) {
                started = true;
                PushServiceFactory.init(activity.getApplicationContext());
                PushServiceFactory.getCloudPushService().register(activity.getApplicationContext(), new CommonCallback() {
                    @Override public void onSuccess(String deviceId) {
                        // Copied to a local so a detach running between the null check and the
                        // call cannot clear it.
                        MainActivity page = live;
                        if (page != null) page.pushWake();
                    }

                    // A failed registration is not retried in this process, because started stays
                    // true.
                    @Override public void onFailed(String code, String message) { }
                });
            }
        }
        // Each attach binds a new bridge to the activity that attached.
        web.addJavascriptInterface(new Bridge(activity), "ZHPush");
        opened(activity, intent);
    }

    static void opened(MainActivity activity, Intent intent) {
        // With a null intent or no extra, nothing is parked and the page is not woken.
        String payload = intent == null ? null : intent.getStringExtra(EXTRA);
        if (payload == null) return;
        openedPayload = payload;
        activity.pushWake();
    }

    static void detach(MainActivity activity) {
        // Cleared only while this activity is still the one attached, so a late detach from an
        // older instance leaves a newer page in place.
        if (live == activity) live = null;
    }

    static void invalidate(MainActivity activity) {
        // The local record is cleared first, so state() reports no account even if the unbind
        // fails or the SDK has no service.
        prefs(activity).edit().remove("account").apply();
        CloudPushService push = PushServiceFactory.getCloudPushService();
        if (push == null) return;
        // Whether the unbind succeeds or fails, nothing more happens here.
        push.unbindAccount(new CommonCallback() {
            @Override public void onSuccess(String response) { }

            @Override public void onFailed(String code, String message) { }
        });
    }

    /** The page's push bridge, ZHPush. */
    private static final class Bridge {
        /**
         * The activity that attached this bridge, used for preferences, permissions and waking its
         * page.
         */
        private final MainActivity activity;

        Bridge(MainActivity activity) {
            this.activity = activity;
        }

        /** False only on API 33+ while POST_NOTIFICATIONS is not granted. */
        private boolean permitted() {
            return Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public String state() {
            // Builds, for example, {"deviceId":"","account":"","notify":false} when the SDK has no
            // service, nothing is bound and notifications are off.
            CloudPushService push = PushServiceFactory.getCloudPushService();
            try {
                return new JSONObject()
                        .put("deviceId", push == null ? "" : push.getDeviceId())
                        .put("account", prefs(activity).getString("account", ""))
                        .put("notify", permitted() && activity.getSystemService(
                                NotificationManager.class).areNotificationsEnabled()).toString();
            } catch (Exception e) {
                // Any failure while building the reply gives the page an empty object rather than
                // an exception.
                return "{}";
            }
        }

        @JavascriptInterface
        public void bind(String account) {
            CloudPushService push = PushServiceFactory.getCloudPushService();
            if (push == null) return;
            // The account is saved only after the SDK confirms it, so after a failure the
            // previously saved one stays; the page is woken either way to read state() again.
            push.bindAccount(account, new CommonCallback() {
                @Override public void onSuccess(String response) {
                    prefs(activity).edit().putString("account", account).apply();
                    activity.pushWake();
                }

                @Override public void onFailed(String code, String message) {
                    activity.pushWake();
                }
            });
        }

        @JavascriptInterface
        public void askNotify() {
            if (!permitted()) {
                // requestPermissions is posted to the UI thread because bridge methods are not
                // called on it.
                activity.runOnUiThread(() -> activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY));
            } else {
                // Notifications are already permitted, so the page is woken right away to read
                // state() again.
                activity.pushWake();
            }
        }

        @JavascriptInterface
        public String takeOpened() {
            // Hands the parked payload over once; later calls return "" until another tap is
            // parked.
            String payload = openedPayload;
            openedPayload = "";
            return payload;
        }
    }
}
