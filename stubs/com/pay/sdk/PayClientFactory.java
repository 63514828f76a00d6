/*
 * Stand-in for the pay SDK com.pay.sdk (no registry serves it): makes the client of one
 * merchant. See PayClient for what the stand-in does.
 */
package com.pay.sdk;

public class PayClientFactory {

    private PayClientFactory() {
    }

    public static PayClient create(int merchantId) {
        return new PayClient(merchantId);
    }
}
