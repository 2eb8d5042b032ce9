// Stand-in for the Unity engine (not rebuilt): a plain view; messages to the game are logged as "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * Only logs here, unlike Unity, which calls the named method on the named GameObject.
	 */
	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i("Unity", obj + "." + method + ": " + message);
	}
}
