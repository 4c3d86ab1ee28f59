package mobi.quadelia.sdk.joy7;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared helper of the SDK's own channel; keeps the pause-page flag.
 */
public class Joy7Utils {
	private static Joy7Utils joy7Utils = null;
	private Context context;

	private Joy7Utils(Context context) {
		this.context = context;
	}

	public static Joy7Utils getIntence(Context context) {
		if (joy7Utils == null) {
			joy7Utils = new Joy7Utils(context);
		}
		// The shared instance always holds the context of the most recent caller.
		joy7Utils.context = context;
		return joy7Utils;
	}

	/**
	 * Stores whether the pause page should still be shown.
	 */
	public void setPausePage(boolean pausePage) {
		SharedPreferences prefs = context.getSharedPreferences(
				"egame_preference", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pausePage", pausePage).commit();
	}
}
