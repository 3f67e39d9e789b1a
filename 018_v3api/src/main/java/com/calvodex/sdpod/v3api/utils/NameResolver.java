/*
 * Converts names between underscore-separated and camel case, caching each result in a shared LRU
 * map. Each public conversion first looks in the cache, computes on a miss, then stores the
 * result, so a name is converted only once while its entry remains in the cache.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.collections.LRUCache;

import java.util.Collections;
import java.util.Map;

public class NameResolver {
	
	private NameResolver(){}

	public static String toCamelCase(String name) {
		return getCamelCase(name, true);
	}

	public static String toCamelCaseIgnoreFirstChar(String name) {
		return getCamelCase(name, false);
	}

	/**
	 * The "_cc" and "_ccf" key suffixes keep the two camel-case variants of one name apart in the
	 * single store, beside "_sc" for snake case.
	 */
	private static String getCamelCase(String name, boolean firstCharCapse) {
		String camCaseString;
		if (firstCharCapse) {
			camCaseString = getFromStore(name + "_cc");
		} else {
			camCaseString = getFromStore(name + "_ccf");
		}
		// A blank or null name yields null, which reads back as a miss, so such names are
		// recomputed on every call.
		if (camCaseString == null) {
			camCaseString = toCamelCase(name, firstCharCapse);
			if (firstCharCapse) {
				addToStore(name + "_cc", camCaseString);
			} else {
				addToStore(name + "_ccf", camCaseString);
			}
		}
		return camCaseString;
	}

	private static String toCamelCase(String name, boolean firstCharCaps) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		// For example, "user_id" gives "UserId" when the first letter is capitalised and "userId"
		// otherwise; empty tokens from doubled underscores add nothing.
		String[] tokens = name.split("_");
		int len = tokens.length;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (!firstCharCaps && i == 0) {
				builder.append(tokens[i]);
			} else {
				builder.append(firstCharToUpperCase(tokens[i]));
			}
		}
		return builder.toString();
	}

	public static String firstCharToUpperCase(String name) {
		StringBuilder builder = new StringBuilder();
		char[] strChars = name.toCharArray();
		int len = strChars.length;
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				builder.append(Character.toUpperCase(strChars[i]));
			} else {
				builder.append(strChars[i]);
			}
		}
		return builder.toString();
	}

	public static String toSnakeCase(String name) {
		return getSnakeCase(name);
	}

	private static String getSnakeCase(String name) {
		String snakeCaseString = getFromStore(name + "_sc");
		if (snakeCaseString == null) {
			snakeCaseString = toSnakeCaseHelper(name);
			addToStore(name + "_sc", snakeCaseString);
		}
		return snakeCaseString;
	}

	private static String toSnakeCaseHelper(String name) {
		StringBuilder builder = new StringBuilder();
		char[] strChars = name.toCharArray();
		int len = strChars.length;
		for (int i = 0; i < len; i++) {
			// Each uppercase letter after position 0 gets its own underscore, so "UserId" becomes
			// "user_id" and "URL" becomes "u_r_l".
			if (Character.isUpperCase(strChars[i])) {
				if (i == 0) {
					builder.append(Character.toLowerCase(strChars[i]));
				} else {
					builder.append("_");
					builder.append(Character.toLowerCase(strChars[i]));
				}
			} else {
				builder.append(strChars[i]);
			}
		}
		return builder.toString();
	}

	/**
	 * Provide synchronized cache mechanism for resolved names.
	 */
	private static final Map NAME_STORE = Collections.synchronizedMap(new LRUCache());

	private static String getFromStore(String name) {
		// Locking on the interned key makes lookups and stores for equal keys take the same lock.
		synchronized (name.intern()) {
			Object val = NAME_STORE.get(name);
			if (val == null) {
				return null;
			}
			return String.valueOf(val);
		}
	}

	private static void addToStore(String name, Object value) {
		synchronized (name.intern()) {
			NAME_STORE.put(name, value);
		}
	}

}
