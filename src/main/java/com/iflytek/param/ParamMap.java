/*
 * Parses a comma-separated list of key=value pairs into a map that keeps insertion order, reads
 * values back with defaults, and writes them back in the same form.
 */
package com.iflytek.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter string "key=value,key=value" held as a map; toString writes the form parse reads.
 */
public class ParamMap {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void parse(String params) {
		if (params == null)
			return;
		for (String pair : params.split(",")) {
			int eq = pair.indexOf('=');
			// eq > 0 drops pairs with no '=' and pairs with an empty key such as "=x". Only the
			// first '=' splits, so "a=b=c" stores key a with value "b=c".
			if (eq > 0)
				this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	public String get(String key) {
		return params.get(key);
	}

	public String getString(String key, String defValue) {
		String value = params.get(key);
		return value == null ? defValue : value;
	}

	public int getInt(String key, int defValue) {
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so it
			// also yields defValue.
			return Integer.parseInt(params.get(key));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
