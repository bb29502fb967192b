/*
 * Records the device's step counter each time an alarm broadcast arrives. onReceive registers this
 * receiver as a listener on the step-counter sensor. The first reading is merged into the JSON
 * step file, listening stops, and the count goes to LocalNotification's goal check. onReceive must
 * run first, because it sets mContext and sensorManager, which the callback uses.
 */
package jp.draroria.lambda.lambda;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@SuppressLint("InlinedApi")
public class AlarmReceiver extends BroadcastReceiver implements SensorEventListener{

	JSONObject stepJson = new JSONObject();
	SensorManager sensorManager = null;
	Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context.getApplicationContext();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Adds the reading to the step file under its unix time in seconds, then checks the step goals.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		long count = (long) sensorEvent.values[0];
		try {
			File file = new File(StepApiPlugin.getStepFilePath(mContext));
			stepJson = new JSONObject();
			if (file.exists()) {
				// The whole file is read into one buffer sized to its length, so earlier entries
				// are kept and the new one is added beside them.
				byte[] buffer = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				in.read(buffer);
				in.close();
				stepJson = new JSONObject(new String(buffer));
			}
			stepJson.put(String.valueOf(System.currentTimeMillis() / 1000L), count);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(stepJson.toString().getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unregistering here means each alarm gives a single reading. The goal check still gets
		// the count even if writing the file failed.
		sensorManager.unregisterListener(this);
		new LocalNotification().checkAchiveInfo(mContext, count);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
