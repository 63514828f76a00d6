/*
 * Posts one ongoing, low-importance notification whose text says whether grabbing is on or off;
 * the id is fixed at 1, so each call replaces the previous notification. On Android O and later
 * the channel is created on every call, which the platform allows for a channel that already
 * exists. The initialized flag lets QhbReceiver refresh the notification only after it has first
 * been shown.
 */
package com.dorvodex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dorvodex.R;

/**
 * The status notification of the grabbing (open or closed); initialized once it has been shown.
 */
public class ServiceNotifier {

    private static final int NOTIFY_ID = 1;
    private static final String CHANNEL_ID = "qhb_service";

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    static void show(Context context, boolean open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(open ? "抢红包已开启" : "抢红包已关闭")
                .setOngoing(true);
        manager.notify(NOTIFY_ID, builder.build());
        initialized = true;
    }
}
