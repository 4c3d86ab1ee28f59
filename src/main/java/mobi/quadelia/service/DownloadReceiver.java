/*
 * Turns progress broadcasts from DownloadService into status-bar notifications, one per app id,
 * and forwards positive progress to registered listeners. The "progress" extra picks the case. 0
 * posts the starting notice and -1 the paused notice with the "msg" text. 100 and -2 remove the
 * notice, -3 shows a failure, and any other value redraws the bar at that percent. Each notice is
 * posted under the app id, so a new post replaces the previous one for that app.
 */
package mobi.quadelia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import mobi.quadelia.ActivityMyGames;
import mobi.quadelia.util.EGameUtils;

/**
 * 显示下载进度为通知栏显示
 * @ClassName: DownloadReceiver 
 *
 */
public class DownloadReceiver extends BroadcastReceiver{

	/**
	 * Static because a new receiver object handles each broadcast; this list is what outlives
	 * them, until listeners unregister.
	 */
	private static List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			boolean hideProgress = intent.getBooleanExtra("hideProgress", false);
			// With hideProgress set, nothing happens: no notification and no listener call.
			if(!hideProgress){
				// 当前进度
				int progress = intent.getIntExtra("progress", 0);
				int appId = intent.getIntExtra("id", 0);
				String name = intent.getStringExtra("name");
				NotificationManager notificationManager = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE); 
				Notification notification = new Notification();

				Intent intentnew = new Intent(); 
				// For app id 1 the intent names no activity; every other id opens ActivityMyGames
				// when tapped.
				if(appId != 1)
					intentnew.setClass(context.getApplicationContext(), ActivityMyGames.class); 
				// The app id is the request code, so each app keeps its own pending intent, and
				// FLAG_UPDATE_CURRENT refreshes it in place.
				PendingIntent contentIntent = PendingIntent.getActivity(context, appId, 
						intentnew, 
						PendingIntent.FLAG_UPDATE_CURRENT); 

				if(progress == 0){//第一次显示通知栏 
					// FLAG_NO_CLEAR keeps the notice from being swiped away while the download is
					// live. The failure case uses FLAG_AUTO_CANCEL instead, so a tap dismisses it.
					notification.flags = Notification.FLAG_NO_CLEAR;
					notification.when = appId;
					notification.icon = EGameUtils.findId(context, "j7_app_download", "drawable");
					notification.contentView = new RemoteViews(context.getPackageName(), EGameUtils.findId(context, "j7_download", "layout"));
					notification.tickerText = "开始下载 "+name; 
					notification.contentIntent = contentIntent; 
					notification.contentView.setProgressBar(EGameUtils.findId(context, "j7_progressBar", "id"), 
							100, 0, false); 
					notification.contentView.setTextViewText(EGameUtils.findId(context, "j7_tv_name", "id"), name);

					notificationManager.notify(appId, notification);		

				}else if(progress == -1){ // 暂停下载					
					notification.icon = EGameUtils.findId(context, "j7_app_download", "drawable");
					notification.flags = Notification.FLAG_NO_CLEAR;
					notification.when = appId;
					notification.contentIntent = contentIntent; 
					notification.setLatestEventInfo(context, name, 
							"下载已暂停 ("+intent.getStringExtra("msg")+")", 
							contentIntent); 
					notificationManager.notify(appId, notification);		

				}else if(progress == 100){//下载完成
					// Removing the notice by app id; AlarmReceiver cancels the same id again when
					// the package installs.
					notificationManager.cancel(appId);
				}else if(progress == -2){//取消下载					
					notificationManager.cancel(appId);
				}else if(progress == -3){//下载失败
					notification.icon = EGameUtils.findId(context, "j7_app_download", "drawable");
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.setLatestEventInfo(context, name, 
							"下载失败!", 
							contentIntent); 
					notificationManager.notify(appId, notification);		
				}else{  //显示进度
					notification.flags = Notification.FLAG_NO_CLEAR;
					notification.when = appId;
					notification.icon = EGameUtils.findId(context, "j7_stat_download", "drawable");
					notification.contentView = new RemoteViews(context.getPackageName(), EGameUtils.findId(context, "j7_download", "layout"));
					notification.tickerText = "文件下载"; 
					notification.contentIntent = contentIntent; 
					notification.contentView.setProgressBar(EGameUtils.findId(context, "j7_progressBar", "id"), 
							100, progress, false); 
					notification.contentView.setTextViewText(EGameUtils.findId(context, "j7_tv_name", "id"), name);
					// For example, progress 42 draws the bar at 42 of 100 with the text "42%".
					notification.contentView.setTextViewText(EGameUtils.findId(context, "j7_tv_progress", "id"), progress+"%");
					notificationManager.notify(appId, notification);	
				}
				// Listeners hear every percentage, 100 (finished) included.
				if(progress > 0){
					// The 0 and negative codes never reach listeners, so they only ever see real
					// percentages.
					for(int i=0;i<downloadListeners.size();i++){
						if(downloadListeners.get(i) != null){
							downloadListeners.get(i).onProgress(appId, progress);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void registerDownloadListener(DownloadListener listener){
		// contains uses equals, so registering the same listener twice keeps one entry.
		if(!downloadListeners.contains(listener)){
			downloadListeners.add(listener);
		}
	}
	public static void unregisterDownloadListener(DownloadListener listener){
		if(downloadListeners.contains(listener)){
			downloadListeners.remove(listener);
		}
	}
	
	/**
	 * Called on the main thread, from inside onReceive, once per listener for each positive
	 * progress value.
	 */
	public interface DownloadListener{
		public void onProgress(int appId, int progress);
	}

}
