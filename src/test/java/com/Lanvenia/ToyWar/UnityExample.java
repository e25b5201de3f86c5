package com.Lanvenia.ToyWar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Unity's part and no more: launches MainActivity as the player does, calls it by name as
 * Unity scripts do, and prints what reaches Unity and the stand-ins. Run it alone:
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		// Robolectric mirrors each log entry to this stream as it is written.
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = controller.get();

		System.out.println("CallFunctionReturnString(GetMetaData, FlurryAppKey) = "
				+ game.CallFunctionReturnString("GetMetaData", "FlurryAppKey"));
		System.out.println("GetRegistrationID() = " + game.GetRegistrationID());
		game.OnEvent("level_start");
		game.MessageBoxOne("Hello", "From Unity", "OK", 7);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A real game passes its store's public key (Base64 X.509); purchases are checked against it.
		game.Initialize("<the store's public key>", true);
		game.UnityQueryInventory("gem_10;gem_50");
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
	}
}
