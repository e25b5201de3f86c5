/*
 * Bridges a Unity game to Android and several SDKs: during onCreate it loads the manifest
 * meta-data and starts push, analytics and ad SDKs, and each lifecycle callback forwards to those
 * SDKs before calling an overridable *_impl hook. Unity calls the public methods directly or
 * through the CallFunction* family, which finds a public method by name and turns string arguments
 * into its primitive parameter types. Results flow back through SendMessage to the PluyginNotify
 * game object, which receives dialog button codes and log lines. context and mActivityManager are
 * set in onCreate, so every other method relies on onCreate having run first.
 */
package com.Lanvenia.ToyWar;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.adjust.sdk.Adjust;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.prime31.UnityPlayerActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonActivity extends UnityPlayerActivity{

	/**
	 * Name of the Unity method that receives dialog results, as "code:index" strings built from
	 * the three codes below.
	 */
	protected final static String MessageBox = "OnMessageBox";
	protected final static String GameObject = "PluyginNotify";
	/**
	 * Codes that prefix dialog results: 0 when the dialog is cancelled, 1 for the positive button,
	 * 2 for the negative button.
	 */
	protected final static int CancelListener = 0;
	protected final static int PositiveButton = 1;
	protected final static int NegativeButton = 2;
	/**
	 * Appended after every stack-trace line in toString(Throwable).
	 */
	protected final static String LINE_SEP = System.getProperty("line.separator");
	
	protected Context context;
	
	protected ApplicationInfo mApplicationInfo;
	protected ActivityManager mActivityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context and the ActivityManager are set before any Init* call, because the SDK setup and
		// the memory queries read them.
		context = this;
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		// The meta-data must be loaded before the Flurry and Chartboost setup reads keys through
		// GetMetaData. If the lookup fails, mApplicationInfo stays null and every key reads as "".
		try {
			mApplicationInfo = getPackageManager().getApplicationInfo(GetPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		InitJPushInterface();
		InitUMAnalytics();
		InitFlurryAnalytics();
		InitChartboost();
		InitAdjust();
		// Subclasses get their hook only after all SDKs have been started.
		onCreate_impl();
	}
	
	protected void onCreate_impl(){}
	
	/**
	 * Reads a string value from the application's manifest meta-data. It gives "" only when the
	 * application info could not be loaded.
	 */
	public String GetMetaData(String name){
		if (mApplicationInfo != null){
			return this.mApplicationInfo.metaData.getString(name);
		}
		return "";
	}

	@Override
	public void onStart(){
		super.onStart();
		// Each lifecycle override forwards to the SDKs first and then calls its matching *_impl
		// hook, so a subclass hook sees the SDKs already updated.
		Chartboost.onStart(this);
		onStart_impl();
	}
	
	protected void onStart_impl(){
		
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(context);
		JPushInterface.onResume(context);
		Chartboost.onResume(this);
		Adjust.onResume(this);
		onResume_impl();
	}
	
	protected void onResume_impl(){}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(context);
		JPushInterface.onPause(context);
		Chartboost.onPause(this);
		Adjust.onPause();
		onPause_impl();
	}
	
	protected void onPause_impl(){
		
	}

	@Override
	public void onStop(){
		super.onStop();
		// Ends the session that InitFlurryAnalytics opens in onCreate.
		FlurryAgent.onEndSession(context);
		Chartboost.onStop(this);
		onStop_impl();
	}
	
	protected void onStop_impl(){
		
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Chartboost.onDestroy(this);
		onDestroy_impl();
	}
	
	protected void onDestroy_impl(){
		
	}

	@Override
	public void onBackPressed() {
		// The default back behaviour runs only when Chartboost reports that it did not handle the
		// press itself.
		if(!Chartboost.onBackPressed())
			super.onBackPressed();
	}

	//JPush
    public String GetRegistrationID(){
    	return JPushInterface.getRegistrationID(context);
    }
    
    protected void InitJPushInterface(){
    	JPushInterface.setDebugMode(false);
    	JPushInterface.init(context);
    	// Sets the push silence window from 00:00 to 23:59.
    	JPushInterface.setSilenceTime(context, 0, 0, 23, 59);
    }
    
    protected void InitUMAnalytics(){
    	MobclickAgent.updateOnlineConfig(context);
    }
    
	protected void InitFlurryAnalytics(){
		FlurryAgent.onStartSession(context,this.GetMetaData("FlurryAppKey"));
	}
	
	protected void InitChartboost(){
		Chartboost.startWithAppId(this, this.GetMetaData("ChartboostAppId"), this.GetMetaData("ChartboostAppSignature"));
    	Chartboost.onCreate(this);
	}
	
	/**
	 * Left empty here, although onResume and onPause still call into Adjust.
	 */
	protected void InitAdjust(){
		
	}
    
    public String GetUMConfigParams(String key){
    	return MobclickAgent.getConfigParams(context,key);
    }
    
    private void InitUMConfig(JSONObject obj) throws JSONException{
    	MobclickAgent.setDebugMode(obj.getBoolean("DebugMode"));
    	MobclickAgent.setCatchUncaughtExceptions(obj.getBoolean("ReportCrash"));
    }
    
    private void InitFlurryConfig(JSONObject obj) throws JSONException{
    	FlurryAgent.setReportLocation(obj.getBoolean("ReportLocation"));
    }
    
    /**
     * Expects JSON such as
     * {"UMConfig":{"DebugMode":false,"ReportCrash":true},"FlurryConfig":{"ReportLocation":false}}.
     * A missing key or bad JSON is only logged. Because the UM settings are applied first, a
     * missing FlurryConfig still leaves them in effect.
     */
    public void InitializeConfig(String jsonStr){
    	try{
    		JSONObject obj = new JSONObject(jsonStr);
        	InitUMConfig(obj.getJSONObject("UMConfig"));
        	InitFlurryConfig(obj.getJSONObject("FlurryConfig"));
    	}catch (Exception e) {
			Logger("InitializeConfig is error : " + e.toString());
		}
    }

    public final void OnEvent(String eventId){
    	MobclickAgent.onEvent(context, eventId);
    }

    public final void OnEventBegin(String eventId){
    	MobclickAgent.onEventBegin(context, eventId);
    }

    public final void OnEventEnd(String eventId){
    	MobclickAgent.onEventEnd(context, eventId);
    }

	/**
	 * Builds the dialog on the main looper, since it may be called from a thread other than the UI
	 * thread. With index 7, pressing the button sends "1:7" to OnMessageBox. Back or an outside
	 * touch sends "0:7". A button press doesn't raise the cancel callback, so each dialog reports
	 * one result.
	 */
	public final void MessageBoxOne(final String title,final String message,final String button1,final int index){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this.context);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommonActivity.this.SendMessage(MessageBox, String.valueOf(CommonActivity.PositiveButton) + ":" + String.valueOf(index));
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						CommonActivity.this.SendMessage(MessageBox, String.valueOf(CommonActivity.CancelListener) + ":" + String.valueOf(index));
					}
				});
				builder.show();
			}
		});
	}
	
	/**
	 * Works like MessageBoxOne with a second button. With index 3, the negative button sends
	 * "2:3", the positive "1:3" and a cancel "0:3".
	 */
	public final void MessageBoxTwo(final String title,final String message,final String button1,final String button2,final int index){
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this.context);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommonActivity.this.SendMessage(MessageBox, String.valueOf(CommonActivity.PositiveButton) + ":" + String.valueOf(index));
					}
				});
				builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommonActivity.this.SendMessage(MessageBox, String.valueOf(CommonActivity.NegativeButton) + ":" + String.valueOf(index));
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						CommonActivity.this.SendMessage(MessageBox, String.valueOf(CommonActivity.CancelListener) + ":" + String.valueOf(index));
					}
				});
				builder.show();
			}
		});
	}
	
	public final String GetManufacturer(){
		return Build.MANUFACTURER;
	}
	
	public final String GetMachineModel(){
		return Build.MODEL;
	}
	
	public final String GetPackageName(){
		return this.getPackageName();
	}
	
	/**
	 * Unlike most getters here, this throws the lookup exception back to the caller.
	 */
	public final String GetVersionName() throws PackageManager.NameNotFoundException{
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}
	
	public final String GetFileVersionName(final String path){
		PackageInfo info = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES|PackageManager.GET_SIGNATURES);
		// A missing, partly downloaded or corrupt archive gives no info: "", as CallFunctionReturnString gives.
		return info == null ? "" : info.versionName;
	}
	
	public final String GetExternalStorageDirectory(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Posted to the main thread, this opens the archive at path with the system package installer
	 * through an ACTION_VIEW intent with the package-archive MIME type.
	 */
	public final void InstallApplication(final String path){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable(){
			public void run(){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
				CommonActivity.this.startActivity(i);
			}
		});
	}
	
	/**
	 * Reads the private dirty memory of this process only. getTotalPrivateDirty reports kilobytes,
	 * so it is multiplied by 1024 to give bytes: 5000 kB becomes 5120000.
	 */
	public final long GetUsedMemory()
	{
        Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
        return 1024 * memInfo[0].getTotalPrivateDirty();
	}
	
	/**
	 * Memory still available to the whole system, in bytes, not just this process.
	 */
	public final long GetFreeMemory()
	{
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(memInfo);
		return memInfo.availMem;
	}
	
	public final void SetSilenceTime(final int startHour,final int startMinute,final int endHour,final int endMinute)
    {
    	JPushInterface.setSilenceTime(this.context, startHour, startMinute, endHour, endMinute);
    }
	
	/**
	 * Each CallFunction* wrapper runs CallFunction_impl and catches every failure: no such method,
	 * wrong argument count, a bad number string, an exception thrown by the target, or a result of
	 * the wrong type. It reports the failure through MobclickAgent and Logger, then falls back to
	 * the variable's default.
	 */
	public final void CallFunctionNoReturn(final String function,String... params){
		try {
			this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionNoReturn is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
	}
	
	public final String CallFunctionReturnString(final String function,String... params){
		String ret = "";
		try {
			// A target that returns null, such as a void method, gives null here rather than "".
			ret = (String)this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionReturnString is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
		return ret;
	}
	
	public final boolean CallFunctionReturnBool(final String function,String... params){
		boolean ret = false;
		try {
			// A null result fails on unboxing. That failure is caught like the others, so the
			// caller gets false.
			ret = (Boolean)this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionReturnBool is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
		return ret;
	}
	
	public final int CallFunctionReturnInt(final String function,String... params){
		int ret = 0;
		try {
			ret = (Integer)this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionReturnInt is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
		return ret;
	}
	
	public final float CallFunctionReturnFloat(final String function,String... params){
		float ret = 0;
		try {
			ret = (Float)this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionReturnFloat is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
		return ret;
	}
	
	public final long CallFunctionReturnLong(final String function,String... params){
		long ret = 0;
		try {
			ret = (Long)this.CallFunction_impl(function, params);
		} catch (Exception e) {
			String error = "CallFunctionReturnLong is error  function : " + function + "   error : " + toString(e);
			MobclickAgent.reportError(this.context, error);
			Logger(error);
		}
		return ret;
	}
	
	// Invokes the public method with the given name, converting the string arguments to its primitive parameter types.
	protected final Object CallFunction_impl(final String function,String... params) throws Exception{
		// getMethods covers public methods only, inherited ones included. The first one whose name
		// matches is used, so with overloads the choice depends on the order reflection gives.
		Method m = null;
		Method[] ms = this.getClass().getMethods();
		for(int i = 0;i < ms.length;i++){
			if(ms[i].getName().equals(function)){
				m = ms[i];
				break;
			}
		}
		
		if(m == null)
			throw new Exception("function '" + function + "' is not find");
		
		Type[] types = m.getGenericParameterTypes();
		// Only the count is checked up front. A mismatch in type shows up later, either as a parse
		// exception or as an IllegalArgumentException from invoke.
		if(params.length != types.length)
			throw new Exception("function param count is error  need = " + types.length + "  real = " + params.length);
		
		Object[] args = new Object[params.length];
		
		// Each string is parsed to match the primitive parameter at the same position, and any
		// other type gets the raw string. For Foo(int, boolean) with params "3" and "TRUE", args
		// become 3 and false, because only the exact lowercase "true" maps to true.
		for(int i = 0;i < params.length;i++){
			if(types[i].equals(int.class))
				args[i] = Integer.parseInt(params[i]);
			else if(types[i].equals(float.class))
				args[i] = Float.parseFloat(params[i]);
			else if(types[i].equals(double.class))
				args[i] = Double.parseDouble(params[i]);
			else if(types[i].equals(long.class))
				args[i] = Long.parseLong(params[i]);
			else if(types[i].equals(boolean.class))
				args[i] = params[i].equals("true");
			else
				args[i] = params[i];
		}
		
		// invoke is given the arguments one by one, up to 16. With 17 or more, the count check
		// still passes but nothing is invoked and the result is null.
		return args.length == 0 ? m.invoke(this) :
			args.length == 1 ? m.invoke(this, args[0]) :
			args.length == 2 ? m.invoke(this, args[0],args[1]) :
			args.length == 3 ? m.invoke(this, args[0],args[1],args[2]) :
			args.length == 4 ? m.invoke(this, args[0],args[1],args[2],args[3]) :
			args.length == 5 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4]) :
			args.length == 6 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5]) :
			args.length == 7 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6]) :
			args.length == 8 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7]) :
			args.length == 9 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8]) :
			args.length == 10 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9]) :
			args.length == 11 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10]) :
			args.length == 12 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10],args[11]) :
			args.length == 13 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10],args[11],args[12]) :
			args.length == 14 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10],args[11],args[12],args[13]) :
			args.length == 15 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10],args[11],args[12],args[13],args[14]) :
			args.length == 16 ? m.invoke(this, args[0],args[1],args[2],args[3],args[4],args[5],args[6],args[7],args[8],args[9],args[10],args[11],args[12],args[13],args[14],args[15]) : null;
	}
	
	/**
	 * Captures the full stack trace, causes included, as text, then splits it into lines.
	 */
	protected final String[] render(final Throwable th) {
        final StringWriter tempSW = new StringWriter();
        final PrintWriter tempPW = new PrintWriter(tempSW);

        try {
            th.printStackTrace(tempPW);
        } catch (RuntimeException ex) {
        }

        tempPW.flush();

        final LineNumberReader tempReader = new LineNumberReader(new StringReader(tempSW.toString()));
        final ArrayList<String> tempStrs = new ArrayList<String>();
        try {
            for (String line = tempReader.readLine(); line != null; line = tempReader.readLine()) {
                tempStrs.add(line);
            }
        } catch (IOException ex) {
            // If reading is interrupted, the thread's interrupt flag is restored, and the
            // exception text is kept as the last line instead of being lost.
            if (ex instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }

            tempStrs.add(ex.toString());
        }
        return tempStrs.toArray(new String[tempStrs.size()]);
    }

    /**
     * Rejoins the rendered lines, with LINE_SEP after each one, including the last. For a two-line
     * trace the result is "a" + sep + "b" + sep.
     */
    protected final String toString(final Throwable throwable) {
        final String[] array = render(throwable);
        if (array != null) {
            String rep = "";
            for (final String s : array) {
            	rep += s + LINE_SEP;
            }
            return rep;
        }

        return "";
    }

    /**
     * Delivers message to the named method on the PluyginNotify Unity object. The else branch only
     * writes the call to logcat.
     */
    protected final void SendMessage(final String func,final String message){
    	if (UnityPlayerActivity.class.isAssignableFrom(this.getClass())) {
    		UnityPlayer.UnitySendMessage(GameObject, func, message);
    	} else {
    		Log.e("Unity", "Unity CallFunction method = " + func + "   message = " + message);
    	}
    }
    
    /**
     * Each message goes both to logcat under the "Unity" tag and to Unity's Logger method on the
     * same game object, so errors from the CallFunction wrappers reach the game too.
     */
    protected final void Logger(final String logstring){
    	Log.e("Unity", logstring);
    	this.SendMessage("Logger", logstring);
    }

}
