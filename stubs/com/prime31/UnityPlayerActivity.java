// Stand-in for the engine's activity, which the game's plug-ins extend: a plain Activity.
package com.prime31;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
