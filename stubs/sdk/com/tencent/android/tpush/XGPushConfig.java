/*
 * Stand-in for the Tencent XG push SDK class of the same name: push settings. It only logs.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {
	public static void enableDebug(Context context, boolean debug) {
		Log.d("XGPush", "enableDebug " + debug);
	}
}
