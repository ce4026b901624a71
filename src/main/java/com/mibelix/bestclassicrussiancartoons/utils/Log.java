package com.mibelix.bestclassicrussiancartoons.utils;

/**
 * The app's own log, under one tag, for the classes that log without a tag of their own.
 */
public class Log {

	private static final String TAG = "BestRussianCartoons";

	private Log() {
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void e(String msg, Exception e) {
		android.util.Log.e(TAG, msg, e);
	}
}
