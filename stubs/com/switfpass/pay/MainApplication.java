/*
 * Stand-in for the SwiftPass pay SDK (com.switfpass.pay, no registry serves it): only
 * the trade type constant the app hands to PayPlugin.
 */
package com.switfpass.pay;

public class MainApplication {

    public static final String WX_APP_TYPE = "pay.weixin.app";
}
