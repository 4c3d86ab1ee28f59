/*
 * Shows and drives one app's download lifecycle as a button backed by DBAdapter. setApp or
 * setDownloadingApp picks the app and reads its state from the database, and onStateChanged stores
 * that state in appStatus and sets the matching icon and label. onClick acts on appStatus: it
 * starts, pauses or resumes a download through DownloadService, installs a downloaded APK,
 * launches an installed app, or downloads an update. The button registers as a DBAdapter state
 * listener in its constructors and on attach, and unregisters on detach. downloadingFlag, set only
 * by setDownloadingApp, switches on the pause and resume behaviour used in the download list.
 */
package mobi.quadelia.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.db.LocalAppBean.AppDownloadStatus;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

public class DownloadButton extends Button implements DBAdapter.AppStateListener, OnClickListener {
	private Context context;
	/**
	 * State that onClick branches on: 0 for not downloaded, -2 for paused, or an AppStatusType
	 * constant.
	 */
	private int appStatus = 0;
	private DBAdapter db = null;
	private int appId = 0;
	/**
	 * Set by setDownloadingApp and never cleared by this class.
	 */
	private boolean downloadingFlag = false;
	private LocalAppBean app = null;
	private OnAppDownloadListener onGetAppDownloadAction;
	
	public DownloadButton(Context context) {
		super(context);
		this.context = context;
		db = DBAdapter.getInstance(context);
		// Without a DBAdapter instance, no listener is registered and no click handler is set, so
		// the button does nothing.
		if (db != null) {
			DBAdapter.registerAppStateListener(this);
			setOnClickListener(this);
		}
	}
	
	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		db = DBAdapter.getInstance(context);
		if (db != null) {
			DBAdapter.registerAppStateListener(this);
			setOnClickListener(this);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered again when a recycled list row brings the button back.
		if (db != null) {
			DBAdapter.registerAppStateListener(this);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DBAdapter.unregisterAppStateListener(this);
	}
	
	/**
	 * State rules for the normal list: an app not in the database is 0. An app with an update
	 * record is STATUS_DOWNLOADED if checkUpdateDownload reports the update file ready, and
	 * STATUS_UPDATABLE if not. Any other app takes its stored status. app must not be null.
	 */
	public void setApp(LocalAppBean app) {
		this.app = app;
		appId = app.appId;
		if (db != null) {
			if (db.existApp(appId) == true) {
				LocalAppBean updatable = db.getUpdateApp(appId);
				if (updatable != null) {
					if (db.checkUpdateDownload(appId)) {
						appStatus = AppStatusType.STATUS_DOWNLOADED;
					} else {
						appStatus = AppStatusType.STATUS_UPDATABLE;
					}
				} else {
					appStatus = db.getAppStatus(appId);
				}
				onStateChanged(appId, appStatus);
			} else {
				onStateChanged(appId, 0);
			}
		}
	}
	
	/**
	 * 正在下载和暂停下载状态
	 * @param app
	 */
	public void setDownloadingApp(LocalAppBean app) {
		this.app = app;
		appId = app.appId;
		downloadingFlag = true;
		if (db != null) {
			int downloadStatus = db.getDownloadStatus(appId);
			if (downloadStatus == AppDownloadStatus.DOWNLOAD_INPRGORESS) {
				onStateChanged(appId, AppStatusType.STATUS_DOWNLOADING);
			} else {
				onStateChanged(appId, -2);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every branch that talks to DownloadService sends URL, id, name and apk name as extras.
		// Resume and pause also send readLen from db.getDownloadSize plus a status extra; a fresh
		// download sends neither.
		switch (appStatus) {
		case -2: {
			// 已暂停：继续下载
			LocalAppBean downloadingApp = db.getApp(appId);
			if (downloadingApp != null) {
				int readLen = db.getDownloadSize(appId);
				Intent intent = new Intent(context, DownloadService.class);
				intent.putExtra("apkUrl", downloadingApp.apkUrl);
				intent.putExtra("appId", downloadingApp.appId);
				intent.putExtra("name", downloadingApp.name);
				intent.putExtra("apkName", downloadingApp.apkName);
				intent.putExtra("readLen", readLen);
				intent.putExtra("status", EGameConstants.DOWNLOAD_CONTINUED);
				context.startService(intent);
				// Marking the row in progress here means a later setDownloadingApp shows the pause
				// state.
				db.setDownloadStatus(appId, AppDownloadStatus.DOWNLOAD_INPRGORESS);
			}
		}
		break;

		case 0:
			// 未下载：加入下载列表
			if (db.insertApp(app)) {
				Intent intent = new Intent(context, DownloadService.class);
				intent.putExtra("apkUrl", app.apkUrl);
				intent.putExtra("appId", app.appId);
				intent.putExtra("name", app.name);
				intent.putExtra("apkName", app.apkName);
				context.startService(intent);
				
				Toast.makeText(context.getApplicationContext(), context.getResources().getString(EGameUtils.findId(context, "j7_insert_download_list", "string")), Toast.LENGTH_SHORT).show();
				
				if(onGetAppDownloadAction != null) {
					onGetAppDownloadAction.AppDownloadListener(true);
				}
			}
			break;

		// apkName is used as the file path; the log line compares the file's length with the
		// expected app.size.
		case AppStatusType.STATUS_DOWNLOADED: {
			// 已下载：安装
			File apkFile = new File(app.apkName);
			EGameUtils.getLog("e", "Download", "dsize=" + apkFile.length()
					+ " tsize=" + app.size);
			EGameUtils.installOrUpdateApk(this.context, apkFile);
		}
		break;
			
		case AppStatusType.STATUS_DOWNLOADING:
			// 下载中：暂停下载
			if (downloadingFlag) {
				LocalAppBean downloadingApp = db.getApp(appId);
				if (downloadingApp != null) {
					int readLen = db.getDownloadSize(appId);
					Intent intent = new Intent(context, DownloadService.class);
					intent.putExtra("apkUrl", downloadingApp.apkUrl);
					intent.putExtra("appId", downloadingApp.appId);
					intent.putExtra("name", downloadingApp.name);
					intent.putExtra("apkName", downloadingApp.apkName);
					intent.putExtra("readLen", readLen);
					intent.putExtra("status", EGameConstants.DOWNLOAD_PAUSED);
					context.startService(intent);
					db.setDownloadStatus(appId, AppDownloadStatus.DOWNLOAD_PAUSED);
				}
			} else {
				Toast.makeText(context.getApplicationContext(), context.getResources().getString(EGameUtils.findId(context, "j7_downloading_list", "string")), Toast.LENGTH_SHORT).show();
			}
			break;

		case AppStatusType.STATUS_INSTALLED: {
			// 已安装：启动游戏
			LocalAppBean app = db.getApp(appId);
			EGameUtils.launchApp(context, app.apkPackage);
			if(onGetAppDownloadAction != null) {
				onGetAppDownloadAction.AppDownloadListener(false);
			}
		}
		break;
			
		case AppStatusType.STATUS_UPDATABLE: {
			// 可更新：下载新版本
			db.updateApp(appId);
			LocalAppBean updateApp = db.getUpdateApp(appId);
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("apkUrl", updateApp.apkUrl);
			intent.putExtra("appId", updateApp.appId);
			intent.putExtra("name", updateApp.name);
			intent.putExtra("apkName", updateApp.apkName);
			context.startService(intent);
			if(onGetAppDownloadAction != null) {
				onGetAppDownloadAction.AppDownloadListener(true);
			}
			Toast.makeText(context, getResources().getString(EGameUtils.findId(context, "j7_insert_download_list", "string"))
					, Toast.LENGTH_SHORT).show();
		}
		break;

		default:
			break;
		}
	}
	
	@Override
	public void onStateChanged(int appId, int state) {
		// Ignores changes for any app other than the one this button shows.
		if (this.appId != appId) return;
		// Stored before the switch, so onClick follows even a state with no matching case below.
		appStatus = state;
		switch (state) {
		// Outside the download list a paused app is treated as downloading. appStatus becomes
		// STATUS_DOWNLOADING but the icon and text are left unchanged, so a tap shows the
		// already-downloading toast.
		case -2:
			if (downloadingFlag) {
				setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_resume", "drawable")), null, null);
				setText(context.getResources().getString(EGameUtils.findId(context, "j7_msg_btn_go", "string")));
			} else {
				appStatus = AppStatusType.STATUS_DOWNLOADING;
			}
			break;

		case 0:
			setCompoundDrawablesWithIntrinsicBounds(null,
					context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_download", "drawable")), null, null);
			setText(context.getResources().getString(EGameUtils.findId(context, "j7_download", "string")));
			break;
			
		case AppStatusType.STATUS_DOWNLOADED:
			setCompoundDrawablesWithIntrinsicBounds(null,
					context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_install", "drawable")), null, null);
			setText(context.getResources().getString(EGameUtils.findId(context, "j7_game_install", "string")));
			break;
			
		case AppStatusType.STATUS_DOWNLOADING:
			if (downloadingFlag) {
				setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_pause", "drawable")), null, null);
				setText(context.getResources().getString(EGameUtils.findId(context, "j7_download_pause", "string")));
			} else {
				setCompoundDrawablesWithIntrinsicBounds(null,
						context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_downloading", "drawable")), null, null);
				setText(context.getResources().getString(EGameUtils.findId(context, "j7_downloading", "string")));
			}
			break;

		case AppStatusType.STATUS_INSTALLED:
			setCompoundDrawablesWithIntrinsicBounds(null,
					context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_play", "drawable")), null, null);
			setText(context.getResources().getString(EGameUtils.findId(context, "j7_game_play", "string")));
			break;
			
		case AppStatusType.STATUS_UPDATABLE:
			setCompoundDrawablesWithIntrinsicBounds(null,
					context.getResources().getDrawable(EGameUtils.findId(context, "j7_btn_dl_update", "drawable")), null, null);
			setText(context.getResources().getString(EGameUtils.findId(context, "j7_game_update", "string")));
			break;

		// An unknown state leaves the icon and text as they were, and onClick does nothing for it.
		default:
			break;
		}
	}
	
	/**
	 * Told true when a new or update download is queued, and false when an installed app is
	 * launched.
	 */
	public interface OnAppDownloadListener {
		public void AppDownloadListener(boolean isDownloadOK);
	}
	
	/**
	 * Holds one listener, and a new call replaces the old one. null is allowed because every use
	 * checks it.
	 */
	public void setAppDownloadActionlistener(OnAppDownloadListener onAppDownloadListener){
		this.onGetAppDownloadAction = onAppDownloadListener;
	}
	
}
