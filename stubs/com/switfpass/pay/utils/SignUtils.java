/*
 * Stand-in for the SwiftPass pay SDK (com.switfpass.pay, no registry serves it): builds
 * the text to sign, "key=value" pairs sorted by key and joined by '&'. This utility does
 * the real work.
 */
package com.switfpass.pay.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SignUtils {

    private SignUtils() {
    }

    public static void buildPayParams(StringBuilder builder, Map<String, String> payParams, boolean encoding) {
        List<String> keys = new ArrayList<>(payParams.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            builder.append(key).append('=');
            String value = payParams.get(key);
            if (encoding) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always there
                }
            }
            builder.append(value).append('&');
        }
        if (!keys.isEmpty()) {
            builder.setLength(builder.length() - 1);
        }
    }
}
