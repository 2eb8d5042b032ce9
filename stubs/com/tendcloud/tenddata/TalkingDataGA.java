// Stand-in for the TalkingData analytics SDK (not served by a registry here): logs what init is given.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
	/**
	 * Only logs in this stub; the real SDK starts its analytics.
	 */
	public static void init(Context context, String appId, String channel) {
		Log.i("TalkingDataGA", "init " + context.getPackageName() + " " + appId + " " + channel);
	}
}
