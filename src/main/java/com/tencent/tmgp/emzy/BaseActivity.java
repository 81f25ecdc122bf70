package com.tencent.tmgp.emzy;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.tmgp.emzy.analytics.HockeyWrapper;
import com.tencent.tmgp.emzy.push.Receivers;
import com.tencent.tmgp.emzy.update.UpdateEngineActivity;
import com.tencent.tmgp.emzy.update.Utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity: opens the loading screen, sets up HockeyApp and sends the reminders'
 * START_GAME and EXIT_GAME broadcasts.
 */
public class BaseActivity extends Cocos2dxActivity {
	// UpdateEngineActivity gives this result once it has loaded the game's native library.
	public static final int RESULT_GAME_LOADED = 99;

	private static BaseActivity sApp = null;

	public static BaseActivity getApp() {
		return sApp;
	}

	public int getUpdateResourceId(String name) {
		return Utils.getResourceId(R.class, name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sApp = this;
		HockeyWrapper.init(this);
		startActivityForResult(new Intent(this, UpdateEngineActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Crash handling hands the breakpad path to the native side, so it waits for the library.
		if (resultCode == RESULT_GAME_LOADED) {
			HockeyWrapper.checkForCrashes();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Receivers.AlarmReceiver.stopPush(this);
		sendAlarmBroadcast(Receivers.AlarmReceiver.START_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sendAlarmBroadcast(Receivers.AlarmReceiver.EXIT_GAME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HockeyWrapper.unregisterManagers();
	}

	private void sendAlarmBroadcast(int alarmExtra) {
		Intent intent = new Intent(Receivers.AlarmReceiver.ALARM_ACTION);
		intent.putExtra(Receivers.AlarmReceiver.ALARM_EXTRA, alarmExtra);
		sendBroadcast(intent);
	}
}
