/*
 * Runs the app's launch path in Robolectric and prints each step instead of asserting it. The
 * launcher intent builds the game activity, and the loading screen that the game starts for a
 * result is built from that recorded intent. After five seconds of looper time, the loading
 * screen's result is handed back to the game. The game is then paused, and the test lists the
 * reminder alarms that leaving it armed.
 */
package com.tencent.tmgp.emzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tmgp.emzy.push.Receivers;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app in Robolectric as a user does and prints what the user sees. It is not part of
 * the default test run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager resolves the manifest's launcher entry, so this runs the same
		// activity a user's tap would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> game = start(launch);
		// Robolectric records startActivityForResult without running the target, so the test
		// builds the loading screen itself from the recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		Activity loading = start(started.intent).get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Loading screen " + loading.getLocalClassName());
		for (int id : new int[] {R.id.txt_Responses, R.id.ImagePop, R.id.ProductName, R.id.Remark}) {
			System.out.println("  text: \"" + ((TextView) loading.findViewById(id)).getText() + "\"");
		}
		System.out.println("  background shown: " + (((ImageView) loading.findViewById(R.id.image)).getDrawable() != null));
		System.out.println("  loading animation running: "
				+ ((AnimationDrawable) ((ImageView) loading.findViewById(R.id.loadingleft)).getDrawable()).isRunning());

		// Advances the main looper's clock so that delayed tasks due within five seconds run,
		// which is when the loading screen is expected to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ShadowActivity shadowLoading = shadowOf(loading);
		System.out.println("After 5 s: finished " + loading.isFinishing() + ", result code " + shadowLoading.getResultCode());
		// Delivers the loading screen's result to the game's onActivityResult, as the system would
		// once it finishes.
		shadowOf(game.get()).receiveResult(started.intent, shadowLoading.getResultCode(), shadowLoading.getResultIntent());

		// onPause sends the EXIT_GAME broadcast, and the idle that follows delivers it so the
		// alarms are armed before they are read.
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Reminders armed after leaving the game:");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The reminder type travels as an extra on the PendingIntent's saved intent; 0 is
			// printed when the extra is missing.
			int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra(Receivers.AlarmReceiver.SHOW_TYPE, 0);
			System.out.println("  type " + type + " at " + new Date(alarm.triggerAtTime));
		}
	}

	/**
	 * The intent needs an explicit component, because the class is loaded by its name; asSubclass
	 * rejects a class that is not an Activity, and setup drives it through create, start and
	 * resume.
	 */
	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
