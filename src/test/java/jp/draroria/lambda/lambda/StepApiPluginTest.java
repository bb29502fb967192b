/*
 * Tests the step plug-in with a Robolectric step-counter sensor. CreateService schedules a
 * repeating alarm, and each firing of it followed by a sensor event stores one reading. Readings
 * are requested with GetStepCountJsonData and parsed back out of the last message logged for
 * Unity. StopService is expected to leave only the alarm for a step goal that has been passed.
 */
package jp.draroria.lambda.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepApiPluginTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Registers a sensor of the given type with the shadow SensorManager, so the plug-in can find
	 * it.
	 */
	private Sensor addSensor(int type, String name) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setName(name);
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	/** The step alarm wakes AlarmReceiver, then the step counter reports. */
	private void record(PendingIntent stepAlarm, Sensor stepCounter, float steps) throws Exception {
		// The same PendingIntent is sent for every reading, as the repeating alarm would send it.
		stepAlarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {steps}).build());
	}

	/**
	 * Returns the newest message sent toward Unity. It throws IndexOutOfBoundsException when none
	 * has been logged.
	 */
	private String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void recordsStepsUntilStoppedAndSendsThemToUnity() throws Exception {
		Sensor stepCounter = addSensor(Sensor.TYPE_STEP_COUNTER, "Step Counter");
		LocalNotification notification = new LocalNotification();
		notification.setNotificationSetting(true);
		notification.reserveStepCountLocalNotification("41", "100", "100 steps");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		StepApiPlugin plugin = new StepApiPlugin();
		plugin.CreateService();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().interval);
		PendingIntent stepAlarm = alarms.peekNextScheduledAlarm().operation;

		// 80 steps is below the 100-step goal, so the step alarm is still the only one.
		record(stepAlarm, stepCounter, 80);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Readings are keyed by epoch second. Without this pause, both readings could fall in the
		// same second and leave a single key.
		Thread.sleep(1000L);
		record(stepAlarm, stepCounter, 150);
		// 150 passes the 100-step goal, so a goal alarm joins the step alarm.
		assertEquals(2, alarms.getScheduledAlarms().size());

		plugin.SetListenerGameObject("StepCounter");
		long now = System.currentTimeMillis() / 1000L;
		assertTrue(plugin.GetStepCountJsonData(String.valueOf(now)));
		// The payload after the prefix maps epoch-second strings to step counts. Sorting the keys
		// as strings gives time order here, because both have the same number of digits.
		JSONObject steps = new JSONObject(lastUnityMessage().replace("StepCounter.getTotalStepCountJsonData: ", ""));
		List<String> times = new ArrayList<>();
		steps.keys().forEachRemaining(times::add);
		Collections.sort(times);
		assertEquals(2, times.size());
		assertEquals(80, steps.getInt(times.get(0)));
		assertEquals(150, steps.getInt(times.get(1)));
		assertTrue(now - Long.parseLong(times.get(1)) <= 1);

		// A time two days ahead of now is refused with an error message instead of data.
		plugin.GetStepCountJsonData(String.valueOf(now + 2 * 24 * 60 * 60));
		assertEquals("StepCounter.getStepCountErrorMessage: Exception current time error", lastUnityMessage());

		plugin.StopService();
		// The goal alarm is taken off the list here. That nothing remains afterwards shows
		// StopService cancelled the step alarm.
		assertEquals("100 steps", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra(LocalNotification.MESSAGE));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void stepCountingIsAvailableOnlyWithAStepSensor() {
		addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
		// An accelerometer alone is not enough. After a step counter is added, a new plug-in
		// reports true.
		assertFalse(new StepApiPlugin().IsStepCountingAvailable());

		addSensor(Sensor.TYPE_STEP_COUNTER, "Step Counter");
		assertTrue(new StepApiPlugin().IsStepCountingAvailable());
	}
}
