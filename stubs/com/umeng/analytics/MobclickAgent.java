// Stand-in for the Umeng analytics SDK, whose server can't be had here: every call is logged, and
// the online parameters are read from the cache in the app's SharedPreferences ("MobclickAgent"),
// which no fetch fills here.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig: no server, the cache stays as it is");
	}

	public static String getConfigParams(Context context, String key) {
		String value = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(key, "");
		Log.i(TAG, "getConfigParams " + key + " = " + value);
		return value;
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onEventBegin(Context context, String eventId) {
		Log.i(TAG, "onEventBegin " + eventId);
	}

	public static void onEventEnd(Context context, String eventId) {
		Log.i(TAG, "onEventEnd " + eventId);
	}

	public static void reportError(Context context, String error) {
		// Only logs, where Umeng would send the error to its server.
		Log.i(TAG, "reportError " + error);
	}

	public static void setDebugMode(boolean debugMode) {
		Log.i(TAG, "setDebugMode " + debugMode);
	}

	public static void setCatchUncaughtExceptions(boolean catchUncaughtExceptions) {
		Log.i(TAG, "setCatchUncaughtExceptions " + catchUncaughtExceptions);
	}
}
