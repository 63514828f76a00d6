/*
 * Reports the accessibility service's lifecycle to QhbReceiver: connecting notifies the listeners
 * with true, and unbinding notifies them with false before the superclass handles the unbind.
 * Accessibility events and interrupts are received but ignored, and nothing in this class reads or
 * writes the two static flags.
 */
package com.dorvodex.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service: tells the QhbReceiver listeners when it is connected or unbound.
 */
public class HongbaoService extends AccessibilityService {

    public static boolean isPaused;
    public static boolean hasPendingNotify;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        QhbReceiver.notifyEnabledChanged(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        QhbReceiver.notifyEnabledChanged(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
