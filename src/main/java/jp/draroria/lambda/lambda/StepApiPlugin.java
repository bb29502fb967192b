/*
 * Unity-facing bridge for step counting. CreateService starts a repeating alarm that wakes
 * AlarmReceiver to record the step counter into a JSON file, and StopService cancels that alarm.
 * GetStepCountJsonData sends the file's contents to a Unity GameObject through UnitySendMessage.
 * Calls need an order: SetListenerGameObject names the receiving GameObject, and CreateService
 * sets the static packagePath that GetStepCountJsonData reads the file from.
 */
package jp.draroria.lambda.lambda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class StepApiPlugin {

	public static final String TAG = "StepApiPlugin";
	/** ファイルの所在までのパス */
	public static final String filePath = "/Android/data/";
	/** パッケージネーム */
	public static String packagePath = "";

	/**
	 * Starts true and is cleared by StopService when a step sensor is found; nothing sets it back
	 * to true.
	 */
	boolean _NonCompatible = true;
	SensorManager _SensorManager;
	Sensor _StepCounterSensor;
	Intent intent;
	/**
	 * Target of every UnitySendMessage call. It stays empty until SetListenerGameObject runs.
	 */
	String stepCountListenerGameObject = "";

	/** ステップファイル名 */
	public static final String fileName = "stepCount.json";

	/**
	 * 記録開始: an inexact repeating alarm wakes AlarmReceiver, which records the step counter.
	 */
	@SuppressLint("InlinedApi")
	public void CreateService() {
		if (BuildConfig.DEBUG) Log.d(TAG, "CreateService");

		if (!IsStepCountingAvailable()) return;

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		packagePath = getStepFilePath(context);
		intent = new Intent(context, AlarmReceiver.class);
		// The same request code and intent as StopService, so that it cancels this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first delivery is due now, then roughly every fifteen minutes. The system may shift
		// inexact alarms in order to batch them.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}

	/**
	 * The step file in the app's folder on external storage; AlarmReceiver writes it from any process.
	 */
	public static String getStepFilePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + filePath + context.getPackageName() + "/" + fileName;
	}


	/**
	 * ステップカウンターのセンサが存在するかどうか調べる。<br>
	 *
	 * @return true:センサが存在する, false:センサが存在しない
	 */
	@SuppressLint("InlinedApi")
	public boolean IsStepCountingAvailable() {
		// APIバージョンが4.4未満ならfalseを返す
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
		// センサマネージャーを指定
		if (_SensorManager == null)
			_SensorManager = (SensorManager)(UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE));
		// ステップカウンターが取得できるセンサの検索
		List<Sensor> mSensors = _SensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : mSensors) {
			// A sensor counts when its name contains "step" in any letter case. The sensor type is
			// not checked, so a step detector also qualifies.
			if (sensor.getName().toLowerCase().indexOf("step") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 端末の時間と中身の時間を比較する。<br>
	 * @param unixTime 中身のUnixTime
	 * @return true 一日以上の差がある, false 差が一日以内
	 */
	public boolean IsChangeTimeSetting(String unixTime){
		long serverTime = Long.parseLong(unixTime);
		long deviceTime = System.currentTimeMillis() / 1000L;
		long diffTime = 24 * 60 * 60;

	    // True when the two times differ by more than one day in either direction. A server time
	    // of 100000 against a device time of 10000 gives 90000 > 86400, so true. A difference of
	    // exactly 86400 gives false. A non-numeric string makes parseLong throw.
	    if(((serverTime - deviceTime) > diffTime) || ((serverTime - deviceTime) < -diffTime)){
			return true;
		} else{
		    return false;
		}
	}

	/**
	 * サービス停止
	 */
	@SuppressLint("InlinedApi")
	public void StopService() {
		if (BuildConfig.DEBUG) Log.d(TAG, "StopService");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

		// センサマネージャーを指定
		Activity myActivity = UnityPlayer.currentActivity;
		_SensorManager = (SensorManager)(myActivity.getSystemService(Context.SENSOR_SERVICE));
		// ステップカウンターが取得できるセンサの検索
		List<Sensor> mSensors = _SensorManager.getSensorList(Sensor.TYPE_ALL);

		// Repeats the sensor scan of IsStepCountingAvailable, and skips the cancel when no sensor
		// is found.
		for (Sensor sensor : mSensors) {
			if (sensor.getName().toLowerCase().indexOf("step") != -1) {
				_NonCompatible = false;
				break;
			}
		}

		if(!_NonCompatible){
			Context context = myActivity.getApplicationContext();
		   	Intent i = new Intent(context, AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * リスナー先のGameObjectの名前を指定
	 * @param gameObjectName リスナー先のGameObjectの名前
	 */
	public void SetListenerGameObject(String gameObjectName){
		if (BuildConfig.DEBUG)Log.d(TAG, "SetListenerGameObject = " + gameObjectName);
		stepCountListenerGameObject = gameObjectName;
	}

	/**
	 * ステップカウントをロード
	 */
	public boolean GetStepCountJsonData(String unixTime){

		// Returns false only when no step sensor is found. A time mismatch or a read error is
		// reported to Unity while the method still returns true.
		boolean isOK = true;

		if (BuildConfig.DEBUG) Log.d(TAG, "GetStepCountJsonData");

		// APIチェック
		if (!IsStepCountingAvailable()) {
			isOK = false;
			return isOK;
		}

		// 時間チェック
		if(IsChangeTimeSetting(unixTime)){
			if (BuildConfig.DEBUG) Log.d(TAG, "IsChangeTimeSetting Exception current time error");
			UnityPlayer.UnitySendMessage(stepCountListenerGameObject, "getStepCountErrorMessage", "Exception current time error");
			return isOK;
		}

		// ステップカウントデータ読み込み
		try {
			InputStream inputFile = new FileInputStream(packagePath);
			// available() is taken as the file size, and one read fills the buffer with the whole
			// file.
			int size = inputFile.available();
			byte[] buffer = new byte[size];
			inputFile.read(buffer);
			inputFile.close();
			String json = new String(buffer);

			// Parsing before sending routes malformed file content to the error message path
			// instead of to getTotalStepCountJsonData.
			JSONObject stepJson = new JSONObject(json);
			final String stepJsonStr = stepJson.toString();
			UnityPlayer.UnitySendMessage(stepCountListenerGameObject, "getTotalStepCountJsonData", stepJsonStr);
			if (BuildConfig.DEBUG) Log.i(TAG, "ReadStepData stepJson ---------------- \n" + stepJsonStr);
		} catch (Exception e) {
			e.printStackTrace();
			UnityPlayer.UnitySendMessage(stepCountListenerGameObject, "getStepCountErrorMessage", e.getMessage());
		}
		return isOK;
	}

}
