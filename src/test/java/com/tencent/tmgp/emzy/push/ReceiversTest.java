/*
 * Tests the reminder receivers through the running game activity: which alarms leaving the game
 * arms, when each type fires, and which notifications are shown. Values are saved to the default
 * SharedPreferences of the activity, which Cocos2dxHelper.getIntegerForKey reads while a game
 * activity exists. Alarms are read from Robolectric's AlarmManager shadow, and each arm call
 * records the wall-clock window in which the alarm was set. The tests also cover the network type
 * that connectivity broadcasts report to the game.
 */
package com.tencent.tmgp.emzy.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.tencent.tmgp.emzy.AppActivity;
import com.tencent.tmgp.emzy.R;
import com.tencent.tmgp.emzy.push.Receivers.AlarmReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * The L makes the product a long, so that multiples such as 7 * 24 * HOUR do not overflow int.
	 */
	private static final long HOUR = 3600 * 1000L;

	private ActivityController<AppActivity> game;
	private Context context;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	/**
	 * Wall-clock bounds around the last startAlarm call; assertAt checks trigger times against
	 * them.
	 */
	private long before;
	private long after;

	@Before
	public void startGame() {
		// setup runs onCreate, which stores this activity as Cocos2dxActivity's context, so the
		// values saved below are the ones the game code reads.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		context = game.get();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void save(String key, int value) {
		// commit writes synchronously, so the value is present before the receiver reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Robolectric delivers broadcasts on the main looper, so idling makes the receiver run
		// before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void notify(int showType) {
		broadcast(new Intent(AlarmReceiver.ALARM_ACTION)
				.putExtra(AlarmReceiver.ALARM_EXTRA, AlarmReceiver.NOTIFICATION).putExtra(AlarmReceiver.SHOW_TYPE, showType));
	}

	/** Arms one type and gives its time, or null when none is armed. */
	private Calendar arm(int showType) {
		before = System.currentTimeMillis();
		AlarmReceiver.startAlarm(context, showType);
		after = System.currentTimeMillis();
		// Returns null when startAlarm scheduled nothing for this type.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		if (alarm == null) {
			return null;
		}
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(alarm.triggerAtTime);
		return time;
	}

	private void assertAt(Calendar time, int hour, int minute, long within) {
		assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, time.get(Calendar.MINUTE));
		assertEquals(0, time.get(Calendar.SECOND));
		// The trigger must be after the call and at most within milliseconds past it; for example,
		// a daily slot must come within the next 24 hours.
		assertTrue(time.getTimeInMillis() > before && time.getTimeInMillis() <= after + within);
	}

	@Test
	public void leavingTheGameArmsTheTimedRemindersAndThoseTheGameSaved() {
		// Saved before pausing, so the EXIT_GAME broadcast sent by onPause finds it when the
		// alarms are armed.
		save("Adventure_times", 60);
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		Set<Integer> armed = new HashSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			armed.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.SHOW_TYPE, 0));
		}
		// Exactly these six types, with none missing and none extra.
		assertEquals(Set.of(1, 2, 3, 6, 7, 8), armed);
	}

	@Test
	public void remindersShowOnlyOutsideTheGameAndStopWhenItResumes() {
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// Type 0 must show no notification.
		notify(0);
		assertEquals(0, notifications.size());
		notify(3);
		Notification shown = notifications.getNotification(0);
		assertEquals(context.getString(R.id.textView4_vpaysmszf), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.id.item_state), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// onResume calls stopPush and sends START_GAME; afterwards the shown notification and
		// every alarm must be gone, and further alarm broadcasts must show nothing.
		game.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertEquals(0, alarms.getScheduledAlarms().size());
		notify(3);
		assertEquals(0, notifications.size());
	}

	@Test
	public void dailyRemindersArmTheNextSlot() {
		assertAt(arm(1), 15, 0, 24 * HOUR);
		assertAt(arm(8), 19, 0, 24 * HOUR);
		Calendar time = arm(2);
		boolean noon = time.get(Calendar.HOUR_OF_DAY) == 12;
		// The bound follows from the two 25-minute slots: after 20:25 the next slot is 12:25, at
		// most 16 hours away; after 12:25 it is 20:25, at most 8 hours away.
		assertAt(time, noon ? 12 : 20, 25, noon ? 16 * HOUR : 8 * HOUR);
	}

	@Test
	public void weeklyRemindersArmAt2105WithinTheWeek() {
		assertAt(arm(6), 21, 5, 7 * 24 * HOUR);
		assertAt(arm(7), 21, 5, 7 * 24 * HOUR);
	}

	/** Receivers reads Robolectric's clock here, so the week's last slot can be passed. */
	@Test
	@Config(instrumentedPackages = "com.tencent.tmgp.emzy.push")
	public void weeklyRemindersAfterTheWeeksLastSlotArmItsFirstDay() {
		// Worked case: on a Saturday at 21:30, type 6 arms the next Wednesday at 21:05; on a
		// Thursday at 22:00, type 7 arms the next Tuesday at 21:05.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.DECEMBER, 19, 21, 30).getTimeInMillis());
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 23, 21, 5).getTime(), arm(6).getTime());
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 22, 0).getTimeInMillis());
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 29, 21, 5).getTime(), arm(7).getTime());
	}

	@Test
	public void countdownRemindersArmAfterTheSavedSeconds() {
		save("Taobao_times_3", 3600);
		save("Taobao_times_1", 0);
		long time = arm(4).getTimeInMillis();
		// With 3600 saved seconds, the alarm is expected exactly one hour after the call, bounded
		// by the recorded window.
		assertTrue(time >= before + HOUR && time <= after + HOUR);
		time = arm(10).getTimeInMillis();
		// With 0 seconds saved, the alarm falls within the call itself.
		assertTrue(time >= before && time <= after);
		// With the values saved here, type 5 schedules no alarm.
		assertNull(arm(5));
	}

	private void connectivityChange(NetworkInfo active) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void connectionChangeReportsTheNetworkTypeToTheGame() {
		connectivityChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// An active network that is not connected is reported as -1.
		assertEquals(-1, Cocos2dxHelper.networkType);
		connectivityChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(ConnectivityManager.TYPE_WIFI, Cocos2dxHelper.networkType);
		connectivityChange(null);
		// With no active network the reported value does not change, so TYPE_WIFI from the
		// previous broadcast remains.
		assertEquals(ConnectivityManager.TYPE_WIFI, Cocos2dxHelper.networkType);
	}
}
