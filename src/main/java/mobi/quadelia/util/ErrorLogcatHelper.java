package mobi.quadelia.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import mobi.quadelia.logcat.LogcatHelper;

/**
 * Records this app's error-level logcat lines (crashes included) into a file under the app's
 * external files dir, or its internal files dir, in folder "errorLog".
 */
public class ErrorLogcatHelper {

	private static ErrorLogcatHelper INSTANCE = null;

	private Context mContext;
	private String mDir;
	private ErrorDumper mDumper = null;

	private ErrorLogcatHelper(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		File base = mContext.getExternalFilesDir(null);
		if (base == null) {
			base = mContext.getFilesDir();
		}
		mDir = new File(base, "errorLog").getAbsolutePath();
	}

	public static synchronized ErrorLogcatHelper getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ErrorLogcatHelper(context);
		}
		return INSTANCE;
	}

	/**
	 * Starts recording; does nothing while a recorder is already running.
	 */
	public synchronized void start() {
		if (mDumper != null && mDumper.isAlive()) {
			return;
		}
		mDumper = new ErrorDumper(android.os.Process.myPid());
		mDumper.setDaemon(true);
		mDumper.start();
	}

	private class ErrorDumper extends Thread {

		private final int mPid;

		ErrorDumper(int pid) {
			super("ErrorLogcatHelper");
			mPid = pid;
		}

		@Override
		public void run() {
			Process proc = null;
			BufferedReader reader = null;
			FileOutputStream out = null;
			// "-v time" lines read "MM-dd HH:mm:ss.SSS E/Tag( pid): text".
			Pattern own = Pattern.compile(".*\\(\\s*" + mPid + "\\):.*");
			try {
				File dir = new File(mDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
				out = new FileOutputStream(new File(dir, "Error-" + date + ".log"), true);
				out.write(LogcatHelper.getDevicesInfo(mContext).getBytes("UTF-8"));
				out.flush();

				proc = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "*:E" });
				reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 1024);
				String line;
				while ((line = reader.readLine()) != null) {
					if (own.matcher(line).matches()) {
						out.write((line + "\n").getBytes("UTF-8"));
						out.flush();
					}
				}
			} catch (Exception e) {
				// No logcat to read (or no place to write): recording just stops.
				e.printStackTrace();
			} finally {
				if (proc != null) {
					proc.destroy();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// ignore
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}
}
