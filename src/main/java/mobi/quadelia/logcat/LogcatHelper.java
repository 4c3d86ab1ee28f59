/*
 * Captures the device log of the current process into a timestamped folder and sends a packed log
 * file to a server. A single instance, made by getInstance, picks external storage when it is
 * mounted or else the app's files folder. It creates a per-session folder and saves that folder's
 * path in shared preferences. start then runs a LogDumper thread that writes a device-info header,
 * followed by every logcat line that holds this process id. uploadLogcatInfoToServer sends a file
 * on a worker thread and reports back through a Handler using the LOGCAT_PROGRESS codes, while
 * stop deletes the log folder, clears the upload flag and drops the instance.
 */
package mobi.quadelia.logcat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.quadelia.util.EGameUtils;

public class LogcatHelper {

    /**
     * Single shared instance; stop sets it back to null, so the next getInstance builds a fresh
     * one with a new session folder.
     */
    private static LogcatHelper INSTANCE = null;
    /**
     * Session folder set by init, shaped <root>/joy7ShowLogPack/<yyyyMMdd-HHmmss>/ with a trailing
     * separator; static so getCurLogPackDir needs no instance, and null until the first instance
     * exists.
     */
    private static String PATH_LOGCAT = null;
    private LogDumper mLogDumper = null;
    /**
     * Id of this app's process, matched as text against each logcat line by LogDumper.
     */
    private int mPId;

    /**
     * Static, so LogDumper and later calls use the context of the most recently built instance.
     */
    private static Context mContext;

    private final String LOG_FILE_NAME_PREFIX = "Logcat";

    private final String LOG_PACKAGE_NAME = "";

    private static final String LOG_CACHE_PATH = "Cache";

    private static final String LOG_DIR_NAME = "joy7ShowLogPack";

    /**
     * Codes carried in a Message's what field: 1 to 4 for zipping, 5 to 8 for uploading.
     */
    public static final int LOGCAT_PROGRESS_ZIP_BEGIN = 1;

    public static final int LOGCAT_PROGRESS_ZIP_PERCENT = 2;

    public static final int LOGCAT_PROGRESS_ZIP_ERROR = 3;

    public static final int LOGCAT_PROGRESS_ZIP_END = 4;

    public static final int LOGCAT_PROGRESS_UPLOAD_BEGIN = 5;

    public static final int LOGCAT_PROGRESS_UPLOAD_PERCENT = 6;

    public static final int LOGCAT_PROGRESS_UPLOAD_ERROR = 7;

    public static final int LOGCAT_PROGRESS_UPLOAD_END = 8;

    private static final String LOG_ZIP_FILE_NAME = "joy7ShowLog.zip";

    /**
     * mContext must be set before init runs, because init reads it to store the folder path in
     * shared preferences.
     */
    private LogcatHelper(Context context) {
        mContext = context;
        init(context);
        mPId = android.os.Process.myPid();
    }

    /**
     * Capture is offered only when EGameUtils.isApkDebugable says so; a null context gives false.
     */
    public static boolean logcatFuncEnable(Context context) {
        if (context != null) {
            return EGameUtils.isApkDebugable(context);
        }
        return false;
    }

    /**
     * Returns null until some instance has run init.
     */
    public static String getCurLogPackDir() {
        return PATH_LOGCAT;
    }

