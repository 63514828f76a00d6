/*
 * Holds the ad entry points; the banner holder wraps one container and switches it between VISIBLE
 * and GONE, so a hidden banner also gives up its layout space.
 */
package com.dorvodex.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it loads no ads, shows nothing real and reaches no network.
 * init/load do nothing; a banner holder only shows or hides its (empty) container.
 */
public class AdManager {

    public static void init(Context context) {
    }

    public static void load(Context context) {
    }

    public static class BannerHolder {
        private ViewGroup container;

        public BannerHolder(ViewGroup container) {
            // The container must be non-null, since setVisible calls it directly.
            this.container = container;
        }

        public void setVisible(boolean visible) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
