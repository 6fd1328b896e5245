/*
 * Stand-in for the Alibaba Cloud push SDK's message receiver (the SDK is not served here). A
 * broadcast with ACTION_MESSAGE carries the message text in EXTRA_CONTENT and is handed to
 * onMessage as a CPushMessage. The notification callbacks are declared for subclasses only; this
 * stand-in shows no notifications itself.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_MESSAGE.equals(intent.getAction())) return;
        onMessage(context, new CPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
    }

    protected abstract void onMessage(Context context, CPushMessage message);

    protected void onNotification(Context context, String title, String summary, Map<String, String> extra) { }
    protected void onNotificationOpened(Context context, String title, String summary, String extra) { }
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extra) { }
    protected void onNotificationRemoved(Context context, String messageId) { }
    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extra, int openType, String activity, String url) { }
    public boolean showNotificationNow(Context context, Map<String, String> extra) { return true; }
}
