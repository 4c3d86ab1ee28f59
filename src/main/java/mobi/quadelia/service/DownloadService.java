/*
 * Runs one background download per app id. Start commands carry a "status" extra asking to start,
 * pause, continue or cancel. Running tasks sit in the static listTask, each in its own
 * single-entry map keyed by app id, and every command scans that list to find its task. A task
 * streams the HTTP body into the apk file from a byte offset, records the byte count in DBAdapter,
 * and reports through broadcasts to DownloadReceiver, which draws the notification. A finished or
 * failed task posts its result and removes its own entry.
 */
package mobi.quadelia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.util.MemoryStatus;

/**
 * 该服务用来开启下载任务，更新下载进度，下载完成后开启安装
 * @ClassName: DownloadService 
 *
 */
public class DownloadService extends Service {

	/**
	 * Read and changed only on the main thread, in onStart, onPostExecute and onCancelled, so the
	 * scans need no locking.
	 */
	public static List<Map<Integer, MTask>> listTask = new ArrayList<Map<Integer, MTask>>();

	private DBAdapter dbAdapter;
	private Context mContext;
	@Override
	public void onCreate() {
		super.onCreate();
		mContext=this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			dbAdapter = DBAdapter.getInstance(this);
			Bean bean = new Bean();
			bean.apkUrl = intent.getStringExtra("apkUrl");
			bean.name = intent.getStringExtra("name");
			bean.apkName = intent.getStringExtra("apkName");
			bean.appId = intent.getIntExtra("appId", -1);
			bean.readLen = intent.getIntExtra("readLen", 0);
			// curSize starts at readLen, so a resumed download's percent counts the bytes already
			// on disk.
			bean.curSize = bean.readLen;
			bean.status = intent.getIntExtra("status", EGameConstants.DOWNLOAD_STARTED);
			bean.hideProgress = intent.getBooleanExtra("hideProgress", false);

			LocalAppBean local = dbAdapter.getApp(bean.appId);
			// totalSize is never taken from the intent, so it is 0 here and becomes the stored app
			// size. With no stored app it stays 0, and the task reads it from the response.
			if (bean.totalSize <= 0 && local != null) {
				bean.totalSize = local.size;
			}
			// Every id except 1 gets the app id and the account's user id appended with "&" as
			// extra query parameters.
			if (bean.appId != 1) {
				AccountManager accountManager = AccountManager
						.getInstance(getApplicationContext());
				// 新的apk地址
				String apkUrl = bean.apkUrl;
				bean.apkUrl = apkUrl + "&appId=" + bean.appId + "&userId="
						+ accountManager.getUserId();
			}

			// 状态: 1 下载, 3 暂停, 4 继续, 5 取消
			if (bean.status == EGameConstants.DOWNLOAD_STARTED) {

				// 下载的时左检查内存是否可以存放下游戏文件
				if (local != null) {
					long size = MemoryStatus.getAvailableExternalMemorySize();
					// When the stored size does not fit, the app record is dropped, a toast
					// explains why and no task starts. A result of -1 always lands here and shows
					// the no-sd-card text.
					if (local.size >= size) {
						dbAdapter.deleteApp(bean.appId);
						if(size == -1){
							Toast.makeText(
									this,
									getResources().getString(
											EGameUtils.findId(mContext, "j7_no_sdcard", "string")),
									Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(
									this,
									getResources().getString(
											EGameUtils.findId(mContext, "j7_lack_of_memory", "string")),
									Toast.LENGTH_LONG).show();
						}
						
						return;
					}
				}

				// Guards against a second task for the same id when start arrives twice.
				boolean hasAdd = false; 
				for (int i = 0; i < listTask.size(); i++) {
					MTask oldTask = listTask.get(i).get(new Integer(bean.appId));
					if (oldTask != null) {
						hasAdd = true;
						break;
					}
				}
				// 下载文件前check是否 已经创建目录
				File file =new File(EGameConstants.MEMORY+"games");
				if(!file.exists()){
					file.mkdirs();
				}
				// Only a newly created task raises newDownloadNum; AlarmReceiver lowers it when
				// the package installs.
				if (!hasAdd) {
					MTask task = new MTask();
					Map<Integer, MTask> map = new Hashtable<Integer, MTask>();
					map.put(new Integer(bean.appId), task);
					listTask.add(map);						
					task.execute(bean);					

					SharedPreferences settings = getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
					int newDownloadNum = settings.getInt("newDownloadNum", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("newDownloadNum", ++newDownloadNum).commit();
				}

				//开启广播,在通知栏显示下载进度
				Intent downLoadIntent = new Intent();
				downLoadIntent.setClass(this.getBaseContext(),
						DownloadReceiver.class);
				// Progress 0 makes DownloadReceiver post the starting notice; it is sent even when
				// a task for the id already existed.
				downLoadIntent.putExtra("progress", 0);
				downLoadIntent.putExtra("id", bean.appId);
				downLoadIntent.putExtra("name", bean.name);
				downLoadIntent.putExtra("hideProgress", bean.hideProgress);
				sendBroadcast(downLoadIntent);					


			}else if(bean.status == EGameConstants.DOWNLOAD_PAUSED){
				for (int i = 0; i < listTask.size(); i++) {
					MTask task = listTask.get(i).get(new Integer(bean.appId));
					if (task != null) {
						// Pausing only sets a flag; the task's thread sleeps inside its read loop
						// with the connection still open.
						task.pause();						
					}
				}
				EGameUtils.getLog("e", "download", "1cur:"+bean.curSize+" total:"+bean.totalSize+" p:"+(int)((bean.curSize*100.0f)/bean.totalSize)+"%");

				Intent downLoadIntent = new Intent();
				downLoadIntent.setClass(this.getBaseContext(), DownloadReceiver.class);
				downLoadIntent.putExtra("progress", -1);
				downLoadIntent.putExtra("id", bean.appId);
				downLoadIntent.putExtra("name", bean.name);
				// The percent comes from the intent's readLen over the stored size; for example,
				// 3,000,000 of 12,000,000 shows "25%".
				downLoadIntent.putExtra("msg", (int)(bean.curSize*100.0f/bean.totalSize)+"%");
				downLoadIntent.putExtra("hideProgress", bean.hideProgress);
				sendBroadcast(downLoadIntent);

			}else if(bean.status == EGameConstants.DOWNLOAD_CONTINUED){
				MTask tempTask = null;
				boolean hasAdd = false;
				for (int i = 0; i < listTask.size(); i++) {
					tempTask = listTask.get(i).get(new Integer(bean.appId));
					if (tempTask != null) {
						hasAdd = true;
						break;
					}
				}
				// Without a live task, a new one starts from readLen, asking the server for the
				// rest through a Range header. With one, only the pause flag is cleared.
				if(!hasAdd){
					MTask task = new MTask();
					Map<Integer, MTask> map = new Hashtable<Integer, MTask>();
					map.put(new Integer(bean.appId), task);
					listTask.add(map);						
					task.execute(bean);	
				}else{
					tempTask.continued();
				}				
				EGameUtils.getLog("e", "download", "2cur:"+bean.curSize+" total:"+bean.totalSize+" p:"+(int)((bean.curSize*100.0f)/bean.totalSize)+"%");
				Intent downLoadIntent = new Intent();
				downLoadIntent.setClass(this.getBaseContext(), DownloadReceiver.class);
				downLoadIntent.putExtra("progress", (int)(bean.curSize*100.0f/bean.totalSize));
				downLoadIntent.putExtra("id", bean.appId);
				downLoadIntent.putExtra("name", bean.name);
				downLoadIntent.putExtra("hideProgress", bean.hideProgress);
				sendBroadcast(downLoadIntent);

			}else if(bean.status == EGameConstants.DOWNLOAD_CANCELLED){
				MTask task2cancle = null;
				for (int i = 0; i < listTask.size(); i++) {
					task2cancle = listTask.get(i).get(new Integer(bean.appId));
					if (task2cancle != null) {
						// cancel(false) does not interrupt the thread, so onCancelled is called
						// directly to clear downloading, and the loop stops at its next check. A
						// cancelled AsyncTask does not get onPostExecute, so the entry is removed
						// here.
						task2cancle.cancel(false);	
						task2cancle.onCancelled();
						listTask.remove(i);
						break;
					}
				}
				// The partial file is deleted, so a later start downloads from the beginning.
				File file = new File(bean.apkName);
				if(file.exists()){
					file.delete();
				}
				Intent cancleIntent = new Intent();
				cancleIntent.setClass(this.getBaseContext(), DownloadReceiver.class);
				cancleIntent.putExtra("progress", -2);
				cancleIntent.putExtra("id", bean.appId);
				cancleIntent.putExtra("name", bean.name);
				cancleIntent.putExtra("hideProgress", bean.hideProgress);
				sendBroadcast(cancleIntent);
			}

		}

	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Carries one download's request and progress between onStart, the worker thread and its
	 * callbacks. The task keeps changing the same object it publishes.
	 */
	public class Bean {
		public String apkUrl;
		public String name;
		public int appId;
		public int progress;
		public int curSize;
		public int totalSize;
		public String apkName;
		public int readLen;
		public int status;
		public boolean hideProgress;
	}

	class MTask extends AsyncTask<Bean, Bean, Bean> {

		/**
		 * Both flags are volatile because the main thread writes them while the worker thread
		 * reads them.
		 */
		private volatile boolean downloading = true;
		private volatile boolean paused = false;
		public int curSize = 0;
		private Bean bean;

		@Override
		protected Bean doInBackground(Bean... bean) {

			this.bean = bean[0];
			RandomAccessFile output = null;
			InputStream inputStream = null;
			HttpURLConnection httpURLConnection = null;
			try {
				URL url = new URL(this.bean.apkUrl);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(200*1000);
				httpURLConnection.setReadTimeout(1000*1000);
				httpURLConnection.setAllowUserInteraction(true);	
				httpURLConnection.setRequestProperty("User-Agent", "Joy7.Mobi");
				// 断点续传
				httpURLConnection.setRequestProperty("Range", "bytes="+this.bean.readLen+"-");
				// A server that ignores the range sends the whole file, so it is written from the start.
				if (this.bean.readLen > 0 && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					this.bean.readLen = 0;
				}
				if(this.bean.totalSize <= 0){
					// The content length counts only the bytes still to come, so adding readLen
					// gives the full size. For example, 8,000,000 remaining after 2,000,000 gives
					// 10,000,000. An unknown length of -1 with no offset gives -1 and fails just
					// below.
					this.bean.totalSize = httpURLConnection.getContentLength()+this.bean.readLen;
				}

				// 状态: 6 下载失败, 7 下载完成
				if (this.bean.totalSize < 0) {
					this.bean.status = EGameConstants.DOWNLOAD_ERROR;
					return this.bean;
				}
				inputStream = httpURLConnection.getInputStream();
				// 3.创建写出的流对象,关联目标文件
				File outFile = new File(this.bean.apkName);
				output = new RandomAccessFile(outFile, "rw");
				// Writing starts at the resume offset, leaving the earlier bytes in place.
				output.seek(this.bean.readLen);

				// 4.写的过程
				// 一次读取的数量
				byte[] buffer = new byte[10240];
				// 已读取的数量
				this.curSize = this.bean.readLen;// 已经下载的大小
				//回传当前下载进度
				while (downloading) {
					// Progress is published before each read, so every broadcast shows the state
					// after the previous chunk.
					publishProgress(this.bean);
					// While paused it polls every 500 ms; a cancel ends the wait because
					// downloading becomes false.
					while (paused && downloading) {
						Thread.sleep(500);
					}
					int count = inputStream.read(buffer);
					if (count == -1) {
						break;
					}
					output.write(buffer, 0, count);
					this.curSize += count;
					// For example, 5,120,000 of 10,240,000 bytes gives 50.
					this.bean.progress = (int) (this.curSize * 100.0f / this.bean.totalSize);
					this.bean.curSize = this.curSize;
					if(this.bean.appId != 1){
						DBAdapter dbadapter = DBAdapter
						.getInstance(DownloadService.this.getBaseContext());
						// Saved after every chunk, so the stored size tracks the bytes on disk.
						dbadapter.setDownloadSize(this.bean.appId, this.curSize);
					}
					// Stops as soon as the expected size is reached, without waiting for the
					// stream to end.
					if (this.curSize == this.bean.totalSize) {
						break;
					}
					Thread.sleep(10);
				}
				// 5.关闭流
				inputStream.close();
				output.close();
				httpURLConnection.disconnect();
				// Any loop exit without an exception, whether end of stream or size reached, is
				// recorded as finished.
				this.bean.status = EGameConstants.DOWNLOAD_FINISHED;

			} catch (Exception e) {
				this.bean.status = EGameConstants.DOWNLOAD_ERROR;
				e.printStackTrace();
			} finally {
				// Clearing downloading here sends any later progress update into the non-progress
				// branches.
				this.downloading = false;
				if (inputStream != null) {
					try {
						inputStream.close();
						if (output != null)
							output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpURLConnection != null)
					httpURLConnection.disconnect();
			}
			return this.bean;

		}

		@Override
		protected void onPostExecute(Bean result) {
			if (result.status == EGameConstants.DOWNLOAD_FINISHED) {
				// Stores the full size as downloaded, overwriting the last per-chunk count.
				dbAdapter.setDownloadSize(result.appId, result.totalSize);
				Intent finishIntent = new Intent();
				finishIntent.setClass(DownloadService.this.getBaseContext(),
						DownloadReceiver.class);
				finishIntent.putExtra("progress", 100);
				finishIntent.putExtra("id", result.appId);
				finishIntent.putExtra("name", result.name);
				finishIntent.putExtra("size", result.totalSize);
				finishIntent.putExtra("hideProgress", this.bean.hideProgress);
				DownloadService.this.sendBroadcast(finishIntent);
				// 安装应用
				if(this.bean.appId == 1){					
					File apkFile = new File(result.apkName);
					if(result.totalSize == apkFile.length()){
						EGameUtils.installOrUpdateApk(DownloadService.this,apkFile);	
					}
				}


			} else if (result.status == EGameConstants.DOWNLOAD_ERROR) {
				// On failure the partial file is removed, so nothing is left to resume from.
				File apkFile = new File(result.apkName);
				if(apkFile.exists()){
					apkFile.delete();
				}

				Intent errIntent = new Intent();
				errIntent.setClass(DownloadService.this.getBaseContext(),
						DownloadReceiver.class);
				errIntent.putExtra("progress", -3);
				errIntent.putExtra("id", result.appId);
				errIntent.putExtra("name", result.name);
				errIntent.putExtra("hideProgress", this.bean.hideProgress);
				DownloadService.this.sendBroadcast(errIntent);
				// For ids other than 1, the app record is dropped along with the file.
				if(this.bean.appId != 1){
					dbAdapter.deleteApp(result.appId);
				}
			}

			// Removing the entry lets a later start command create a fresh task for this id.
			for (int i = 0; i < listTask.size(); i++) {
				MTask task = listTask.get(i).get(new Integer(result.appId));
				if (task != null) {
					downloading = false;
					listTask.remove(i);
					break;
				}
			}
			
		}

		@Override
		protected void onProgressUpdate(Bean... values) {
			// 当下载出错时，暂停时，被取消时不需要更新进度
			if (!this.paused && this.downloading) {

				Bean bean = values[0];

				// 创建并启动意图
				Intent progressIntent = new Intent();
				progressIntent.setClass(DownloadService.this.getBaseContext(),
						DownloadReceiver.class);
				// 设置当前进度
				progressIntent.putExtra("progress", bean.progress);
				progressIntent.putExtra("id", bean.appId);
				progressIntent.putExtra("name", bean.name);
				progressIntent.putExtra("size", bean.curSize);
				progressIntent.putExtra("hideProgress", bean.hideProgress);
				DownloadService.this.sendBroadcast(progressIntent);
			} else if (!downloading) {
				Intent cancleIntent = new Intent();
				cancleIntent.setClass(DownloadService.this.getBaseContext(),
						DownloadReceiver.class);
				cancleIntent.putExtra("progress", -2);
				cancleIntent.putExtra("id", this.bean.appId);
				cancleIntent.putExtra("name", this.bean.name);
				cancleIntent.putExtra("hideProgress", this.bean.hideProgress);
				DownloadService.this.sendBroadcast(cancleIntent);
			} else if (this.paused) {
				// An update that arrives after a pause shows the paused notice with the current
				// percent.
				EGameUtils.getLog("e", "download", "3cur:"+this.bean.curSize+" total:"+this.bean.totalSize+" p:"+(int)((this.bean.curSize*100.0f)/this.bean.totalSize)+"%");
				Intent downLoadIntent = new Intent();
				downLoadIntent.setClass(
						DownloadService.this.getBaseContext(),
						DownloadReceiver.class);
				downLoadIntent.putExtra("progress", -1);
				downLoadIntent.putExtra("id", this.bean.appId);
				downLoadIntent.putExtra("name", this.bean.name);
				downLoadIntent.putExtra("msg", (int)(this.bean.curSize*100.0f/this.bean.totalSize)+"%");
				downLoadIntent.putExtra("hideProgress",
						this.bean.hideProgress);
				DownloadService.this.sendBroadcast(downLoadIntent);
			}

		}

		@Override
		protected void onCancelled() {
			// 取消时下载时停止
			this.downloading = false;
		}

		/**
		 * Pause and continue only flip the flag that the worker's sleep loop checks.
		 */
		public void pause() {
			this.paused = true;
		}

		public void continued() {
			this.paused = false;
		}
	}

	/**
	 * A plain Binder that adds no transactions, so a bound client gets only the base Binder
	 * behaviour.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
