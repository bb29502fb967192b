/*
 * Checks the local-notification plug-in against Robolectric's alarm and notification managers. A
 * typical test schedules through LocalNotification, fires the alarm by sending its PendingIntent,
 * drains the main looper and reads the posted notification. Shared preferences under
 * LocalNotification.LOCAL_INFO are read directly to see what the plug-in stores. The tests pin
 * down these rules: a numeric ID picks both the alarm and the notification, ID 200 repeats, and
 * step goals fire once per reset and only while notifications are on.
 */
package jp.draroria.lambda.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Context context;
	private ShadowAlarmManager alarms;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// The activity must be set up so that UnityPlayer.currentActivity exists. The tests keep
		// only its application context.
		context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// This opens the same preferences name the plug-in uses, so the reads here see what it
		// wrote.
		pref = context.getSharedPreferences(LocalNotification.LOCAL_INFO, Context.MODE_PRIVATE);
	}

	/**
	 * Fires the next alarm and removes it from the list, then idles so the broadcast can post its
	 * notification. The result is null when nothing was posted under that id.
	 */
	private Notification fireNextAlarmAndGet(int id) throws Exception {
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void notifiesAtTheGivenTimeWithIconAndTapOpeningTheActivity() throws Exception {
		// One minute ahead, in epoch milliseconds. The alarm is expected at exactly this value.
		long at = System.currentTimeMillis() + 60000L;
		new LocalNotification().sendNotification("7", at, "Time to walk", false);
		assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);

		// The string ID "7" becomes notification ID 7.
		Notification notification = fireNextAlarmAndGet(7);
		assertEquals("Time to walk", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelRemovesOnlyThatIdsAlarm() {
		LocalNotification notification = new LocalNotification();
		notification.sendNotification("7", System.currentTimeMillis() + 60000L, "a", false);
		notification.sendNotification("8", System.currentTimeMillis() + 60000L, "b", false);
		// Cancelling "7" must leave only the alarm whose intent carries the message "b".
		notification.cancelNotification("7");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("b", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra(LocalNotification.MESSAGE));
	}

	@Test
	public void idTwoHundredRepeatsEveryTwoHours() throws Exception {
		// Scheduled for now with the repeat flag. The first firing shows the message that was
		// passed in.
		new LocalNotification().sendNotification("200", System.currentTimeMillis(), "Monsters nearby", true);
		assertEquals("Monsters nearby", fireNextAlarmAndGet(200).extras.getString(Notification.EXTRA_TITLE));

		// Firing consumed the first alarm, so this checks a replacement about two hours on. Five
		// seconds of slack covers the time since the clock was first read.
		long twoHoursLater = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
		assertTrue(Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - twoHoursLater) < 5000L);
		Notification again = fireNextAlarmAndGet(200);
		// The repeat firing shows a fixed title, not the message passed in.
		assertEquals("モンスター出現中!!", again.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(again.contentIntent).getSavedIntent().getComponent().getClassName());
		// Each firing replaces the alarm rather than adding another, so exactly one remains.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void passedStepGoalNotifiesOnceUntilReset() throws Exception {
		LocalNotification notification = new LocalNotification();
		notification.setNotificationSetting(true);
		notification.reserveStepCountLocalNotification("31", "1000", "1000 steps");
		notification.reserveStepCountLocalNotification("32", "8000", "8000 steps");
		// With 5000 steps, only the 1000-step goal of the two is reached, so only ID 31 fires.
		notification.checkAchiveInfo(context, 5000L);
		assertEquals("1000 steps", fireNextAlarmAndGet(31).extras.getString(Notification.EXTRA_TITLE));

		// At 6000 steps nothing is scheduled, because goal 31 is recorded as reached.
		// resetAchiveInfo clears that record, and the same count arms it again.
		notification.checkAchiveInfo(context, 6000L);
		assertNull(alarms.peekNextScheduledAlarm());
		notification.resetAchiveInfo(context);
		notification.checkAchiveInfo(context, 6000L);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void stepGoalsArmOnlyWhileNotificationsAreOn() {
		LocalNotification notification = new LocalNotification();
		// The goal is reserved before the setting is ever set. It then arms only when checked with
		// the setting on, and the check made while off does not use it up.
		notification.reserveStepCountLocalNotification("31", "1000", "1000 steps");
		notification.setNotificationSetting(false);
		notification.checkAchiveInfo(context, 5000L);
		assertNull(alarms.peekNextScheduledAlarm());

		notification.setNotificationSetting(true);
		notification.checkAchiveInfo(context, 5000L);
		assertEquals("1000 steps", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra(LocalNotification.MESSAGE));
	}

	@Test
	public void reserveNormalKeepsEachEntryUnderItsId() throws Exception {
		LocalNotification notification = new LocalNotification();
		notification.reserveNormalLocalNotification("1", 60L, "first");
		notification.reserveNormalLocalNotification("2", 120L, "second");
		// NORMAL_DATA holds one JSON object whose notifyList maps each ID to its entry. The
		// interval is stored as a string, so 120 reads back as "120".
		JSONObject list = new JSONObject(pref.getString(LocalNotification.NORMAL_DATA, "")).getJSONObject("notifyList");
		assertEquals("first", list.getJSONObject("1").getString(LocalNotification.MESSAGE));
		assertEquals("120", list.getJSONObject("2").getString(LocalNotification.INTERVAL));
	}

	@Test
	public void encountFlagAndNextEncountInfoAreStored() {
		LocalNotification notification = new LocalNotification();
		notification.setIsEncountedRare(true);
		assertTrue(pref.getBoolean(LocalNotification.IS_ENCOUNTED, false));

		// With nothing stored, the result is an object with an empty nextEncountTime. Once
		// NEXT_ENCOUNT_INFO is set, that string is returned unchanged.
		assertEquals("{\"nextEncountTime\":\"\"}", notification.getNextEncountInfo());
		pref.edit().putString(LocalNotification.NEXT_ENCOUNT_INFO, "{\"nextEncountTime\":\"1700000000\"}").commit();
		assertEquals("{\"nextEncountTime\":\"1700000000\"}", notification.getNextEncountInfo());
	}
}
