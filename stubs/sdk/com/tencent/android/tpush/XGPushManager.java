/*
 * Stand-in for the Tencent XG push SDK class of the same name: push registration and activity
 * tracking. No push service exists here, so every call only logs.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class XGPushManager {
	private static final String TAG = "XGPush";

	public static void registerPush(Context context) {
		Log.d(TAG, "registerPush " + context.getPackageName());
	}

	public static void setTag(Context context, String tag) {
		Log.d(TAG, "setTag " + tag);
	}

	public static void onActivityStarted(Activity activity) {
		Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
	}

	public static void onActivityStoped(Activity activity) {
		Log.d(TAG, "onActivityStoped " + activity.getClass().getSimpleName());
	}
}
