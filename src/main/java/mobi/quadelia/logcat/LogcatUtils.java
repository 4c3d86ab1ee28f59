/*
 * Drives a two-step cycle of log capture and upload, with a flag in shared preferences choosing
 * the branch. When the flag is off or no folder path is stored, uploadLogcat starts capture and
 * sets the flag. On a later call with the flag set, it zips the stored session folder on a worker
 * thread. logcatHandler then chains the rest: ZIP_END starts the upload, and UPLOAD_END stops
 * capture, starts a new session and sets the flag again.
 */
package mobi.quadelia.logcat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LogcatUtils {

    private Context context;

    private static LogcatUtils logcatUtils = null;

    /**
     * Not synchronized; the context from the first call is kept for good.
     */
    public static LogcatUtils getIntence(Context context) {
        if (null == logcatUtils) {
            logcatUtils = new LogcatUtils(context);
        }
        return logcatUtils;
    }

    public LogcatUtils(Context context) {
        this.context = context;
    }

    public void uploadLogcat() {
        SharedPreferences sp = context.getSharedPreferences(
                "egame_preference", Context.MODE_PRIVATE);
        final String debug_log_path = sp.getString("debug_log_path",
                null);
        boolean isUploadGameException = sp.getBoolean(
                "isUploadGameException", false);

        // For example, on the first call the flag is false, so capture starts and the flag becomes
        // true; on a later call with the flag true and a path stored, the zip branch runs.
        if (isUploadGameException && debug_log_path != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The zip is written to the root log folder, while debug_log_path is a session
                    // folder beneath it.
                    String zipFileString = LogcatHelper.getZipFileName(context);
                    try {
                        XZip.ZipFolder(debug_log_path, zipFileString);
                        if (logcatHandler != null) {
                            Message msgOk = new Message();
                            msgOk.what = LogcatHelper.LOGCAT_PROGRESS_ZIP_END;
                            msgOk.obj = zipFileString;
                            logcatHandler.sendMessage(msgOk);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (logcatHandler != null) {
                            logcatHandler.sendEmptyMessage(LogcatHelper.LOGCAT_PROGRESS_ZIP_ERROR);
                        }
                    }
                }
            }).start();

        } else {
            LogcatHelper.getInstance(context).start();
            sp.edit()
                    .putBoolean("isUploadGameException", true)
                    .commit();
        }
    }

    public void stop() {
        LogcatHelper.getInstance(context).stop();
    }

    /**
     * Built during field initialization with the no-argument Handler constructor, so it binds to
     * the looper of the thread that creates LogcatUtils, and that thread must have one.
     */
    Handler logcatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LogcatHelper.LOGCAT_PROGRESS_ZIP_END:
                    Log.i("LogcatHelper", "LogcatHelper.LOGCAT_PROGRESS_ZIP_END");
                    if (msg.obj != null) {
                        String filePath = (String) msg.obj;
                        // send exception info to web server
                        LogcatHelper.getInstance(context)
                                .uploadLogcatInfoToServer(
                                        logcatHandler,
                                        filePath);
                    }
                    break;
                case LogcatHelper.LOGCAT_PROGRESS_UPLOAD_END:
                    Log.e("Upload", "Upload log file end");
                    try {
                        // stop deletes the whole log folder tree, so this work runs on a new
                        // thread instead of the handler's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // stop nulls the LogcatHelper instance, so the following
                                // getInstance makes a new one with a fresh session folder and
                                // dumper.
                                LogcatUtils.this.stop();
                                LogcatHelper.getInstance(context).start();

                                SharedPreferences sp = context.getSharedPreferences(
                                        "egame_preference", Context.MODE_PRIVATE);
                                sp.edit()
                                        .putBoolean("isUploadGameException", true)
                                        .commit();
                            }
                        }).start();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