    /**
     * Both branches yield getLogcatDir's result plus the zip name, so the zip sits in the root
     * folder, one level above the session folder that gets zipped.
     */
    public static String getZipFileName(Context context) {
        String dir = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = getLogcatDir(context);
        } else {
            dir = context.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR_NAME + File.separator;
        }
        dir += LOG_ZIP_FILE_NAME;
        return dir;
    }

    /**
     * Root of all session folders, with a trailing separator; it uses the same storage choice as
     * init, so PATH_LOGCAT lies inside it while the storage state is unchanged.
     */
    public static String getLogcatDir(Context context) {
        String dir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + LOG_DIR_NAME + File.separator;
        } else {
            dir = context.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR_NAME + File.separator;
        }
        return dir;
    }

    /**
     * Returns null when external storage is not mounted; unlike the other path helpers, it has no
     * files-folder fallback.
     */
    public static String getCacheDir() {
        String dir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + LOG_DIR_NAME + File.separator + LOG_CACHE_PATH + File.separator;
        }
        return dir;
    }

    /**
     * Each call makes a folder named by a timestamp with one-second resolution, so two instances
     * built in the same second share a folder.
     */
    public void init(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            PATH_LOGCAT = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + LOG_DIR_NAME;
        } else {
            PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
                    + File.separator + LOG_DIR_NAME;
        }
        PATH_LOGCAT += File.separator + MyDate.getFileName() + File.separator;
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            // The mkdirs result is ignored; if it fails, opening the log file in LogDumper throws
            // and that dumper's out stays null.
            file.mkdirs();
        }

        SharedPreferences sp = mContext.getSharedPreferences(
                "egame_preference", Context.MODE_PRIVATE);
        // Stored so that LogcatUtils can find this session folder to zip on a later run, after
        // this static field is gone; commit writes synchronously.
        sp.edit().putString("debug_log_path", PATH_LOGCAT).commit();
    }

    /**
     * Not synchronized; the context from the first call is kept and later contexts are ignored
     * until stop clears INSTANCE.
     */
    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }
        return INSTANCE;
    }

    /**
     * The dumper is made once per instance, and a Thread can be started only once. isAlive blocks
     * a second start while it runs, and the catch absorbs the exception thrown when a finished
     * dumper is started again.
     */
    public void start() {
        if (mLogDumper == null) {
            mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
        }
        try{
            if (!mLogDumper.isAlive()) {
                mLogDumper.start();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        printMemInfo();
    }

    /**
     * Deletes the whole root folder, including all sessions and the zip, then clears the upload
     * flag, and only then signals the dumper. The dumper checks its flag between lines, so it ends
     * after the next logcat line arrives.
     */
    public void stop() {
        String logcatDir = getLogcatDir(mContext);
        FileUtils.deleteFolder(logcatDir);
        clearUploadGameException();
        if (INSTANCE != null) {
            INSTANCE = null;
        }
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    /**
     * Thread that runs logcat and appends this process's lines to its own log file, which is
     * opened in the constructor.
     */
    private class LogDumper extends Thread {

        private Process logcatProc;
        private BufferedReader mReader = null;
        /**
         * Volatile, so a stopLogs call from another thread is seen by the run loop.
         */
        private volatile boolean mRunning = true;
        String[] cmds = null;
        private String mPID;
        private FileOutputStream out = null;

        /**
         * If the file cannot be opened, out stays null; run still reads logcat but writes nothing.
         */
        public LogDumper(String pid, String dir) {
            mPID = pid;
            try {
                // File name is Logcat-<yyyyMMdd-HHmmss>.log inside the session folder, with the
                // device-info block written first.
                out = new FileOutputStream(new File(dir, "Logcat-" + MyDate.getFileName() + ".log"));

                if (out != null) {
                    String devInfo = getDevicesInfo(mContext);
                    if (devInfo != null && devInfo.length() > 0) {
                        out.write(devInfo.getBytes());
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // No shell runs the command, so logcat goes as an argument list; run() keeps only
            // the lines of this pid.
            cmds = new String[] { "logcat" };
        }

        public void stopLogs() {
            mRunning = false;
        }

        @Override
        public void run() {

            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(
                        logcatProc.getInputStream()), 1024);
                while (mRunning) {
                    String line = mReader.readLine();
                    if (line == null || line.length() == 0) {
                        continue;
                    }
                    // A plain substring test keeps any line that holds the pid text anywhere; for
                    // example, pid 123 also matches a line mentioning 1234.
                    if (out != null && line.contains(mPID)) {
                        // Each kept line is prefixed with the local time and two spaces and ends
                        // in a newline.
                        String result = MyDate.getDateEN() + "  " + line
                                + "\n";
                        out.write(result.getBytes());
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }

        }

    }

    /**
     * Builds one block framed by asterisk rules, with one key=value item per line, for the head of
     * each log file.
     */
    public static String getDevicesInfo(Context mContext) {
        String result = "\n*************************************************************"
                + "\nCurrent device info:\n";

        result += "\nosVer=" + DeviceUtil.getOSVersion();
        result += "\nappId=" + EGameUtils.getAppInfo("appId");
        result += "\nsdkVersion=sdk20140711re6615";
        result += "\nappVerCode=" + DeviceUtil.getCurAppVerCode(mContext);
        result += "\nappVerName=" + DeviceUtil.getCurAppVerName(mContext);
        result += "\nphoneModel=" + "Model:" + DeviceUtil.getModel() + "\nProduct:" + DeviceUtil.getPhoneProduct();
        // Screen size is measured lazily when either dimension is still zero.
        if (DeviceUtil.screenHeight == 0 || DeviceUtil.screenWidth == 0) {
            DeviceUtil.initDeviceWidthHeight(mContext);
        }
        result += "\nwidthHeight=" + DeviceUtil.screenWidth+"*"+DeviceUtil.screenHeight;
        result += "\ncpuFreq=" + "curCpuName:"+DeviceUtil.getCpuName()+ "\ncoreNum:" + DeviceUtil.getNumCores();
        result += "\ncommand="+ DeviceUtil.getCpuCommand() +"\nmaxCpu:" + DeviceUtil.getMaxCpuFreq()+"\nminCpu:" + DeviceUtil.getMinCpuFreq()+"\ncurCpu:" + DeviceUtil.getCurCpuFreq();
        result += "\nphoneNet=" + DeviceUtil.getOperatorInfo(mContext) + "\n";

        result += "\n*************************************************************"
                + "\n";
        return result;
    }

    /**
     * Each call builds a new SimpleDateFormat, so the dumper thread and other threads never share
     * one, as that class is not thread-safe.
     */
    static class MyDate {
        public static String getFileName() {
            // A sortable stamp with no spaces or colons, so it can serve as a folder or file name.
            String fileNameFormat = "yyyyMMdd-HHmmss";
            SimpleDateFormat df = new SimpleDateFormat(fileNameFormat);
            return df.format(new Date(System.currentTimeMillis()));
        }

        public static String getDateEN() {
            String fileNameFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat df = new SimpleDateFormat(fileNameFormat);
            return df.format(new Date(System.currentTimeMillis()));
        }
    }

    /**
     * Starts a new thread and returns at once. UPLOAD_END, carrying the path, is sent only when
     * uploadFile returns non-null. Any exception is only printed, so no UPLOAD_ERROR message is
     * ever sent from here.
     */
    public void uploadLogcatInfoToServer(final Handler handler,
                                         final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("uploadLogcatInfoToServer", "filePath:" + filePath);
                    File file = new File(filePath);
                    InputStream inputStream = new FileInputStream(file);

                    String retString;
                    try {
                        UploadUtil.getIntence(mContext);
                        retString = UploadUtil.uploadFile(file);
                    } finally {
                        inputStream.close();
                    }
                    Log.e("uploadLogcatInfoToServer", "retString:" + retString);
                    if (retString != null && handler != null) {
                        Message msgEnd = new Message();
                        msgEnd.what = LOGCAT_PROGRESS_UPLOAD_END;
                        msgEnd.obj = filePath;
                        handler.sendMessage(msgEnd);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void printMemInfo() {
    }

    /**
     * With the flag false, the next LogcatUtils.uploadLogcat starts capture instead of zipping.
     */
    private void clearUploadGameException() {
        SharedPreferences sp = mContext.getSharedPreferences(
                "egame_preference", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isUploadGameException", false)
                .commit();
    }

}
