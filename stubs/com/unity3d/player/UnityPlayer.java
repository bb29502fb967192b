// Stand-in for the Unity engine's player, which loads this plug-in on a device. Only the members
// the plug-in calls: the current activity, and messages to game objects, written to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	/** The activity Unity runs in; UnityPlayerActivity sets it. */
	public static Activity currentActivity;

	/** Logs "gameObject.method: message" under the tag "Unity". */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
