/*
 * Drives each plug-in class once from a Robolectric test, in the way the game engine would, and
 * prints what each one returns or sends. The activity is built first, because
 * UnityPlayerActivity.onCreate is what sets UnityPlayer.currentActivity. The device is then given
 * a step-counter sensor and an advertising ID in secure settings, and background tasks are made to
 * run on the calling thread. Messages sent to game objects are only logged, so the final loop
 * prints them after the main looper has drained.
 */
package jp.draroria.lambda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.draroria.lambda.lambda.LocalNotification;
import jp.draroria.lambda.lambda.StepApiPlugin;
import jp.draroria.lambda.lambda.VideoViewPlugin;
import jp.draroria.lambda.lambda.tridplugin.AdvertisingIdClientInfo;
import jp.draroria.lambda.systemcheker.SystemCheker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does Unity's part, under Robolectric: starts the player activity on a device with a step counter
 * and an ad ID, calls each plug-in class once as Unity would, and prints the answers.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(stepCounter).setName("Step Counter");
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
		// AsyncTask work now runs inline, so getTRID below posts its answer before it returns, and
		// the later idle delivers that answer.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		new LocalNotification().sendNotification("1", System.currentTimeMillis() + 60000L, "Time to walk", false);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm also removes this one-minute notification alarm from the shadow's
		// list, so the alarm peeked below is the one CreateService sets.
		System.out.println("LocalNotification.sendNotification: alarm at " + shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
		StepApiPlugin steps = new StepApiPlugin();
		System.out.println("StepApiPlugin.IsStepCountingAvailable: " + steps.IsStepCountingAvailable());
		steps.CreateService();
		// The step alarm wakes AlarmReceiver, and the step counter reports 1234 steps.
		shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
		// The broadcast from the alarm is delivered by idling the looper. Only after that is the
		// sensor event sent, since an event sent earlier would reach no registered listener.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[] {1234}).build());
		steps.SetListenerGameObject("StepCounter");
		// The current time is passed as whole epoch seconds in a decimal string. The answer goes
		// as a message to the StepCounter object named just above.
		System.out.println("StepApiPlugin.GetStepCountJsonData: " + steps.GetStepCountJsonData(String.valueOf(System.currentTimeMillis() / 1000L)));
		AdvertisingIdClientInfo.getTRID();
		System.out.println("SystemCheker.isDebugMode: " + new SystemCheker().isDebugMode());
		// Initialize gets the same name, rectangle numbers and URL as VideoViewPluginTest, where
		// the resulting layout is traced.
		new VideoViewPlugin().Initialize("VideoPlayer", "https://example.com/intro.mp4", 1200, 0, 600, 1080);
		// The view work that Initialize posts to the main thread runs here, before the log is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// Only UnityPlayer.UnitySendMessage logs under this tag, so this prints every message
		// meant for Unity, in the order it was sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("UnitySendMessage " + item.msg);
		}
	}
}
