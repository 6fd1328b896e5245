/*
 * Receives push data messages through the Alibaba Cloud push SDK and hands their content to
 * PushRuntime.receive with the application context. goAsync keeps the broadcast alive until
 * PushRuntime calls back, and the callback then finishes it. The notification callbacks do
 * nothing, and showNotificationNow returns false for every message.
 */
package com.daltevo.agri.appb;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class WorkPushReceiver extends MessageReceiver {
    @Override
    protected void onMessage(Context context, CPushMessage msg) {
        // Called before handing off so the broadcast is not ended when onMessage returns; null is
        // checked because goAsync may return none.
        BroadcastReceiver.PendingResult pending = goAsync();
        PushRuntime.receive(context.getApplicationContext(), msg.getContent(), () -> {
            if (pending != null) pending.finish();
        });
    }

    @Override protected void onNotification(Context c, String t, String s, Map<String, String> extra) { }
    @Override protected void onNotificationOpened(Context c, String t, String s, String e) { }
    @Override protected void onNotificationClickedWithNoAction(Context c, String t, String s, String e) { }
    @Override protected void onNotificationRemoved(Context c, String id) { }
    @Override protected void onNotificationReceivedInApp(Context c, String t, String s, Map<String, String> e, int o, String a, String u) { }
    @Override public boolean showNotificationNow(Context context, Map<String, String> extra) { return false; }
}
