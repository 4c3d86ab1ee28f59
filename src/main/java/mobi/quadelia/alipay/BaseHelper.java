package mobi.quadelia.alipay;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * Small UI and log helpers of the Alipay pay screens.
 */
public class BaseHelper {

	/**
	 * Shows a progress dialog and returns it so that the caller can close it.
	 */
	public static ProgressDialog showProgress(Context context, String title,
			String message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate,
				cancelable);
	}

	public static void log(String tag, String info) {
		Log.i(tag, info);
	}
}
