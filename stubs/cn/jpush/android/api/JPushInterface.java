// Stand-in for the JPush push client, whose service can't be had here: init registers the install
// under a random registration id kept in the app's SharedPreferences, with the silence window;
// every call is logged.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static final String REGISTRATION_ID = "registrationId";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void init(Context context) {
		SharedPreferences preferences = preferences(context);
		if (!preferences.contains(REGISTRATION_ID)) {
			// The id is made locally at init. JPush gets it from its server later, and its
			// getRegistrationID gives an empty string until then.
			preferences.edit().putString(REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).commit();
		}
		Log.i(TAG, "init " + preferences.getString(REGISTRATION_ID, ""));
	}

	public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
		String window = String.format("%d:%02d-%d:%02d", startHour, startMinute, endHour, endMinute);
		preferences(context).edit().putString("silenceTime", window).commit();
		Log.i(TAG, "setSilenceTime " + window);
	}

	public static String getRegistrationID(Context context) {
		String registrationId = preferences(context).getString(REGISTRATION_ID, "");
		Log.i(TAG, "getRegistrationID " + registrationId);
		return registrationId;
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}
}
