/*
 * Turns three broadcast actions into changes of the grab state. Open and close write AppConfig,
 * refresh the status notification only if one has already been shown, and then tell every
 * registered StateListener; the notify action redraws the notification from the stored state. The
 * static listener list is shared with HongbaoService, which calls notifyEnabledChanged when the
 * accessibility service connects or unbinds. Listeners stay registered until their owner removes
 * them, because the list holds strong references.
 */
package com.dorvodex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvodex.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens/closes the grabbing (AppConfig's open state) and shows the status notification;
 * tells the screens when the open state or the accessibility service changes.
 */
public class QhbReceiver extends BroadcastReceiver {

    private static final String ACTION_QHB_OPEN = "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN";
    private static final String ACTION_QHB_CLOSE = "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE";
    private static final String ACTION_QHB_NOTIFY = "com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY";

    public interface StateListener {
        void onEnabledChanged(boolean enabled);

        void onOpenChanged(boolean open);
    }

    private static final List<StateListener> listeners = new ArrayList<>();

    public static void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    static void notifyEnabledChanged(boolean enabled) {
        // Iterates over a copy, so a listener that adds or removes itself during the callback does
        // not cause a ConcurrentModificationException.
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onEnabledChanged(enabled);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_QHB_OPEN.equals(action)) {
            setOpen(context, true);
        } else if (ACTION_QHB_CLOSE.equals(action)) {
            setOpen(context, false);
        } else if (ACTION_QHB_NOTIFY.equals(action)) {
            ServiceNotifier.show(context, AppConfig.getInstance(context).isOpenQhb());
        }
    }

    private void setOpen(Context context, boolean open) {
        AppConfig.getInstance(context).setOpenQhb(open);
        // Unlike the notify action, which always posts the notification, open and close only
        // update one that already exists.
        if (ServiceNotifier.isInitialized()) {
            ServiceNotifier.show(context, open);
        }
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onOpenChanged(open);
        }
    }
}
