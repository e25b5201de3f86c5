// Stand-in for the Adjust attribution SDK (not rebuilt): it logs each call under its name.
package com.adjust.sdk;

import android.app.Activity;
import android.util.Log;

public class Adjust {
	public static void onResume(Activity activity) {
		// Logs only; tracks no session.
		Log.i("Adjust", "onResume " + activity.getClass().getSimpleName());
	}

	public static void onPause() {
		Log.i("Adjust", "onPause");
	}
}
