package com.Lanvenia.ToyWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Calls MainActivity by name as Unity does, and reads what reached Unity and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowProcessMemory.class)
public class MainActivityTest {
	/** Robolectric gives no process memory: this process has 20480 kB private dirty. */
	@Implements(ActivityManager.class)
	public static class ShadowProcessMemory extends ShadowActivityManager {
		/**
		 * Answers one entry whatever pids are asked for, so MainActivity reads dalvikPrivateDirty
		 * 20480 for its own process. memoryInBytes then expects 20480 × 1024 = 20971520 bytes,
		 * which shows the kB figure is scaled to bytes.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPrivateDirty = 20480;
			return new Debug.MemoryInfo[] {info};
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity game;

	@Before
	public void launch() {
		// setup() runs create, start and resume before the test body, so the SDKs' launch calls
		// are already in the log. The subList offsets below skip exactly those entries.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
	}

	/** The messages that reached Unity's PluyginNotify under this method. */
	private static List<String> sent(String method) {
		List<String> messages = new ArrayList<String>();
		// The trailing colon and space keep methods that share a prefix apart. For OnMessageBox,
		// the entry "PluyginNotify/OnMessageBox: 1:3" yields "1:3", while a method named OnMessage
		// would not match it.
		String prefix = "PluyginNotify/" + method + ": ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
		}
		return messages;
	}

