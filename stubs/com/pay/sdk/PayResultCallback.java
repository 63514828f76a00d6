/*
 * Stand-in for the pay SDK com.pay.sdk (no registry serves it): the answer of a pay or
 * query call, a result code (20000 = the call went through) and its JSON data.
 */
package com.pay.sdk;

public interface PayResultCallback {

    void onResult(int resultCode, String data);
}
