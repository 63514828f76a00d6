/*
 * Narrows SignedParams to a chainable builder that uses "&" as its separator and signs with the
 * fixed key held here. The Object overload converts through String.valueOf, so 5 becomes "5" and a
 * null value becomes the text "null".
 */
package com.dorvodex.util;

import com.dorvodex.pay.channel.SignedParams;

/**
 * Signed query of the red-packet group server: the params as "key=value&" in the order put,
 * then the sign key; md5 in lower case (SignedParams does the work).
 */
public class SignBuilder extends SignedParams {

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    public SignBuilder() {
        setSeparator("&");
    }

    @Override
    public SignBuilder put(String key, String value) {
        super.put(key, value);
        return this;
    }

    public SignBuilder put(String key, Object value) {
        return put(key, String.valueOf(value));
    }

    public String sign() {
        return sign(SIGN_KEY);
    }

    public String buildQuery(String key, String value) {
        return toQueryString(key, value);
    }
}
