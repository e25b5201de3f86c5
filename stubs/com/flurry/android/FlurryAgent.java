// Stand-in for the Flurry analytics SDK, whose server can't be had here: it logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		// Only logs; no session reaches Flurry's server.
		Log.i("FlurryAgent", "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "onEndSession");
	}

	public static void setReportLocation(boolean reportLocation) {
		Log.i("FlurryAgent", "setReportLocation " + reportLocation);
	}
}
