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

/**
 * StepApiPlugin.StopService cancels the alarm aimed at this receiver, matching on this class and
 * request code 0.
 */
@SuppressLint("InlinedApi")
public class AlarmReceiver extends BroadcastReceiver implements SensorEventListener{

	JSONObject stepJson = new JSONObject();
	SensorManager sensorManager = null;
	Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
