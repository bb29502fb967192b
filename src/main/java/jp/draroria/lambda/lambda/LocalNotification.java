/*
 * Schedules local notifications through AlarmManager and keeps notification and step-goal settings
 * as Gson JSON in the private SharedPreferences file named by LOCAL_INFO. Each alarm is a
 * broadcast to NotificationReceiver, and its request code is the notification id parsed as an int,
 * so the same id replaces or cancels the same alarm. Methods called from Unity take their Context
 * from UnityPlayer.currentActivity, while the overloads that take a Context serve background
 * callers. checkAchiveInfo compares a step count with the goals saved by
 * reserveStepCountLocalNotification and records reached goals, so each fires once until
 * resetAchiveInfo clears them.
 */
package jp.draroria.lambda.lambda;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalNotification {

	/** ログ出力用 タグ */
	public static final String TAG = "LocalNotification";

	/** メッセージID */
	public static final String MESSAGE_ID = "message";

	/** メッセージ本文 */
	public static final String MESSAGE = "message";

	/** 通知ID */
	public static final String NOTIFIY_ID = "notifiyId";

	public static final String REPEAT = "repeat";

	public static final String NORMAL_DATA = "NormalData";

	/**
	 * SharedPreferences key holding the Gson JSON of a StepCountNotify, the step goals that
	 * checkAchiveInfo scans.
	 */
	public static final String STEP_DATA = "StepData";

	public static final String STEP_COUNT = "stepCount";

	/**
	 * SharedPreferences key holding the Gson JSON of a StepCountAchivement, the goal counts
	 * already notified.
	 */
	public static final String ACHIVE_INFO = "AchiveInfo";

	public static final String NEXT_ENCOUNT_INFO = "nextEncountInfo";

	/** 設定保持名 */
	public static final String LOCAL_INFO = "localInfo";
	/** 設定オプション */
	public static final String REGIST_ID = "registId";
	public static final String INTERVAL = "interval";
	/**
	 * Preference flag that checkAchiveInfo requires to be true. It defaults to false, so goals are
	 * never checked until setNotificationSetting(true) has run.
	 */
	public static final String IS_ENABLE = "isEnable";
	public static final String IS_ENCOUNTED = "isEncounted";

	/**
	 * Stored form of plain notifications: a map from registration id to that id, its interval and
	 * its message, all as strings.
	 */
	public class NormalNotify {
		private HashMap<String, HashMap<String, String>> notifyList = new HashMap<String, HashMap<String,String>>();

		public HashMap<String, HashMap<String, String>> getNotifyList() {
			return notifyList;
		}

		public void setNotifyList(HashMap<String, HashMap<String, String>> notifyList) {
			this.notifyList = notifyList;
		}

		/**
		 * An entry with the same regid is replaced, so reserving an id again updates it instead of
		 * adding a second entry.
		 */
		public void saveNormalInfo(String regid, long time, String message){
			HashMap<String, String> normalInfo = new HashMap<String, String>();
			normalInfo.put(REGIST_ID, regid);
			normalInfo.put(INTERVAL, String.valueOf(time));
			normalInfo.put(MESSAGE, message);
			this.notifyList.put(regid, normalInfo);
		}

	}


	/**
	 * Stored form of step goals: a map from registration id to that id, its step-count threshold
	 * and its message.
	 */
	public class StepCountNotify {
		private HashMap<String, HashMap<String, String>> notifyList = new HashMap<String, HashMap<String,String>>();

		public HashMap<String, HashMap<String, String>> getNotifyList() {
			return notifyList;
		}

		public void setNotifyList(HashMap<String, HashMap<String, String>> notifyList) {
			this.notifyList = notifyList;
		}

		public void saveStepCountInfo(String regid,String count, String message){
			HashMap<String, String> stepCountInfo = new HashMap<String, String>();
			stepCountInfo.put(REGIST_ID, regid);
			stepCountInfo.put(STEP_COUNT, count);
			stepCountInfo.put(MESSAGE, message);
			this.notifyList.put(regid, stepCountInfo);
		}

	}

	/**
	 * List of goal thresholds that have already produced a notification, kept as the same strings
	 * stored in StepCountNotify. Membership is by string equality, so "1000" and "01000" are
	 * different goals.
	 */
	public class StepCountAchivement{
		private List<String> achiveInfo = new ArrayList<String>();

		public List<String> getAchiveInfo() {
			return this.achiveInfo;
		}

		public void setAchiveInfo(List<String> achiveInfo) {
			this.achiveInfo = achiveInfo;
		}

		public void addAchiveInfo(String stepCount){
			this.achiveInfo.add(stepCount);
		}

		public void clearAchiveInfo(){
			this.achiveInfo.clear();
		}

		public Boolean containKey(String key){
			return this.achiveInfo.contains(key);
		}
	}

	/**
	 * Holder whose single string field is what getNextEncountInfo returns as JSON. The field
	 * defaults to an empty string.
	 */
	public class NextEncountInfo{
		private String nextEncountTime = "";

		public String getNextEncountTime() {
			return this.nextEncountTime;
		}

		public void setNextEncountTime(String nextEncountTime) {
			this.nextEncountTime = nextEncountTime;
		}
	}

	/**
	 * Schedules an exact wake-up alarm, passing unixtime directly as the RTC_WAKEUP trigger, so
	 * here it is an absolute time in epoch milliseconds.
	 */
	public void sendNotification(String notifiyId, long unixtime, String message, boolean repeat){

		if (BuildConfig.DEBUG) Log.i(TAG, "___________________ send notification start");

		// 通知の設定
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		context.getApplicationInfo().getClass().getName();
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(NOTIFIY_ID, notifiyId);
		intent.putExtra(MESSAGE, message);
		intent.putExtra(REPEAT, repeat);

		// The scheduling activity's class name travels with the intent, so a tap on the
		// notification reopens that activity.
		String ActName = myActivity.getClass().getName();
		intent.putExtra("activityName", ActName);

		if (BuildConfig.DEBUG) Log.i(TAG, "___________________ send notification time = " + unixtime);

		// FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent. AlarmManager.set
		// with an equal PendingIntent replaces the earlier alarm, so scheduling an id again moves
		// it instead of adding one. A non-numeric id makes parseInt throw NumberFormatException
		// before anything is scheduled.
		PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(notifiyId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, unixtime, sender);
	}

	/**
	 * Overload for callers without a Unity activity. Here unixtime is a delay in seconds from now,
	 * not an absolute time: 7200 schedules the alarm at the current time plus 7,200,000 ms.
	 */
	public void sendNotification(final Context context, final String notifiyId, final long unixtime, final String message, final boolean repeat){

		if (BuildConfig.DEBUG) Log.i(TAG, "___________________ send notification start");

		// 通知の設定
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(NOTIFIY_ID, notifiyId);
		intent.putExtra(MESSAGE, message);
		intent.putExtra(REPEAT, repeat);
		// No activity is at hand here, so the tap opens the app's launcher activity.
		intent.putExtra("activityName", context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());

		if (BuildConfig.DEBUG) Log.i(TAG, "___________________ send notification time = " + (System.currentTimeMillis() + (1000L*unixtime)));

		PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(notifiyId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000L*unixtime), sender);
	}

	public void cancelNotification(String notifiyId){
		if (BuildConfig.DEBUG) Log.i(TAG, "send notification stop");

		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		Intent intent = new Intent(context, NotificationReceiver.class);

		// 取得したIntentとリクエストコードを使い、PendingIntentを取得
		// リクエストコードとは、PendingIntentを操作するキーのようなものです
		int requestCode = Integer.parseInt(notifiyId);
		// Intent extras take no part in PendingIntent matching. This bare intent, with the same
		// component and request code, therefore finds the alarm set by either sendNotification and
		// cancels it.
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// 取得したPendingIntentを削除します
		am.cancel(sender);
	}

	/**
	 * Fires a notification for each stored step goal below stepcount that has not fired yet, then
	 * saves the list of reached goals. Nothing is read or written while the isEnable flag is
	 * false.
	 */
	public void checkAchiveInfo(Context context, long stepcount){

		if (BuildConfig.DEBUG) Log.i(TAG, "check step count achivement");

		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		boolean isEnable = pref.getBoolean(IS_ENABLE, false);
		if (isEnable) {
			String stepDataStr = pref.getString(STEP_DATA, "");
			String achiveInfoStr = pref.getString(ACHIVE_INFO, "");
			Gson gson = new Gson();
			StepCountAchivement achiveInfo;
			if (!TextUtils.isEmpty(achiveInfoStr)) {
				achiveInfo = gson.fromJson(achiveInfoStr, StepCountAchivement.class);
			}else{
				achiveInfo = new StepCountAchivement();
			}
			List<String> achivedList = achiveInfo.getAchiveInfo();
			if (!TextUtils.isEmpty(stepDataStr)) {

				if (BuildConfig.DEBUG) Log.i(TAG, "checkAchiveInfo stepDataStr = " + stepDataStr);

				StepCountNotify stepCountInfo = gson.fromJson(stepDataStr, StepCountNotify.class);
				List<HashMap<String, String>> infoList = new ArrayList<HashMap<String,String>>(stepCountInfo.notifyList.values());

				for (HashMap<String, String> info : infoList){
					String scStr = info.get(STEP_COUNT);
					if (!TextUtils.isEmpty(scStr)) {
						long sc = Long.parseLong(scStr);
						// The comparison is strictly less than. With goals 1000 and 5000 and a
						// count of 3000, only 1000 fires and is recorded. A later count of 6000
						// fires 5000 while 1000 stays skipped. A count equal to a goal does not
						// fire it. achivedList is the same list addAchiveInfo appends to, so a
						// second goal with the same count string is skipped within this pass.
						if (sc < stepcount && !achivedList.contains(scStr)) {
							String regId = info.get(REGIST_ID);
							String message = info.get(MESSAGE);
							// A delay of 1 second makes the alarm fire almost at once. The goal's
							// regid becomes the request code, so a goal sharing an id with a
							// pending alarm replaces that alarm.
							this.sendNotification(context, regId, 1L, message, false);
							achiveInfo.addAchiveInfo(scStr);

							if (BuildConfig.DEBUG) Log.i(TAG, "checkAchiveInfo scStr = " + scStr);
						}
					}
				}
			}
			// The list is saved even when nothing new was reached, so a missing entry becomes a
			// stored empty list.
			String jsonStr = gson.toJson(achiveInfo);
			pref.edit().putString(ACHIVE_INFO, jsonStr).commit();
		}
	}

	/**
	 * Loads the stored list only to clear it, so an empty list is always saved under ACHIVE_INFO,
	 * and every goal can fire again.
	 */
	public void resetAchiveInfo(Context context){
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		String achiveInfoStr = pref.getString(ACHIVE_INFO, "");
		Gson gson = new Gson();
		StepCountAchivement achiveInfo;
		if (!TextUtils.isEmpty(achiveInfoStr)) {
			achiveInfo = gson.fromJson(achiveInfoStr, StepCountAchivement.class);
		}else{
			achiveInfo = new StepCountAchivement();
		}
		achiveInfo.clearAchiveInfo();
		pref.edit().putString(ACHIVE_INFO, gson.toJson(achiveInfo)).commit();
	}

	public void setIsEncountedRare(boolean isEncounter){
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		pref.edit().putBoolean(IS_ENCOUNTED, isEncounter).commit();
	}

	public void setNotificationSetting(boolean enable){
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		pref.edit().putBoolean(IS_ENABLE, enable).commit();
	}

	/**
	 * Returns the stored NextEncountInfo passed back through Gson. When nothing is stored it
	 * returns a fresh one with an empty time, so the caller always gets an object of that shape.
	 */
	public String getNextEncountInfo(){
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		String nextEncountStr = pref.getString(NEXT_ENCOUNT_INFO, "");
		Gson gson = new Gson();
		NextEncountInfo info = null;
		if (!TextUtils.isEmpty(nextEncountStr)) {
			info = gson.fromJson(nextEncountStr, NextEncountInfo.class);
		}else{
			info = new NextEncountInfo();
		}
		return gson.toJson(info);
	}

	/**
	 * Read-modify-write of the NormalData entry: load the stored map, add or replace the regid
	 * entry, and write the whole map back.
	 */
	public void reserveNormalLocalNotification(String regid ,long time, String message){
		if (BuildConfig.DEBUG) Log.i(TAG, "reserve normal local notification");
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		String normalDataStr = pref.getString(NORMAL_DATA, "");
		Gson gson = new Gson();
		NormalNotify normalInfo;
		if (!TextUtils.isEmpty(normalDataStr)) {
			normalInfo = gson.fromJson(normalDataStr, NormalNotify.class);
		}else{
			normalInfo = new NormalNotify();
		}
		normalInfo.saveNormalInfo(regid, time, message);
		String jsonStr = gson.toJson(normalInfo);
		pref.edit().putString(NORMAL_DATA, jsonStr).commit();
	}

	/**
	 * The same read-modify-write for step goals. count is kept as a string and must parse as a
	 * long when checkAchiveInfo reads it; an empty count is skipped there.
	 */
	public void reserveStepCountLocalNotification(String regid, String count, String message){
		if (BuildConfig.DEBUG) Log.i(TAG, "reserve step count local notification");
		Activity myActivity = UnityPlayer.currentActivity;
		Context context = myActivity.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(LOCAL_INFO, Context.MODE_PRIVATE);
		String stepDataStr = pref.getString(STEP_DATA, "");
		Gson gson = new Gson();
		StepCountNotify stepCountInfo;
		if (!TextUtils.isEmpty(stepDataStr)) {
			stepCountInfo = gson.fromJson(stepDataStr, StepCountNotify.class);
		}else{
			stepCountInfo = new StepCountNotify();
		}
		stepCountInfo.saveStepCountInfo(regid, count, message);
		String jsonStr = gson.toJson(stepCountInfo);
		pref.edit().putString(STEP_DATA, jsonStr).commit();
	}


}
