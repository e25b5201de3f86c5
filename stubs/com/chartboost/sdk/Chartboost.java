// Stand-in for the Chartboost ad SDK (not rebuilt): it logs each call and never shows an ad.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static void log(String step, Activity activity) {
		Log.i("Chartboost", step + " " + activity.getClass().getSimpleName());
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		// Only logs, where the real SDK would start its session.
		Log.i("Chartboost", "startWithAppId " + appId + ", " + appSignature);
	}

	public static void onCreate(Activity activity) { log("onCreate", activity); }

	public static void onStart(Activity activity) { log("onStart", activity); }

	public static void onResume(Activity activity) { log("onResume", activity); }

	public static void onPause(Activity activity) { log("onPause", activity); }

	public static void onStop(Activity activity) { log("onStop", activity); }

	public static void onDestroy(Activity activity) { log("onDestroy", activity); }

	/** Returns true when an ad took Back to close itself; with no ad shown, never. */
	public static boolean onBackPressed() {
		Log.i("Chartboost", "onBackPressed");
		return false;
	}
}
