/*
 * Static helpers over private SharedPreferences files; each call looks up its file by name.
 */
package com.syverel.app.hybrid.utils;

import android.content.Context;

/** 基于SharedPreferences的字符串存取；不带文件名的方法用"user"文件 */
public class ToolKits {
	private static final String DEFAULT_FILE = "user";

	public static String fetchString(Context ctx, String key) {
		return fetchString(DEFAULT_FILE, ctx, key);
	}

	public static String fetchString(String file, Context ctx, String key) {
		// A missing key yields null, which callers such as IsSign treat as no login.
		return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void putString(Context ctx, String key, String value) {
		putString(DEFAULT_FILE, ctx, key, value);
	}

	public static void putString(String file, Context ctx, String key, String value) {
		// commit writes synchronously, so the value is on disk before the call returns.
		ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void clearShare(Context ctx) {
		clearShare(DEFAULT_FILE, ctx);
	}

	public static void clearShare(String file, Context ctx) {
		// Removes every key in the named file.
		ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
