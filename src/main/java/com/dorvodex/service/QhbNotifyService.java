/*
 * Tracks whether the notification listener is alive through a static flag set in onCreate and
 * cleared in onDestroy, so other code can call isRunning without binding to the service; posted
 * and removed notifications are ignored.
 */
package com.dorvodex.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The notification listener; running while the system has it bound (notification access given).
 */
public class QhbNotifyService extends NotificationListenerService {

    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
