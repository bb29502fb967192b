/*
 * Turns an alarm broadcast from LocalNotification into a status-bar notification whose tap opens
 * the named activity. For notification id 200 with repeat set, it also schedules the same
 * notification again two hours later.
 */
package jp.draroria.lambda.lambda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		this.setLocalNotification(context, intent);

	}

	private void setLocalNotification(Context context, Intent intent) {
		if (BuildConfig.DEBUG) Log.i(LocalNotification.TAG, "___________________ show notification");

		String notifiyIdStr = intent.getStringExtra("notifiyId");
		int notifiyId = Integer.parseInt(notifiyIdStr);
		// An id of -1 shows nothing. A missing or non-numeric id makes parseInt throw before this
		// check.
		if (notifiyId != -1) {
			String message  = intent.getStringExtra("message");
			boolean repeat = intent.getBooleanExtra("repeat", false);
			String activityName = intent.getStringExtra("activityName");
			// The incoming intent is reused as the launch intent. It keeps its extras and is
			// pointed at activityName in this package.
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(context.getPackageName(), activityName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// 通知バーに表示するアイコンを設定
			int appIconResId = 0;
			PackageManager pm = null;
			ApplicationInfo applicationInfo = null;
			try {
				pm = context.getPackageManager();
				applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				appIconResId = applicationInfo.icon;
			} catch (Exception e) {
				e.printStackTrace();
				// If the app icon cannot be read, no notification is built or shown.
				return;
			}

			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIconResId);

			// Builderを作成
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			builder.setContentIntent(pIntent);
			builder.setSmallIcon(appIconResId);
			builder.setContentTitle(message);
			builder.setLargeIcon(largeIcon);
			builder.setWhen(System.currentTimeMillis() + (1000L*1L));

			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with the same id replaces a notification still on display.
			notificationManager.notify(notifiyId, builder.build());

			if (repeat && notifiyIdStr.equals("200")) {
				if (BuildConfig.DEBUG) Log.i(LocalNotification.TAG, "___________________ repeat send notification");
				// Two hours in seconds, because this overload treats its time as a delay in
				// seconds: 7200 becomes now plus 7,200,000 ms. Each shown notification schedules
				// the next, so the chain continues until that alarm is cancelled.
				long unixTime = 2*60*60;
				String nextMessage = "モンスター出現中!!";
				LocalNotification alarm = new LocalNotification();
				alarm.sendNotification(context, notifiyIdStr, unixTime, nextMessage, repeat);
			}
		}
	}
}
