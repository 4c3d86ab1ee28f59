package mobi.quadelia.logcat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Device facts for the log header: system, app version, screen, CPU and network.
 */
public class DeviceUtil {

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";

	public static String getOSVersion() {
		return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	}

	public static int getCurAppVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getCurAppVerName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	public static String getPhoneProduct() {
		return Build.PRODUCT == null ? "" : Build.PRODUCT;
	}

	public static void initDeviceWidthHeight(Context context) {
		if (context == null) {
			return;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm != null) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
	}

	/**
	 * CPU name from /proc/cpuinfo ("Hardware", "model name" or "Processor"), "" if unreadable.
	 */
	public static String getCpuName() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String hardware = "";
			String model = "";
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if ("Hardware".equals(key) && hardware.length() == 0) {
					hardware = value;
				} else if (("model name".equals(key) || "Processor".equals(key))
						&& model.length() == 0) {
					model = value;
				}
			}
			return hardware.length() > 0 ? hardware : model;
		} catch (IOException e) {
			return "";
		} finally {
			close(reader);
		}
	}

	/**
	 * Number of CPU cores listed under /sys/devices/system/cpu, else the runtime's count.
	 */
	public static int getNumCores() {
		try {
			final Pattern cpu = Pattern.compile("cpu[0-9]+");
			File[] files = new File("/sys/devices/system/cpu/").listFiles();
			int count = 0;
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (cpu.matcher(files[i].getName()).matches()) {
						count++;
					}
				}
			}
			if (count > 0) {
				return count;
			}
		} catch (Exception e) {
			// fall through
		}
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Instruction sets (ABIs) the CPU supports, e.g. "arm64-v8a,armeabi-v7a".
	 */
	public static String getCpuCommand() {
		String[] abis = Build.SUPPORTED_ABIS;
		if (abis == null || abis.length == 0) {
			return Build.CPU_ABI == null ? "" : Build.CPU_ABI;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < abis.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(abis[i]);
		}
		return sb.toString();
	}

	/** Maximum frequency of cpu0 in kHz, "" if unreadable. */
	public static String getMaxCpuFreq() {
		return readFirstLine(CPU_FREQ_DIR + "cpuinfo_max_freq");
	}

	/** Minimum frequency of cpu0 in kHz, "" if unreadable. */
	public static String getMinCpuFreq() {
		return readFirstLine(CPU_FREQ_DIR + "cpuinfo_min_freq");
	}

	/** Current frequency of cpu0 in kHz, "" if unreadable. */
	public static String getCurCpuFreq() {
		return readFirstLine(CPU_FREQ_DIR + "scaling_cur_freq");
	}

	/**
	 * Operator name and active network type, e.g. "CMCC/WIFI".
	 */
	public static String getOperatorInfo(Context context) {
		if (context == null) {
			return "";
		}
		String operator = "";
		String net = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getNetworkOperatorName() != null) {
				operator = tm.getNetworkOperatorName();
			}
		} catch (Exception e) {
			operator = "";
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.getTypeName() != null) {
				net = info.getTypeName();
			}
		} catch (Exception e) {
			net = "";
		}
		return operator + "/" + net;
	}

	private static String readFirstLine(String path) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String line = reader.readLine();
			return line == null ? "" : line.trim();
		} catch (IOException e) {
			return "";
		} finally {
			close(reader);
		}
	}

	private static void close(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
