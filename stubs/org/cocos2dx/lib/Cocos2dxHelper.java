// Stand-in for the Cocos2d-x engine's helper: the game's saved values and its native side.
package org.cocos2dx.lib;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";

	/** The last values handed to the game's native side. */
	public static String breakpadPath = null;
	public static int networkType = 0;

	/** The integer the game saved under key, in the app's SharedPreferences. */
	public static int getIntegerForKey(String key, int defaultValue) {
		Context context = Cocos2dxActivity.getContext();
		if (context == null) {
			return defaultValue;
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

	public static void nativeSetUpBreakpadPath(String path) {
		Log.d(TAG, "breakpad path: " + path);
		breakpadPath = path;
	}

	public static void notifyNetworkType(int type) {
		Log.d(TAG, "network type: " + type);
		networkType = type;
	}
}
