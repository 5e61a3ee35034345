package com.pelnedor.android.util;

import android.util.Log;

/**
 * Logging with a tag taken from the caller: a Class's simple name,
 * a String as it is, else the simple name of the object's class.
 */
public final class LogUtil {

	private LogUtil() {}

	private static String tag(Object who) {
		if (who instanceof Class) {
			return ((Class<?>) who).getSimpleName();
		}
		if (who instanceof String) {
			return (String) who;
		}
		return who == null ? "" : who.getClass().getSimpleName();
	}

	public static void v(Object who, String msg) {
		Log.v(tag(who), String.valueOf(msg));
	}

	public static void d(Object who, String msg) {
		Log.d(tag(who), String.valueOf(msg));
	}

	public static void i(Object who, String msg) {
		Log.i(tag(who), String.valueOf(msg));
	}

	public static void w(Object who, String msg) {
		Log.w(tag(who), String.valueOf(msg));
	}

	public static void e(Object who, String msg) {
		Log.e(tag(who), String.valueOf(msg));
	}

	public static void e(Object who, String msg, Throwable tr) {
		Log.e(tag(who), String.valueOf(msg), tr);
	}
}
