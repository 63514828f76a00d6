/*
 * Collects request parameters in insertion order and builds both an MD5 signature over them and
 * the matching query string. A channel can therefore sign some parameters, add unsigned ones, and
 * then emit all of them together.
 */
package com.dorvodex.pay.channel;

import com.dorvodex.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignedParams {

	// Signed text is "key=value" pairs
	public static final int MODE_KEY_VALUE = 0;
	// Signed text holds the values only
	public static final int MODE_VALUES = 1;

	private Map<String, String> params = new HashMap<>();
	/**
	 * params holds the latest value per key, while keys keeps put order with duplicates, so
	 * putting a key twice makes both positions emit the latest value.
	 */
	private List<String> keys = new ArrayList<>();
	private int mode;
	private String separator;
	private boolean sortKeys;
	private boolean upperCase;

	public SignedParams setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public SignedParams setSeparator(String separator) {
		this.separator = separator;
		return this;
	}

	public SignedParams put(String key, String value) {
		params.put(key, value);
		keys.add(key);
		return this;
	}

	public SignedParams setUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
		return this;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String sign(String saltKey) {
		return signWithPrefix(null, saltKey);
	}

	/**
	 * Each key contributes its value (or key=value) followed by the separator if one is set, and
	 * the suffix is appended last. With a=1, b=2, MODE_KEY_VALUE, "&" and prefix "key", the text
	 * is "a=1&b=2&key=K" before MD5. The prefix is used only in MODE_KEY_VALUE.
	 */
	public String signWithPrefix(String prefixKey, String suffixKey) {
		StringBuilder builder = new StringBuilder();
		if(sortKeys)
			Collections.sort(keys);
		for(int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			if(mode == MODE_KEY_VALUE) {
				builder.append(key);
				builder.append('=');
			}
			builder.append(params.get(key));
			if(!AppUtils.isEmpty(separator))
				builder.append(separator);
		}
		if(prefixKey != null && mode == MODE_KEY_VALUE) {
			builder.append(prefixKey);
			builder.append('=');
		}
		builder.append(suffixKey);
		String sign = AppUtils.md5(builder.toString());
		return upperCase ? sign.toUpperCase() : sign;
	}

	/**
	 * Always key=value joined by "&", ignoring mode and separator, with the given pair last: a=1,
	 * b=2 plus ("sign","X") gives "a=1&b=2&sign=X".
	 */
	public String toQueryString(String lastKey, String lastValue) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			builder.append(key);
			builder.append('=');
			builder.append(params.get(key));
			builder.append('&');
		}
		builder.append(lastKey);
		builder.append('=');
		builder.append(lastValue);
		return builder.toString();
	}
	
}
