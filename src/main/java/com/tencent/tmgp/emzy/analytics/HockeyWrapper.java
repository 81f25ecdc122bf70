/*
 * Connects the app to the HockeyApp SDK through static calls that share one stored context and app
 * id. init stores the context and registers the update manager. checkForCrashes registers the
 * crash manager, gives native code the Breakpad dump directory, and passes any dump files to the
 * SDK. Both paths cast the stored context to Activity, so init must first receive an Activity.
 */
package com.tencent.tmgp.emzy.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;
import net.hockeyapp.android.UpdateManager;

import org.cocos2dx.lib.Cocos2dxHelper;

public class HockeyWrapper {
	
	protected static Context mContext = null;

	private static String APP_ID = "YOUR_HOCKEYAPP_APP_ID";

	public static void init(Context context)
	{
		if (context != null) {
			mContext = context;
			checkForUpdates();
		}
	}

	public static void initNative()
	{
		Log.d("TEST", "nativeSetUpBreakpadPath: " + Constants.FILES_PATH);
		Cocos2dxHelper.nativeSetUpBreakpadPath(Constants.FILES_PATH + "/");
		NativeCrashManager.handleDumpFiles((Activity)mContext, APP_ID);

	}
	
	private static void checkForUpdates() {
		UpdateManager.register((Activity)mContext, APP_ID);
	}

	public static void unregisterManagers() {
			UpdateManager.unregister();
	}
	
	public static void checkForCrashes() {
			CrashManager.register(mContext, APP_ID);
			Log.e("HockeyWrapper", "HockeyWrapper onStartSession");
			
			initNative();
	}
}
