/*
 * Tests the loading screen that the game starts for a result: its window setup and initial views,
 * the five-second hand-off back to the game with result 99, and how it reacts to update
 * broadcasts. Broadcasts carry a "flag" extra: 2 updates a single progress dialog, 0 dismisses it
 * and starts the package installer for the given file, and 1 shows a failure dialog. Resource
 * lookup by dotted path through R is checked separately.
 */
package com.tencent.tmgp.emzy.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tmgp.emzy.AppActivity;
import com.tencent.tmgp.emzy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateEngineActivityTest {
	/**
	 * Builds the loading screen from the intent the game actually recorded, then idles so that its
	 * posted start-up work runs.
	 */
	private static UpdateEngineActivity startLoadingScreen() {
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Intent loading = shadowOf(app).getNextStartedActivityForResult().intent;
		UpdateEngineActivity activity = Robolectric.buildActivity(UpdateEngineActivity.class, loading).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void broadcast(UpdateEngineActivity activity, Intent intent) {
		// Sets the action that the loading screen's receiver listens for, replacing any action
		// already on the intent.
		activity.sendBroadcast(intent.setAction("android.intent.action.UPDATE_RECEIVER"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadingScreenShowsThenHandsOnToTheGameAfterFiveSeconds() {
		UpdateEngineActivity activity = startLoadingScreen();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		for (int id : new int[] {R.id.txt_Responses, R.id.ImagePop, R.id.ProductName, R.id.Remark}) {
			assertEquals("", ((TextView) activity.findViewById(id)).getText().toString());
		}
		assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap());
		assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.loadingleft)).getDrawable()).isRunning());

		// The hand-off must not happen at 4.5 s but must happen once the clock reaches 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isFinishing());
		// 99 is BaseActivity.RESULT_GAME_LOADED, and the result intent names the game activity.
		assertEquals(99, shadowOf(activity).getResultCode());
		assertEquals(AppActivity.class.getName(), shadowOf(activity).getResultIntent().getComponent().getClassName());
	}

	@Test
	public void downloadBroadcastsShowProgressThenInstallOrFailure() {
		UpdateEngineActivity activity = startLoadingScreen();
		String updating = activity.getString(R.id.scrollview);
		broadcast(activity, new Intent().putExtra("flag", 2).putExtra("progress", "10%"));
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The message is the updating text followed by the broadcast's progress string, for
		// example the updating text plus "10%".
		assertEquals(updating + "10%", shadowOf(progress).getMessage().toString());
		broadcast(activity, new Intent().putExtra("flag", 2).putExtra("progress", "60%"));
		// A second progress broadcast reuses the same dialog and only changes its message.
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(updating + "60%", shadowOf(progress).getMessage().toString());

		Uri apk = Uri.parse("file:///sdcard/emzy.apk");
		// Flag 0 with a file URI must dismiss the progress dialog, start the installer for that
		// URI with the package-archive type, and show a finished dialog.
		broadcast(activity, new Intent().putExtra("flag", 0).putExtra("urifile", apk));
		assertFalse(progress.isShowing());
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk, installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(finished.isShowing());
		assertEquals(activity.getString(R.id.positive_btn), shadowOf(finished).getTitle().toString());

		// Flag 1 needs no other extras and shows a failure dialog with its own title and message.
		broadcast(activity, new Intent().putExtra("flag", 1));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.id.pingtaibi_info_desc_tv), shadowOf(failed).getTitle().toString());
		assertEquals(activity.getString(R.id.recharge_list), shadowOf(failed).getMessage().toString());
	}

	@Test
	public void resourceLookupFollowsThePathThroughR() {
		// The name is the resource's full path through R; a name with no matching field gives 0.
		assertEquals(R.array.backimage, Utils.getResourceId(R.class, "R.array.backimage"));
		assertEquals(0, Utils.getResourceId(R.class, "R.array.nothing"));
	}
}
