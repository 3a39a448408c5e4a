/*
 * Wraps android.util.Log with tags taken from the caller's class; while the debug constant is
 * false, every call does nothing.
 */
package com.galvavel.util;

public class Log {

	private static final boolean debug = false;

	public static void v(Object obj, String string) {
		if (debug) {
			android.util.Log.v(getTag(obj), string);
		}
	}

	public static void e(Object obj, String string) {
		if (debug) {
			android.util.Log.e(getTag(obj), string);
		}
	}

	public static void e(Object obj, String string, Exception e) {
		if (debug) {
			android.util.Log.e(getTag(obj), string, e);
		}
	}

	/**
	 * A Class argument, as passed from static methods, is named directly; any other object is
	 * named by its runtime class.
	 */
	private static String getTag(Object obj) {
		String tag;
		if (obj instanceof Class) {
			tag = ((Class<?>) obj).getName();
		} else {
			tag = obj.getClass().getName();
		}
		return tag;
	}

}
