// Stand-in for TalkingData's TCAgent (analytics service, not served by Maven Central): each call only logs its event.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Every method here only writes a line to the log; the TalkingData SDK itself records these page,
 * event and session calls and sends them to its service.
 */
public class TCAgent {
	private static final String TAG = "TCAgent";

	public static void onPageStart(Context context, String pageName) {
		Log.i(TAG, "onPageStart " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		Log.i(TAG, "onPageEnd " + pageName);
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label, Map<String, Object> kv) {
		Log.i(TAG, "onEvent " + eventId + " " + label + " " + kv);
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause " + activity.getClass().getSimpleName());
	}
}
