/*
 * Schedules local reminder notifications and reports connectivity changes to the game engine.
 * AlarmReceiver acts on the ALARM_EXTRA code of each broadcast. START_GAME sets a flag that hides
 * reminders while the game runs. EXIT_GAME clears the flag and schedules one one-shot alarm per
 * show type in alarmMap, and each alarm later comes back as a NOTIFICATION broadcast that posts
 * that type's text. alarmMap is static state shared by scheduling, cancelling and display, holding
 * each type's text resource and its last scheduled PendingIntent. ConnectionReceiver forwards the
 * active network type to the engine, or -1 when that network is not connected.
 */
package com.tencent.tmgp.emzy.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tencent.tmgp.emzy.AppActivity;
import com.tencent.tmgp.emzy.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers {

	public static class AlarmReceiver extends BroadcastReceiver {
		public static final String ALARM_ACTION = "com.yeahworld.storm.AlarmReceiver";
		public static final String ALARM_EXTRA = "alarm_extra";
		public static final String SHOW_TYPE = "show_type";
		public static final String TAG = "AlarmReceiver";
		
		public static final int START_GAME = 1;
		public static final int EXIT_GAME = 2;
		public static final int NOTIFICATION = 3;
		
		/**
		 * Static, so it lasts only as long as the process; a fresh process starts with false and
		 * reminders are shown again.
		 */
		private static boolean isGameStart = false;
		
		/**
		 * Per-type record; startAlarm stores the PendingIntent it schedules here, and stopPush
		 * cancels it and clears it back to null.
		 */
		private static class Alarm {
			public PendingIntent intent = null;
			public int period = 0;
			public int resId = 0;
			
			public Alarm(int period, int resId) {
				this.period = period;
				this.resId = resId;
			}
		}
		
		private static HashMap<Integer, Alarm> alarmMap = new HashMap<Integer, Alarm>();
		
		private static final int LED_COLOR = 0xff00ff00;
		private static final int LED_ON_MS = 300;
		private static final int LED_OFF_MS = 1000;
		
		// show type -> period in seconds and notification text resource
		static {
			alarmMap.put(1, new Alarm(43200, R.id.records_pay_type));
			alarmMap.put(2, new Alarm(72000, R.id.item_pay));
			alarmMap.put(3, new Alarm(64800, R.id.item_state));
			alarmMap.put(4, new Alarm(64800, R.id.main));
			alarmMap.put(5, new Alarm(64800, R.id.register_type_phone));
			alarmMap.put(6, new Alarm(0, R.id.register_type_name));
			alarmMap.put(7, new Alarm(0, R.id.input_phone));
			alarmMap.put(8, new Alarm(0, R.id.register_edit_user));
			alarmMap.put(9, new Alarm(0, R.id.bt_register_user));
			alarmMap.put(10, new Alarm(0, R.id.register_yanzhenma));
			alarmMap.put(11, new Alarm(0, R.id.register_edit_pwd));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra falls back to START_GAME, so it marks the game as
			// running rather than showing anything.
			int alarmExtra = intent.getIntExtra(ALARM_EXTRA, START_GAME);
			Log.d(TAG, "[ALARM NOTIFICATION]: " + alarmExtra);
			switch (alarmExtra) {
			case START_GAME:
				isGameStart = true;
				break;
			case NOTIFICATION:
				// Reminders that fire while the game is marked as running are dropped, not queued.
				if (!isGameStart)
					showNotification(context, intent.getIntExtra(SHOW_TYPE, 0));
				break;
			case EXIT_GAME:
				isGameStart = false;
				// Leaving the game reschedules every show type, replacing any alarms still pending
				// for them.
				startPush(context);
				break;
			default:
			    break;
			}
		}
		
		/**
		 * Visits every key in the map; types whose trigger time cannot be worked out are skipped
		 * inside startAlarm.
		 */
		public static void startPush(Context context) {
			Iterator iter = alarmMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				Log.d(TAG, "" + e.getKey());
				startAlarm(context, (Integer)e.getKey());
			}
		}
		
		/**
		 * Works out the next trigger time from the current local time and registers a one-shot
		 * RTC_WAKEUP alarm. The request code is the show type, so each type has its own
		 * PendingIntent, and FLAG_CANCEL_CURRENT replaces the earlier one for that type.
		 */
		public static void startAlarm(Context context, int showType)
		{
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent intent = null;
			long triggerAtMillis = 0;
	        Alarm alarm = alarmMap.get(showType);
	        Calendar calendar = Calendar.getInstance();//初始化Calendar为当前时间
	        calendar.setTimeInMillis(System.currentTimeMillis());
			Intent notificationIntent = new Intent(ALARM_ACTION);
			notificationIntent.putExtra(SHOW_TYPE, showType);
			notificationIntent.putExtra(ALARM_EXTRA, NOTIFICATION);
			switch (showType)
			{
			case 1: // daily at 15:00
				if(calendar.get(Calendar.HOUR_OF_DAY) >= 15){
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, 15);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				triggerAtMillis = calendar.getTimeInMillis();
				intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				break;
			case 2: // daily at 12:25 or 20:25
				// Picks the next 12:25 or 20:25. At 12:10 the outer test fails and the time
				// becomes today 12:25. At 13:00 the time becomes today 20:25. At 20:30 both tests
				// pass and the time becomes tomorrow 12:25.
				if(calendar.get(Calendar.HOUR_OF_DAY) >= 12 && (calendar.get(Calendar.HOUR_OF_DAY) != 12 || calendar.get(Calendar.MINUTE) >= 25)){
					if(calendar.get(Calendar.HOUR_OF_DAY) >= 20 && (calendar.get(Calendar.HOUR_OF_DAY) != 20 || calendar.get(Calendar.MINUTE) >= 25)){
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						calendar.set(Calendar.HOUR_OF_DAY, 12);
					}else{
						calendar.set(Calendar.HOUR_OF_DAY, 20);
					}
				}
				else{
					calendar.set(Calendar.HOUR_OF_DAY, 12);
				}
				
				calendar.set(Calendar.MINUTE, 25);
				calendar.set(Calendar.SECOND, 0);
				triggerAtMillis = calendar.getTimeInMillis();
				intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				break;
			case 3: // countdown in seconds stored by the game
			{
				// The game stores a countdown in seconds under this key, and -1 marks it as
				// absent. A negative value builds no intent, so nothing is scheduled and any alarm
				// set earlier for this type stays registered. For example, 3600 read at 10:00
				// fires at 11:00, and 0 fires at once.
				int Adventure_times = Cocos2dxHelper.getIntegerForKey("Adventure_times", -1);
				Log.d(TAG, "Adventure_times: " + Adventure_times);
				if(Adventure_times >= 0){
					calendar.add(Calendar.SECOND, Adventure_times);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
			}
			case 4:
			{
				int Taobao_times3 = Cocos2dxHelper.getIntegerForKey("Taobao_times_3", -1);
				Log.d(TAG, "Taobao_times3: " + Taobao_times3);
				if(Taobao_times3 >= 0){
					calendar.add(Calendar.SECOND, Taobao_times3);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
	    	}
			case 5:
			{
				int expFind_times = Cocos2dxHelper.getIntegerForKey("expFind_times", -1);
				Log.d(TAG, "expFind_times: " + expFind_times);
				if(expFind_times >= 0){
					calendar.add(Calendar.SECOND, expFind_times);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
	    	}
			case 6: // weekly at 21:05
				// Targets Wednesday or Saturday at 21:05, with DAY_OF_WEEK counting Sunday=1 to
				// Saturday=7. No day exceeds SATURDAY, so the first branch is reached only on
				// Saturday at or after 21:05. The second branch covers late Wednesday through
				// Saturday before 21:05 and moves to Saturday. Every other time moves to
				// Wednesday, which adds 0 days on Wednesday itself. For example, Thursday (5) adds
				// 7-5=2 days to reach Saturday.
				if((calendar.get(Calendar.DAY_OF_WEEK) > Calendar.SATURDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5)))) &&
					(calendar.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5))))){
					// (11 - 7) % 7 = 4, moving from Saturday to the next Wednesday.
					calendar.add(Calendar.DAY_OF_MONTH, (11 - calendar.get(Calendar.DAY_OF_WEEK)) % 7);
				}
				else if(calendar.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5)))){
					calendar.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK));
				}
				else{
					calendar.add(Calendar.DAY_OF_MONTH, Calendar.WEDNESDAY - calendar.get(Calendar.DAY_OF_WEEK));
				}
				
				calendar.set(Calendar.HOUR_OF_DAY, 21);
				calendar.set(Calendar.MINUTE, 5);
				calendar.set(Calendar.SECOND, 0);
				triggerAtMillis = calendar.getTimeInMillis();
				intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				break;
			case 7: // weekly at 21:05
				// Targets Tuesday or Thursday at 21:05. The first branch covers Thursday at or
				// after 21:05, Friday and Saturday, and adds 10 - day to reach the next Tuesday.
				// For example, Friday (6) adds 4 and Saturday (7) adds 3. The second branch covers
				// late Tuesday through Thursday before 21:05 and moves to Thursday. Sunday to
				// early Tuesday moves to Tuesday.
				if((calendar.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5)))) &&
					(calendar.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5))))){
					calendar.add(Calendar.DAY_OF_MONTH, 10 - calendar.get(Calendar.DAY_OF_WEEK));
				}
				else if(calendar.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && 
						  (calendar.get(Calendar.HOUR_OF_DAY) > 21 || (calendar.get(Calendar.HOUR_OF_DAY) == 21 && calendar.get(Calendar.MINUTE) >= 5)))){
					calendar.add(Calendar.DAY_OF_MONTH, Calendar.THURSDAY - calendar.get(Calendar.DAY_OF_WEEK));
				}
				else{
					calendar.add(Calendar.DAY_OF_MONTH, Calendar.TUESDAY - calendar.get(Calendar.DAY_OF_WEEK));
				}
				
				calendar.set(Calendar.HOUR_OF_DAY, 21);
				calendar.set(Calendar.MINUTE, 5);
				calendar.set(Calendar.SECOND, 0);
				triggerAtMillis = calendar.getTimeInMillis();
				intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				break;
			case 8: // daily at 19:00
				// From 19:00 onward today's slot has passed, so the next day's 19:00 is used.
				if(calendar.get(Calendar.HOUR_OF_DAY) >= 19){
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, 19);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				triggerAtMillis = calendar.getTimeInMillis();
				intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				break;
			case 9:
			{
				int Inception_pow = Cocos2dxHelper.getIntegerForKey("Inception_pow", -1);
				Log.d(TAG, "Inception_pow: " + Inception_pow);
				if(Inception_pow >= 0){
					calendar.add(Calendar.SECOND, Inception_pow);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
	    	}
			case 10:
			{
				int Taobao_times1 = Cocos2dxHelper.getIntegerForKey("Taobao_times_1", -1);
				Log.d(TAG, "Taobao_times1: " + Taobao_times1);
				if(Taobao_times1 >= 0){
					calendar.add(Calendar.SECOND, Taobao_times1);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
	    	}
			case 11:
			{
				int Taobao_times2 = Cocos2dxHelper.getIntegerForKey("Taobao_times_2", -1);
				Log.d(TAG, "Taobao_times2: " + Taobao_times2);
				if(Taobao_times2 >= 0){
					calendar.add(Calendar.SECOND, Taobao_times2);
					triggerAtMillis = calendar.getTimeInMillis();
					intent = PendingIntent.getBroadcast(context, showType, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				break;
	    	}
			default:
			    break;
			}
			
            // The intent is built only when a time was found. It is recorded in the map so
            // stopPush can cancel it later.
            if (intent != null) {
            	alarm.intent = intent;
            	am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
            }
		}
		
		/**
		 * Notification id 0 is the only id showNotification posts under, so this removes the
		 * visible reminder. Only alarms whose PendingIntent is recorded in this process's map get
		 * cancelled, because a new process starts with every recorded intent null.
		 */
		public static void stopPush(Context context) {
			NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifyMgr != null) {
				notifyMgr.cancel(0);
			}
			
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
		        Iterator iter = alarmMap.entrySet().iterator();
		        while (iter.hasNext()) {
		            Map.Entry e = (Map.Entry)iter.next();
		            Alarm alarm = (Alarm)e.getValue();
		            if (alarm.intent != null) {
		            	Log.d(TAG, "stop push " + e.getKey());
		            	am.cancel(alarm.intent);
			            alarm.intent = null;
		            }
		        }
			}
		}
		
		/**
		 * An unknown show type, such as the default 0 from a missing extra, finds no map entry and
		 * shows nothing. Every reminder posts under id 0, so a new one replaces the previous one.
		 * Tapping it opens AppActivity as a main/launcher intent.
		 */
		private static void showNotification(Context context, int showType) {
			Log.d(TAG, "notification " + showType);
			Alarm alarm = alarmMap.get(showType);
			if (alarm != null) {
				CharSequence cs = context.getString(alarm.resId);
				Intent intent = new Intent(context, AppActivity.class);
	            intent.setAction(Intent.ACTION_MAIN);  
	            intent.addCategory(Intent.CATEGORY_LAUNCHER);  
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	            Notification notification = new Notification.Builder(context)
	            	.setSmallIcon(R.drawable.com_tencent_tmassistant_sdk_button_bg).setTicker(cs).setWhen(System.currentTimeMillis())
	            	.setContentTitle(context.getString(R.id.textView4_vpaysmszf)).setContentText(cs).setContentIntent(contentIntent).build();
	            // The LED colour and blink timings take effect only with FLAG_SHOW_LIGHTS set, and
	            // the vibrate and sound defaults are added after build.
	            notification.ledARGB = LED_COLOR;
	            notification.ledOnMS = LED_ON_MS;
	            notification.ledOffMS = LED_OFF_MS;
	            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	            notification.defaults |= Notification.DEFAULT_VIBRATE;
	            notification.defaults |= Notification.DEFAULT_SOUND;
	            NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	            if (notifyMgr != null) {
	            	notifyMgr.notify(0, notification);
	            }
			}
		}
    }
	
	public static class ConnectionReceiver extends BroadcastReceiver {
        public static final String TAG = "StormFantasy ConnectionReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			// No broadcast is forwarded when no network is active or the engine's activity context
			// is absent.
			if (info != null && Cocos2dxActivity.getContext() != null) {
				Log.d(TAG, info.getTypeName() + " State = " + info.getState() + " is " + info.isConnected() + " " + info.getType());
				if (info.isConnected()) {
					// Passes the ConnectivityManager type constant of the active network on to the
					// engine.
					Cocos2dxHelper.notifyNetworkType(info.getType());
				} else {
					Cocos2dxHelper.notifyNetworkType(-1);
				}
			}
		}
    }
}
