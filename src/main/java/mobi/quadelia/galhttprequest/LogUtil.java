package mobi.quadelia.galhttprequest;

import android.util.Log;

/**
 * Log shortcuts with one fixed tag.
 */
public class LogUtil {

	private static final String TAG = "GalHttpRequest";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