	/** What reached the stand-ins of these tags, in order, as "tag message". */
	private static List<String> calls(String... tags) {
		List<String> calls = new ArrayList<String>();
		// Walks the whole log once rather than once per tag, so entries from different SDKs keep
		// their relative order, which the life-cycle test compares.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (Arrays.asList(tags).contains(item.tag)) calls.add(item.tag + " " + item.msg);
		}
		return calls;
	}

	@Test
	public void startsEachSdkInOrderWithTheManifestKeysAndFollowsTheLifeCycle() {
		controller.pause().stop().destroy();
		// The list is taken before GetRegistrationID is called inside the expected list below, so
		// that call's own getRegistrationID entry is not in it.
		List<String> calls = calls("JPushInterface", "MobclickAgent", "FlurryAgent", "Chartboost", "Adjust");
		assertEquals(Arrays.asList(
				"JPushInterface setDebugMode false",
				"JPushInterface init " + game.GetRegistrationID(),
				"JPushInterface setSilenceTime 0:00-23:59",
				"MobclickAgent updateOnlineConfig: no server, the cache stays as it is",
				"FlurryAgent onStartSession flurry-app-key",
				"Chartboost startWithAppId chartboost-app-id, chartboost-app-signature",
				"Chartboost onCreate MainActivity",
				"Chartboost onStart MainActivity",
				"MobclickAgent onResume", "JPushInterface onResume", "Chartboost onResume MainActivity", "Adjust onResume MainActivity",
				"MobclickAgent onPause", "JPushInterface onPause", "Chartboost onPause MainActivity", "Adjust onPause",
				"FlurryAgent onEndSession", "Chartboost onStop MainActivity",
				"Chartboost onDestroy MainActivity"), calls);
	}

	@Test
	public void backFinishesWhenChartboostDoesNotTakeIt() {
		game.onBackPressed();
		assertTrue(calls("Chartboost").contains("Chartboost onBackPressed"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void metaDataComesFromTheManifest() {
		assertEquals("chartboost-app-signature", game.GetMetaData("ChartboostAppSignature"));
	}

	@Test
	public void pushHasAStableRegistrationIdAndTakesTheSilenceWindow() {
		String id = game.GetRegistrationID();
		assertNotEquals("", id);
		assertEquals(id, game.GetRegistrationID());
		// Minutes are zero-padded and hours are not: 22, 30, 7, 5 becomes 22:30-7:05.
		game.SetSilenceTime(22, 30, 7, 5);
		assertTrue(calls("JPushInterface").contains("JPushInterface setSilenceTime 22:30-7:05"));
	}

	@Test
	public void initializeConfigAppliesUmengAndFlurrySettings() {
		game.InitializeConfig("{\"UMConfig\":{\"DebugMode\":true,\"ReportCrash\":false},\"FlurryConfig\":{\"ReportLocation\":true}}");
		// subList(3, 6) skips the three launch entries of these tags (updateOnlineConfig,
		// onStartSession, onResume), leaving the three calls InitializeConfig made, in key order.
		assertEquals(Arrays.asList("MobclickAgent setDebugMode true", "MobclickAgent setCatchUncaughtExceptions false",
				"FlurryAgent setReportLocation true"), calls("FlurryAgent", "MobclickAgent").subList(3, 6));
		assertTrue(sent("Logger").isEmpty());
	}

	@Test
	public void initializeConfigWithoutUmengLogsAndSkipsFlurry() {
		game.InitializeConfig("{\"FlurryConfig\":{\"ReportLocation\":true}}");
		// The JSON has no UMConfig, so parsing fails with a JSONException that MainActivity
		// reports to Unity's Logger, and the FlurryConfig that follows is never applied.
		assertTrue(sent("Logger").get(0).startsWith("InitializeConfig is error : org.json.JSONException"));
		assertFalse(calls("FlurryAgent").contains("FlurryAgent setReportLocation true"));
	}

	@Test
	public void eventsReachUmeng() {
		game.OnEvent("a");
		game.OnEventBegin("b");
		game.OnEventEnd("b");
		// Launch leaves two MobclickAgent entries (updateOnlineConfig and onResume), so the three
		// events are entries 2 to 4.
		assertEquals(Arrays.asList("MobclickAgent onEvent a", "MobclickAgent onEventBegin b", "MobclickAgent onEventEnd b"),
				calls("MobclickAgent").subList(2, 5));
	}

	@Test
	public void onlineParametersComeFromUmengsCache() {
		game.getSharedPreferences("MobclickAgent", Context.MODE_PRIVATE).edit().putString("gift", "on").commit();
		assertEquals("on", game.GetUMConfigParams("gift"));
		assertEquals("", game.GetUMConfigParams("missing"));
	}

	private static AlertDialog shownDialog() {
		// Runs posted work first, so a dialog shown through the main looper, and any button result
		// still queued from the previous dialog, are delivered before the latest dialog is taken.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void messageBoxesReportTheButtonAndIndex() {
		game.MessageBoxOne("t", "m", "OK", 3);
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game.MessageBoxTwo("t", "m", "Yes", "No", 4);
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		game.MessageBoxTwo("t", "m", "Yes", "No", 5);
		shownDialog().cancel();
		// Clicks and cancel reach the listeners through queued messages: each click is delivered
		// by the following shownDialog, and this idle delivers the cancel. Without it the 0:5
		// entry would be missing.
		ShadowLooper.idleMainLooper();
		// Each message is button:index, where the positive button gives 1, the negative 2 and a
		// cancel 0.
		assertEquals(Arrays.asList("1:3", "2:4", "0:5"), sent("OnMessageBox"));
	}

	@Test
	public void deviceAndAppFacts() throws Exception {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("A1");
		assertEquals("Acme", game.GetManufacturer());
		assertEquals("A1", game.GetMachineModel());
		// GetPackageName gives the application's package, which here differs from the Java package
		// of MainActivity.
		assertEquals("com.Lanvenia.ToyWarSample", game.GetPackageName());
		assertEquals("1.0", game.GetVersionName());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), game.GetExternalStorageDirectory());
	}

	@Test
	public void apkVersionAndInstall() {
		PackageInfo archive = new PackageInfo();
		archive.versionName = "2.5";
		// The shadow package manager knows only this path. Any other path, like the partial APK
		// below, has no archive info, and GetFileVersionName gives the empty string for it.
		shadowOf(game.getPackageManager()).setPackageArchiveInfo("/sdcard/update.apk", archive);
		assertEquals("2.5", game.GetFileVersionName("/sdcard/update.apk"));
		assertEquals("", game.GetFileVersionName("/sdcard/partial.apk"));

		game.InstallApplication("/sdcard/update.apk");
		// Idled so that install work posted to the main looper has run before the started intent
		// is read.
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file:///sdcard/update.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void memoryInBytes() {
		ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so an exact match shows
		// GetFreeMemory passes availMem through as a long without narrowing it.
		system.availMem = 3000000000L;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(system);
		assertEquals(3000000000L, game.GetFreeMemory());
		assertEquals(20480L * 1024, game.GetUsedMemory());
	}

	@Test
	public void callByNameConvertsTheArguments() {
		// Arguments arrive as strings and are converted to the target's parameter types: "1" to
		// "4" become ints, giving 1:02-3:04, and "true" becomes Initialize's boolean.
		assertEquals("flurry-app-key", game.CallFunctionReturnString("GetMetaData", "FlurryAppKey"));
		game.CallFunctionNoReturn("SetSilenceTime", "1", "2", "3", "4");
		assertTrue(calls("JPushInterface").contains("JPushInterface setSilenceTime 1:02-3:04"));
		game.CallFunctionNoReturn("Initialize", "key", "true");
		ShadowLooper.idleMainLooper();
		// IabHelper logs only with debug logging on, so any IabHelper entry shows that Initialize
		// ran through the by-name call and turned logging on.
		assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());
		// Finishing first makes the expected result true, so the by-name isFinishing cannot pass
		// by returning a default false.
		game.finish();
		assertTrue(game.CallFunctionReturnBool("isFinishing"));
		assertEquals(game.getTaskId(), game.CallFunctionReturnInt("getTaskId"));
		assertEquals(game.GetFreeMemory(), game.CallFunctionReturnLong("GetFreeMemory"));
		// No reportError entry means none of these by-name calls failed.
		assertFalse(calls("MobclickAgent").toString().contains("reportError"));
	}

	@Test
	public void callByNameFailuresReturnTheDefaultAndReportTheError() {
		// Each failure gives the return type's default: the empty string, 0 or 0f.
		assertEquals("", game.CallFunctionReturnString("NoSuchFunction"));
		assertEquals(0, game.CallFunctionReturnInt("SetSilenceTime", "1"));
		assertEquals(0f, game.CallFunctionReturnFloat("UnityConsumeFinished", "one"), 0f);
		List<String> logged = sent("Logger");
		assertEquals(3, logged.size());
		assertTrue(logged.get(0).contains("function 'NoSuchFunction' is not find"));
		// SetSilenceTime takes four arguments, so passing one is a count error. "one" cannot
		// become UnityConsumeFinished's int, which gives the NumberFormatException.
		assertTrue(logged.get(1).contains("function param count is error  need = 4  real = 1"));
		assertTrue(logged.get(2).contains("NumberFormatException"));
		List<String> reported = calls("MobclickAgent");
		// The same error text goes both to Unity's Logger and to Umeng's reportError.
		for (String error : logged) assertTrue(reported.contains("MobclickAgent reportError " + error));
	}

	// Billing: the store's key pair is the test's own; the store stand-in answers unpaid.
	private static final String PURCHASE = "{\"productId\":\"gem_10\",\"developerPayload\":\"p1\"}";
	/**
	 * A fresh RSA pair for each test: its public half is handed to Initialize, and its private
	 * half signs purchases as the store would.
	 */
	private KeyPair store;

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private void initializeBilling() throws Exception {
		store = newKeyPair();
		// getEncoded gives the X.509 form that IabHelper.verify decodes, and NO_WRAP keeps the
		// Base64 on one line.
		game.Initialize(Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP), true);
		ShadowLooper.idleMainLooper();
	}

	/** Launches the purchase as Unity does, and answers the store's screen with this result. */
	private String purchase(int resultCode, PrivateKey signer) throws Exception {
		game.UnityLaunchPurchase("gem_10", "p1");
		ShadowLooper.idleMainLooper();
		// Takes the intent IabHelper started for its purchase screen. Nothing answers that intent
		// until receiveResult below.
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("gem_10", screen.intent.getStringExtra("ITEM_ID"));
		// Signs the same UTF-8 bytes with the same SHA1withRSA that IabHelper.verify checks, so
		// only a signature from the store's private key passes.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer);
		signature.update(PURCHASE.getBytes("UTF-8"));
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		// receiveResult matches the intent to its startActivityForResult call and delivers the
		// result with that call's request code, which IabHelper.handleActivityResult requires.
		shadowOf(game).receiveResult(screen.intent, resultCode, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signed));
		return signed;
	}

	@Test
	public void initializeSetsUpBillingWithTheKey() throws Exception {
		initializeBilling();
		assertTrue(sent("Logger").get(0).contains("Setup successful"));
	}

	@Test
	public void paidAndSignedPurchaseReachesUnity() throws Exception {
		initializeBilling();
		String signed = purchase(Activity.RESULT_OK, store.getPrivate());
		// Purchases reach Unity as colon-joined fields: 1 first, then sku, payload, item type,
		// signature and the purchase JSON. The JSON holds colons of its own, so it comes last.
		assertEquals(Arrays.asList("1:gem_10:p1:inapp:" + signed + ":" + PURCHASE), sent("UnityPurchaseFinished"));
	}

	@Test
	public void cancelledOrBadlySignedPurchaseSendsNothing() throws Exception {
		initializeBilling();
		purchase(Activity.RESULT_CANCELED, store.getPrivate());
		// Each purchase call starts a new flow, because handleActivityResult clears the listener
		// after every result. Here a cancel, and then a signature from a foreign key, both end
		// without a message to Unity.
		purchase(Activity.RESULT_OK, newKeyPair().getPrivate());
		assertTrue(sent("UnityPurchaseFinished").isEmpty());
		assertTrue(sent("Logger").toString().contains("Signature verification failed"));
	}

	@Test
	public void queryConsumeAndQueryAgain() throws Exception {
		initializeBilling();
		String signed = purchase(Activity.RESULT_OK, store.getPrivate());
		game.UnityQueryInventory("gem_10;gem_50");
		ShadowLooper.idleMainLooper();
		// The paid purchase was stored in IabHelper's SharedPreferences, so the query reports it
		// again, this time led by 2. The first message is the purchase's own.
		assertEquals("2:gem_10:p1:inapp:" + signed + ":" + PURCHASE, sent("UnityPurchaseFinished").get(1));
		// One details entry for each sku of the semicolon-separated list, in the order given.
		assertEquals(Arrays.asList("{\"productId\":\"gem_10\",\"type\":\"inapp\"}", "{\"productId\":\"gem_50\",\"type\":\"inapp\"}"),
				sent("UnitySkuListFinished"));

		game.UnityConsumeFinished(99);
		game.UnityConsumeFinished(2);
		game.UnityQueryInventory("gem_10");
		ShadowLooper.idleMainLooper();
		// Of the two consume calls, only one message reaches Unity. The consumed item leaves the
		// stored purchases, so the second query adds no purchase message.
		assertEquals(Arrays.asList("gem_10:p1"), sent("UnityConsumeFinished"));
		assertEquals(2, sent("UnityPurchaseFinished").size());
	}

	@Test
	public void destroyDisposesTheBillingHelper() throws Exception {
		initializeBilling();
		controller.pause().stop().destroy();
		// dispose logs Disposing. only because Initialize turned debug logging on.
		assertTrue(calls("IabHelper").contains("IabHelper Disposing."));
	}
}
