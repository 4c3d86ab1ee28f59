package mobi.quadelia.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the SDK: resources by name, safe JSON reads, app settings, network,
 * screen, package and device information.
 */
public class EGameUtils {

	private static final String PREFS_NAME = "egame_preference";

	/** Two clicks closer together than this many milliseconds count as one. */
	private static final long DOUBLE_CLICK_TIME = 800;

	/** Built-in app settings read by getAppInfo. Nothing here touches EGameConstants. */
	private static final Map<String, String> APP_INFO = new HashMap<String, String>();

	static {
		APP_INFO.put("appId", "0");
		APP_INFO.put("isTest", "0");
		APP_INFO.put("isOutPut", "0");
		APP_INFO.put("isUpdateTest", "0");
		APP_INFO.put("promptId", "1");
		APP_INFO.put("isGetName", "1");
	}

	/**
	 * Resource id by name in the context's package, 0 when there is none.
	 */
	public static int findId(Context context, String name, String type) {
		if (context == null || name == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	/**
	 * String value of key; "" when the object or key is missing. A JSON null reads as "null".
	 */
	public static String getJSONString(JSONObject obj, String key) {
		if (obj == null || key == null || !obj.has(key)) {
			return "";
		}
		try {
			return obj.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Int value of key (numeric strings accepted); 0 when missing or not a number.
	 */
	public static int getJSONInt(JSONObject obj, String key) {
		if (obj == null || key == null) {
			return 0;
		}
		return obj.optInt(key, 0);
	}

	/**
	 * Logs msg at the given level: "e", "w", "i", "d" or "v".
	 */
	public static void getLog(String level, String tag, String msg) {
		String t = tag == null ? "" : tag;
		String m = String.valueOf(msg);
		if ("e".equals(level)) {
			Log.e(t, m);
		} else if ("w".equals(level)) {
			Log.w(t, m);
		} else if ("i".equals(level)) {
			Log.i(t, m);
		} else if ("v".equals(level)) {
			Log.v(t, m);
		} else {
			Log.d(t, m);
		}
	}

	/**
	 * True when now comes too soon after lastClickTime, so the click should be ignored.
	 */
	public static boolean isFastDoubleClick(long lastClickTime, long now) {
		long span = now - lastClickTime;
		return span >= 0 && span < DOUBLE_CLICK_TIME;
	}

	/**
	 * Channel batch id from the string resource j7_batch_id, "" when missing.
	 */
	public static String getFactoryBatchId(Context context) {
		int id = findId(context, "j7_batch_id", "string");
		if (id == 0) {
			return "";
		}
		try {
			String batchId = context.getResources().getString(id);
			return batchId == null ? "" : batchId;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * App setting by key (appId, isTest, isOutPut, isUpdateTest, promptId, isGetName); "" for an
	 * unknown key.
	 */
	public static String getAppInfo(String key) {
		synchronized (APP_INFO) {
			String value = APP_INFO.get(key);
			return value == null ? "" : value;
		}
	}

	/**
	 * Replaces the appId setting.
	 */
	public static void setAppId(int appId) {
		synchronized (APP_INFO) {
			APP_INFO.put("appId", String.valueOf(appId));
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected WiFi.
	 */
	public static boolean checkWIFI(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Display height in pixels, 0 when unknown.
	 */
	public static int getScreenHeight(Context context) {
		if (context == null) {
			return 0;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm == null ? 0 : dm.heightPixels;
	}

	/**
	 * Display size as "width*height", e.g. "480*800".
	 */
	public static String getResolution(Context context) {
		if (context == null) {
			return "";
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm == null ? "" : dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * Human-readable size of a byte count, e.g. "12.3M".
	 */
	public static String appSize(int size) {
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", size / 1024f);
		}
		return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
	}

	/**
	 * Opens the system installer for an APK file.
	 */
	public static void installOrUpdateApk(Context context, File apk) {
		if (context == null || apk == null || !apk.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startSafely(context, intent);
	}

	/**
	 * Starts an installed app by package name; nothing happens without a launch intent.
	 */
	public static void launchApp(Context context, String packageName) {
		if (context == null || packageName == null) {
			return;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startSafely(context, intent);
	}

	/**
	 * Asks the system to uninstall a package.
	 */
	public static void uninstallApk(Context context, String packageName) {
		if (context == null || packageName == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
				+ packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startSafely(context, intent);
	}

	private static void startSafely(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("EGameUtils", "no activity for " + intent, e);
		} catch (RuntimeException e) {
			Log.e("EGameUtils", "cannot start " + intent, e);
		}
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		if (context == null || packageName == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * versionName of an installed package, "" when not installed.
	 */
	public static String getAppVersion(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * versionCode of an installed package, 0 when not installed.
	 */
	public static int getLocalAppVersionCode(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * The context's package name, "" without a context.
	 */
	public static String getPackageName(Context context) {
		return context == null ? "" : context.getPackageName();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	}

	public static String getModel() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	private static TelephonyManager getTelephony(Context context) {
		if (context == null) {
			return null;
		}
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Device id from the TelephonyManager, "" when missing or not permitted.
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = getTelephony(context);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Subscriber ids under keys "imsi" and "imsi2"; "" when absent.
	 */
	public static Map<String, String> getIMSI(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		String imsi = null;
		try {
			TelephonyManager tm = getTelephony(context);
			imsi = tm == null ? null : tm.getSubscriberId();
		} catch (Exception e) {
			imsi = null;
		}
		map.put("imsi", imsi == null ? "" : imsi);
		// The public single-SIM API gives no second subscriber id.
		map.put("imsi2", "");
		return map;
	}

	/**
	 * SIM serial numbers under keys "simId" and "simId2"; "" when absent.
	 */
	public static Map<String, String> getSIMID(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		String simId = null;
		try {
			TelephonyManager tm = getTelephony(context);
			simId = tm == null ? null : tm.getSimSerialNumber();
		} catch (Exception e) {
			simId = null;
		}
		map.put("simId", simId == null ? "" : simId);
		map.put("simId2", "");
		return map;
	}

	/**
	 * Downloads started since the list was last seen (prefs newDownloadNum), never below 0.
	 */
	public static int getDockedDownloadNum(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		int num = sp.getInt("newDownloadNum", 0);
		return num < 0 ? 0 : num;
	}

	public static void clearDockedDownloadNum(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("newDownloadNum", 0).commit();
	}

	/**
	 * True when the app is built debuggable.
	 */
	public static boolean isApkDebugable(Context context) {
		try {
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Path of the external storage root; "/sdcard" when it cannot be read.
	 */
	public static String getStorageDirectory() {
		try {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				return dir.getPath();
			}
		} catch (Exception e) {
			// fall through
		}
		return "/sdcard";
	}

	/**
	 * Display form of a version string: trimmed, without a leading "v"; "" for null.
	 */
	public static String getMarketVersion(String version) {
		if (version == null) {
			return "";
		}
		String v = version.trim();
		if (v.length() > 1 && (v.charAt(0) == 'v' || v.charAt(0) == 'V')
				&& Character.isDigit(v.charAt(1))) {
			v = v.substring(1);
		}
		return v;
	}
}
