// Stand-in for the Unity engine's player (the host, not rebuilt): it only logs what the plug-in
// sends, under the tag "UnityPlayer", as "gameObject/method: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// No GameObject receives it here.
		Log.i("UnityPlayer", gameObject + "/" + method + ": " + message);
	}
}
