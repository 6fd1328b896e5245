/*
 * Handles a push data message off the main thread. The content is the message's JSON; bad JSON is
 * dropped. With MainActivity in front the page is woken (zh-business-wake) and nothing is shown;
 * otherwise a notification with the message's title and body is posted on the app's own channel,
 * and tapping it opens MainActivity with the content in PushHooks.EXTRA. done runs in every case.
 */
package com.daltevo.agri.appb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

final class PushRuntime {
    private static final String CHANNEL = "appb-push";

    private PushRuntime() {}

    static void receive(Context context, String content, Runnable done) {
        new Thread(() -> {
            try {
                JSONObject message = new JSONObject(content);
                MainActivity page = PushHooks.live();
                if (MainActivity.foreground && page != null) {
                    page.businessWake();
                } else {
                    notify(context, message, content);
                }
            } catch (Exception ignored) {
                // Bad JSON or a refused notification: the message is dropped.
            } finally {
                done.run();
            }
        }).start();
    }

    private static void notify(Context context, JSONObject message, String content) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "工作消息", NotificationManager.IMPORTANCE_DEFAULT));
        int id = content.hashCode();
        Intent open = new Intent(context, MainActivity.class).putExtra(PushHooks.EXTRA, content)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(id, notification);
    }
}
