/*
 * Reacts to system broadcasts for network changes and for package installs and removals. When a
 * network becomes available it starts PushNotificationService. When a package comes or goes, it
 * looks up the app id for that package in DBAdapter and updates that app's stored status. An
 * install also cancels the notification posted under the same id and lowers the "newDownloadNum"
 * counter that DownloadService raises. Everything runs in one try block, so any failure is only
 * printed.
 */
package mobi.quadelia.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.util.EGameUtils;

/**
 * 监听系统发给应用的广播，
 * 包括程序安装和卸载,
 * 网络状态变更事件
 * @ClassName: AlarmReceiver 
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Fields are overwritten on every broadcast; they hold nothing between calls that later code
	 * relies on.
	 */
	private ConnectivityManager connectivityManager; 

	private NetworkInfo info; 
	private DBAdapter dbAdapter;
	public static final String CONNECTIVITY_CHANGE_ACTION 
	= "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		EGameUtils.getLog("e", "AlarmReceiver", "onReceive: ");
		try {
			if(intent!=null){
				if (intent.getAction().equals(CONNECTIVITY_CHANGE_ACTION)) { 

					connectivityManager = (ConnectivityManager) context 
					.getSystemService(Context.CONNECTIVITY_SERVICE); 

					info = connectivityManager.getActiveNetworkInfo(); 

					// Only an available active network starts the service; a lost network is just
					// logged.
					if(info != null && info.isAvailable()) { 
						Log.i("AlarmReceiver", "onConnect net: " );
						info.getTypeName(); 						

						Intent serviceIntent = new Intent(context, PushNotificationService.class);
						context.startService(serviceIntent);


					} else { 
						Log.i("AlarmReceiver", "onDisConnect net: " );
					} 

				}
				if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
					NotificationManager notificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE); 
					dbAdapter = DBAdapter.getInstance(context);

					String pkgdata = intent.getDataString(); 
					// Package broadcasts carry data of the form "package:name", so everything
					// after the first colon is the bare package name.
					String packageName = pkgdata.substring(pkgdata.indexOf(':')+1);
					int id = dbAdapter.getAppId(packageName);
					EGameUtils.getLog("e", "alarmReceiver","package added:"+packageName+" appId:"+id);
					// The app id doubles as the notification id that DownloadReceiver posts under,
					// so this clears that download's notification.
					notificationManager.cancel(id);
					dbAdapter.setAppStatus(id, AppStatusType.STATUS_INSTALLED);
					
					SharedPreferences settings = context.getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
					int newDownloadNum = settings.getInt("newDownloadNum", 0);
					SharedPreferences.Editor editor = settings.edit();
					// Only a game known here counts down, and never below 0.
					if (id != -1 && newDownloadNum > 0) {
						editor.putInt("newDownloadNum", --newDownloadNum).commit();
					}
				}
				if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){

					dbAdapter = DBAdapter.getInstance(context);
					String pkgdata = intent.getDataString(); 
					String packageName = pkgdata.substring(pkgdata.indexOf(':')+1);
					int id = dbAdapter.getAppId(packageName);
					
					EGameUtils.getLog("e", "alarmReceiver","package removed:"+packageName+" appId:"+id);
					LocalAppBean bean = dbAdapter.getApp(id);
					// A package with no stored app record is ignored.
					if(bean != null){

						dbAdapter.deleteApp(id);
						File f= new File(bean.apkName);
						// If the downloaded apk is still on storage, the app drops back to
						// downloaded so it can be installed again.
						if(f.exists()){
							dbAdapter.setAppStatus(id, AppStatusType.STATUS_DOWNLOADED);
						}else{
							// No apk left to install again, so the game leaves my games.
							dbAdapter.setAppStatus(id, 0);
							dbAdapter.deleteApp(id);
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
