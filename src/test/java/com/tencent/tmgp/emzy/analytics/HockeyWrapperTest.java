/*
 * Checks that the game activity starts the loading screen and that crash handling is set up only
 * when the loading screen's result reports the game as loaded. It also checks that a null context
 * does not replace the one already stored.
 */
package com.tencent.tmgp.emzy.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tencent.tmgp.emzy.AppActivity;
import com.tencent.tmgp.emzy.update.UpdateEngineActivity;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HockeyWrapperTest {
	@Test
	public void startOpensTheLoadingScreenAndSetsUpCrashHandlingOnceTheGameIsLoaded() {
		// Clears any handler left by earlier code, so the assertions below see only what the
		// results set.
		Thread.setDefaultUncaughtExceptionHandler(null);
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		ShadowActivity.IntentForResult loading = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(UpdateEngineActivity.class.getName(), loading.intent.getComponent().getClassName());

		// A result other than 99 must leave crash handling unset.
		shadowOf(app).receiveResult(loading.intent, Activity.RESULT_CANCELED, null);
		assertNull(Thread.getDefaultUncaughtExceptionHandler());

		// 99 is BaseActivity.RESULT_GAME_LOADED, the only result for which onActivityResult calls
		// checkForCrashes.
		shadowOf(app).receiveResult(loading.intent, 99, null);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// Cocos2dxHelper records the last path passed to nativeSetUpBreakpadPath, so this shows
		// that the crash directory reached the native side with a trailing slash.
		assertEquals(Constants.FILES_PATH + "/", Cocos2dxHelper.breakpadPath);
	}

	@Test
	public void initWithNullKeepsTheStoredContext() {
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Called after setup, so mContext already holds the activity from onCreate.
		HockeyWrapper.init(null);
		assertSame(app, HockeyWrapper.mContext);
	}
}
