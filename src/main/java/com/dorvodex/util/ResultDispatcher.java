/*
 * Holds one static PayPluginInstaller and forwards to it only the grant results for request code
 * 1. Other codes, and results that arrive before an installer is set, are dropped; the permissions
 * array is never consulted.
 */
package com.dorvodex.util;

import sdk.pay.PayPluginInstaller;

/**
 * Hands permission results to what asked for them: the pay plugin installer asks for the
 * storage permissions with request code 1.
 */
public class ResultDispatcher {

    private static PayPluginInstaller pluginInstaller;

    public static void setPluginInstaller(PayPluginInstaller installer) {
        pluginInstaller = installer;
    }

    public static void dispatch(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 1 && pluginInstaller != null) {
            pluginInstaller.onPermissionResult(results);
        }
    }
}
