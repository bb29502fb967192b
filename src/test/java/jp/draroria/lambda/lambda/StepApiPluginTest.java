package jp.draroria.lambda.lambda;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepApiPluginTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	private void addSensor(int type, String name) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setName(name);
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
	}

	@Test
	public void stepCountingIsAvailableOnlyWithAStepSensor() {
		addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer");
		assertFalse(new StepApiPlugin().IsStepCountingAvailable());

		addSensor(Sensor.TYPE_STEP_COUNTER, "Step Counter");
		assertTrue(new StepApiPlugin().IsStepCountingAvailable());
	}
}
