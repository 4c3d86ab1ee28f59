/*
 * Runs a long-lived background service that polls a push server over HTTP and turns its answers
 * into status-bar notifications for the platform. onCreate starts delayed one-shot threads, then
 * an hourly daemon Timer whose MyTimerTask posts event codes to mHandler. The handler dispatches
 * each code to a query method, and each query builds a request URL from the MAC, user id and
 * factory batch id. The per-event periods come from queryPushPeroid, and the timer compares them
 * with the elapsed counters on every tick. notifyMap and notifyIdMap let an icon download finish
 * after a notification is first posted and then repost it with the bitmap.
 */
package mobi.quadelia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.quadelia.ActivityPushDetail;
import mobi.quadelia.GameInfoActivity;
import mobi.quadelia.UpdateActivity;
import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service will push user notifications (NEW_APP_PUSH, APP_UPDATE, NEED_LOGIN)
 * 
 */
public class PushNotificationService extends Service {

	/**
	 * Created in onCreate and cancelled in onDestroy; mTimerTask is the MyTimerTask scheduled on
	 * it.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mHandler;
	
	//push notification periods, in milliseconds
	private long peroidMillis_NewAppPush = 0;
	private long peroidMillis_NeedLoginPush = 0;
	private long peroidMillis_EGameUpdatePush = 0;
	private long peroidMillis_AppUpdatePush = 0;
	/**
	 * Starts at 1 rather than 0, so device info is sent on the first timer tick even before the
	 * server has supplied any period; the other periods stay 0 (disabled) until queryPushPeroid
	 * fills them in.
	 */
	private long peroidMillis_PutDevicePush = 1;
	private long peroidMillis_ActivityPush = 0;
	private long peroidMillis_SendUrlPush = 0;
	
	//the elapsed milliseconds counted from last push
	private long elapsedMillis_NewAppPush = 0;
	private long elapsedMillis_NeedLoginPush = 0;
	private long elapsedMillis_EGameUpdatePush = 0;
	private long elapsedMillis_AppUpdatePush = 0;
	private long elapsedMillis_PutDevicePush = 0;
	private long elapsedMillis_ActivityPush = 0;
	private long elapsedMillis_SendUrlPush = 0;
	
	/**
	 * These codes are used as Message.what values for mHandler and as the type numbers in the
	 * server's period list, and some of them double as PendingIntent request codes or notification
	 * ids.
	 */
	private final int NEED_LOGIN_PUSH_EVENT = 1;
	private final int NEW_APP_PUSH_EVENT = 2;
	private final int PUT_DEVICE_INFO_EVENT = 3;
	private final int APP_UPDATE_PUSH_EVENT = 4;
	private final int ACTIVITY_PUSH_EVENT = 5;
	private final int EGAME_UPDATE_PUSH_EVENT = 6;
	private final int QUERY_PUSH_PEROID_EVENT  = 7;
	private final int SEND_URL_EVENT  = 8;
	
	/**
	 * One hour (1000 * 60 * 60 = 3,600,000 ms); it is both the timer's repeat period and the unit
	 * the server's period values are multiplied by.
	 */
	private final int PUSH_INTERVAL = 1000 * 60 * 60;
	
	private Context context;
	
	/**
	 * Keyed by icon URL so an image-load callback can find the notification it belongs to;
	 * notifyIdMap gives that notification's id so it can be reposted in place. Both are shared by
	 * the new-app, app-update and activity queries.
	 */
	private HashMap<String,Notification> notifyMap = new HashMap<String,Notification>();
	private HashMap<Notification,Integer> notifyIdMap = new HashMap<Notification,Integer>();
	
	
	AccountManager manager;
	/**
	 * Read once in onCreate, so every later request in this service instance sends this value.
	 */
	private int userId = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		EGameUtils.getLog("e", "PushNotificationService", "onCreate: ");
		manager = AccountManager.getInstance(this);
		userId = manager.getUserId();

		// A no-argument Handler binds to the looper of the thread that creates it; onCreate runs
		// on the main thread, so every query started through a message begins there, whichever
		// thread sent the message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == QUERY_PUSH_PEROID_EVENT) {
					queryPushPeroid();
				} else if (msg.what == NEW_APP_PUSH_EVENT) {
					queryNewAppNotify();
				} else if (msg.what == NEED_LOGIN_PUSH_EVENT) {
					queryNeedLoginNotify();
				} else if (msg.what == EGAME_UPDATE_PUSH_EVENT) {
					queryEGameUpdateNotify();
				} else if (msg.what == APP_UPDATE_PUSH_EVENT) {
					queryAppUpdateNotify();
				} else if (msg.what == PUT_DEVICE_INFO_EVENT) {
					putDeviceInfo();
				} else if (msg.what == ACTIVITY_PUSH_EVENT) {
					queryActivityNotify();
				} else if (msg.what == SEND_URL_EVENT) {
					sendUrlNotify();
				}
			}
		};
				
		// With no MAC yet, a version check is triggered once after 60 s, without waiting for the
		// server to enable the update period.
		String mac = manager.getMac();
		if (mac.length() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
					Message msg = mHandler.obtainMessage(EGAME_UPDATE_PUSH_EVENT);
					msg.sendToTarget();
				}
			}).start();
		}
		
		//query the push peroid only occurrence
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 120 s before asking for push periods, so by the first timer tick at
					// 180 s the periods may already be set; the request is asynchronous, so this
					// is not guaranteed.
					Thread.sleep(120000);
				} catch (InterruptedException e) {
				}
				Message msg = mHandler.obtainMessage(QUERY_PUSH_PEROID_EVENT);
				msg.sendToTarget();
			}
		}).start();
		
		//put device info only occurrence
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on this background thread itself and not through mHandler, then syncs
					// the app list; the timer's first tick at the same 180 s sends device info
					// again, because peroidMillis_PutDevicePush starts at 1.
					Thread.sleep(180000);
				} catch (InterruptedException e) {
				}
				putDeviceInfo();
				
				// 同步App列表
				manager.syncAppList();
			}
		}).start();
			
		// true makes it a daemon timer; the first run is at 180 s and the task then repeats every
		// PUSH_INTERVAL.
		mTimer = new Timer(true);
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 180000, PUSH_INTERVAL);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		EGameUtils.getLog("e", "PushNotificationService", "onStart: ");
	}
	
	/**
	 * Query need login notify user from the server
	 */
	private void queryNeedLoginNotify() {
		final String requestType = "needLoginPushMessage";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&batchId=" + EGameUtils.getFactoryBatchId(context);
		
		// type=1 marks the platform build and type=2 any other host app.
		if (EGameConstants.isPlatform()) {
			requestUrl += "&type=1";
		} else {
			requestUrl += "&type=2";
		}

		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "queryNeedLoginNotify resp: " + text);
				if (text == null)
				{
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					// Any nonzero result counts as success here, not only 1.
					if (result != 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						String msg = data.getString("msg");
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						Notification notify2 = new Notification();
						Intent it = new Intent();
						
						PackageManager pkgManager = getPackageManager();
				        // Opens this package's own launcher activity; the new Intent() assigned
				        // just above is discarded.
				        it = pkgManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
						// Request code and notification id are both NEW_APP_PUSH_EVENT (2), so a
						// repeated prompt replaces the previous one instead of stacking.
						PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, NEW_APP_PUSH_EVENT, it, PendingIntent.FLAG_UPDATE_CURRENT);
						notify2.flags = Notification.FLAG_AUTO_CANCEL;
						notify2.icon = EGameUtils.findId(context, "j7_icon", "drawable");
						notify2.defaults = Notification.DEFAULT_SOUND;
						
						String alert;
						// The title is the app name plus a platform prompt string on the platform
						// build, or otherwise the host app's label plus a fixed suffix.
						if (EGameConstants.isPlatform()) {
							String appName = context.getResources().getString(EGameUtils.findId(context, "app_name", "string"));
							String platformNeedLoginPromt = context.getResources().getString(EGameUtils.findId(context, "j7_platform_need_login_promt", "string"));
							alert = appName + platformNeedLoginPromt;
						} else {
							ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
							alert = appInfo.loadLabel(getPackageManager()).toString();
							alert = alert + "提醒您：";
						}
						
						notify2.setLatestEventInfo(PushNotificationService.this, alert, msg, contentIntent);
						nm.notify(NEW_APP_PUSH_EVENT, notify2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Query new app notify user from the server
	 */
	private void queryNewAppNotify() {
		final String requestType = "needAppPushMessage";
		// maxNum=3 asks for at most three entries, which keeps notification ids 5+i inside 5–7.
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&userId=" + userId + "&maxNum=3&batchId=" + EGameUtils.getFactoryBatchId(context);
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "queryNewAppNotify resp: " + text);
				if (text == null)
				{
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					if (result != 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						int size = data.getInt("size");
						JSONArray jArray = data.getJSONArray("list");
						
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// Iterates up to the server's "size" rather than the array length; if size
						// is larger, getJSONObject throws, the catch ends the loop, and the items
						// already posted stay posted.
						for (int i = 0; i < size; i++) {
							JSONObject jo = jArray.getJSONObject(i);
							int appId = jo.getInt("appId");
							String icon = EGameConstants.IMG_URL + EGameUtils.getJSONString(jo, "icon");
							String name = EGameUtils.getJSONString(jo, "name");
							String msg = EGameUtils.getJSONString(jo, "msg");

							Notification notify2 = new Notification();
							Intent it = new Intent();
							it.setClass(getApplicationContext(), GameInfoActivity.class);
							it.putExtra("id", appId);
							it.putExtra("name", name);
							if (EGameConstants.isLiteSdk()) {
								it.putExtra("showMore", true);
							}

							// Ids 5+i (5–7 for three items) stay clear of the update range 10+i
							// and the activity range 15+i, and FLAG_UPDATE_CURRENT makes a later
							// push with the same id refresh the extras.
							PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, 5 + i, it, PendingIntent.FLAG_UPDATE_CURRENT);
							notify2.flags = Notification.FLAG_AUTO_CANCEL;
							notify2.icon = EGameUtils.findId(context, "j7_icon", "drawable");
							notify2.contentView = new RemoteViews(getPackageName(), EGameUtils.findId(context, "j7_new_app", "layout"));
							notify2.contentIntent = contentIntent;

							notify2.contentView.setImageViewResource(EGameUtils.findId(context, "j7_image", "id"), EGameUtils.findId(context, "j7_icon", "drawable"));
							notify2.contentView.setTextViewText(EGameUtils.findId(context, "j7_msg", "id"),  msg);
							notify2.defaults = Notification.DEFAULT_SOUND;
							
							// If two items share an icon URL, the later put overwrites the earlier
							// entry, so only the later notification is reposted with the bitmap.
							notifyMap.put(icon,notify2);
							notifyIdMap.put(notify2, 5 + i);
							AsyncImageLoader asyncLoader = new AsyncImageLoader();
							asyncLoader.loadDrawable(icon, PushNotificationService.this, false, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									// A null lookup means this URL was already handled, so nothing
									// is reposted.
									Notification notification = notifyMap.get(imageUrl);
									if (notification != null) {
										if (imageDrawable != null) {
											BitmapDrawable bd = (BitmapDrawable) imageDrawable;
											Bitmap bitMap = bd.getBitmap();
											notification.contentView.setImageViewBitmap(EGameUtils.findId(context, "j7_image", "id"), bitMap);
											// Clearing defaults makes the repost silent; the first
											// post at the end of the loop already played the
											// sound.
											notification.defaults = 0;
											NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
											nm.notify(notifyIdMap.get(notification), notification);
										}
										// The entries are removed whether or not an image arrived,
										// so a failed download keeps the default icon and leaves
										// nothing behind in the maps.
										notifyIdMap.remove(notification);
										notifyMap.remove(imageUrl);
									}
								}
							});
							// Posted right away with the default icon; the image callback later
							// reuses the same id, so the platform replaces this notification and
							// does not add a second one.
							nm.notify(5 + i, notify2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Query E-Game updates notify user from the server
	 */
	private void queryEGameUpdateNotify() {
		// The result comes back through the versionCheck field below; onDestroy unregisters it.
		manager.setVersionCheckCallback(versionCheck);
		manager.versionCheck();
	}
	
	/**
	 * Query app update notify user from the server
	 */
	private void queryAppUpdateNotify() {
		final String requestType = "needUpdatePushMessage";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&userId=" + userId + "&maxNum=3&batchId=" + EGameUtils.getFactoryBatchId(context);
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "queryAppUpdateNotify resp: " + text);
				if (text == null)
				{
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					if (result != 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						int size = data.getInt("size");
						JSONArray jArray = data.getJSONArray("list");
						
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						for (int i = 0; i < size; i++) {
							JSONObject jo = jArray.getJSONObject(i);
							int appId = jo.getInt("appId");
							String icon = EGameConstants.IMG_URL + EGameUtils.getJSONString(jo, "icon");
							String name = EGameUtils.getJSONString(jo, "name");
							String msg = EGameUtils.getJSONString(jo, "msg");
							String force = EGameUtils.getJSONString(jo, "force");
							
							//when the force value is Y, the download will start automatically silently.
							if (force != null && force.equals("Y")
								&& EGameUtils.checkWIFI(PushNotificationService.this)) {
								// The silent download starts only with force "Y", Wi‑Fi available
								// and a local update record for appId; the notification below is
								// posted in every case.
								DBAdapter dbAdapter = DBAdapter.getInstance(PushNotificationService.this);
								LocalAppBean app = dbAdapter.getUpdateApp(appId);
								if (app != null) {
									dbAdapter.updateApp(app.appId);
									Intent intent = new Intent(PushNotificationService.this, DownloadService.class);
									intent.putExtra("apkUrl", app.apkUrl);
									intent.putExtra("appId", app.appId);
									intent.putExtra("name", app.name);
									intent.putExtra("apkName", app.apkName);
									intent.putExtra("hideProgress", true);
									startService(intent);
								}
							}
							
							Notification notify2 = new Notification();
							Intent it = new Intent();
							it.setClass(getApplicationContext(), GameInfoActivity.class);
							it.putExtra("id", appId);
							it.putExtra("name", name);
							
							if (EGameConstants.isLiteSdk()) {
								it.putExtra("showMore", true);
							}
							
							// The update range is 10+i; the same shared-map and silent-repost
							// pattern as the new-app query follows.
							PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, 10 + i, it, PendingIntent.FLAG_UPDATE_CURRENT);
							notify2.flags = Notification.FLAG_AUTO_CANCEL;
							notify2.icon = EGameUtils.findId(context, "j7_icon", "drawable");
							notify2.contentView = new RemoteViews(getPackageName(), EGameUtils.findId(context, "j7_new_app", "layout"));
							notify2.contentIntent = contentIntent;

							notify2.contentView.setImageViewResource(EGameUtils.findId(context, "j7_image", "id"), EGameUtils.findId(context, "j7_icon", "drawable"));
							notify2.contentView.setTextViewText(EGameUtils.findId(context, "j7_title", "id"), getResources().getString(EGameUtils.findId(context, "j7_app_updatable", "string")));
							notify2.contentView.setTextViewText(EGameUtils.findId(context, "j7_msg", "id"), msg);
							notify2.defaults = Notification.DEFAULT_SOUND;
							
							notifyMap.put(icon,notify2);
							notifyIdMap.put(notify2, 10 + i);
							AsyncImageLoader asyncLoader = new AsyncImageLoader();
							asyncLoader.loadDrawable(icon, PushNotificationService.this, false, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									Notification notification = notifyMap.get(imageUrl);
									if (notification != null) {
										if (imageDrawable != null) {
											BitmapDrawable bd = (BitmapDrawable) imageDrawable;
											Bitmap bitMap = bd.getBitmap();
											notification.contentView.setImageViewBitmap(EGameUtils.findId(context, "j7_image", "id"), bitMap);
											notification.defaults = 0;
											NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
											nm.notify(notifyIdMap.get(notification), notification);
										}
										notifyIdMap.remove(notification);
										notifyMap.remove(imageUrl);
									}
								}
							});
							nm.notify(10 + i, notify2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Query Activity notify user from the server
	 */
	private void queryActivityNotify() {
		final String requestType = "activityPushMessage";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&userId=" + userId + "&maxNum=3&batchId=" + EGameUtils.getFactoryBatchId(context);
		
		EGameUtils.getLog("e", "PushNotificationService", "queryActivityNotify requestUrl: " + requestUrl);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "queryActivityNotify resp: " + text);
				if (text == null)
				{
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					if (result != 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						int size = data.getInt("size");
						JSONArray jArray = data.getJSONArray("list");
						
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						for (int i = 0; i < size; i++) {
							JSONObject jo = jArray.getJSONObject(i);
							// The icon is used as the server sends it, without the IMG_URL prefix
							// the other two list queries add.
							String icon = EGameUtils.getJSONString(jo, "icon");
							String name = EGameUtils.getJSONString(jo, "title");
							String msg = EGameUtils.getJSONString(jo, "msg");
							String url = EGameUtils.getJSONString(jo, "url");
							String pushType = EGameUtils.getJSONString(jo, "pushType");
							
							Notification notify2 = new Notification();
							Intent it = null;
							
							// pushType "2" brings the app's launcher activity to the front, with
							// RESET_TASK_IF_NEEDED resetting an existing task; any other value
							// opens ActivityPushDetail with the title and url.
							if ("2".equals(pushType)) {
								String className = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName(); 
								it = new Intent("android.intent.action.MAIN");
								it.addCategory("android.intent.category.LAUNCHER");
								it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								it.setComponent(new ComponentName(getPackageName(), className));
							} else {
								it = new Intent();
								it.setClass(getApplicationContext(), ActivityPushDetail.class);
								it.putExtra("name", name);
								it.putExtra("url", url);
							}
							
							// The activity range is 15+i (15–17 for three items).
							PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, 15 + i, it, PendingIntent.FLAG_UPDATE_CURRENT);
							notify2.flags = Notification.FLAG_AUTO_CANCEL;
							notify2.icon = EGameUtils.findId(context, "j7_icon", "drawable");
							notify2.contentView = new RemoteViews(getPackageName(), EGameUtils.findId(context, "j7_new_app", "layout"));
							notify2.contentIntent = contentIntent;

							notify2.contentView.setImageViewResource(EGameUtils.findId(context, "j7_image", "id"), EGameUtils.findId(context, "j7_icon", "drawable"));
							notify2.contentView.setTextViewText(EGameUtils.findId(context, "j7_title", "id"), name);
							notify2.contentView.setTextViewText(EGameUtils.findId(context, "j7_msg", "id"), msg);
							notify2.defaults = Notification.DEFAULT_SOUND;
							
							notifyMap.put(icon,notify2);
							notifyIdMap.put(notify2, 15 + i);
							AsyncImageLoader asyncLoader = new AsyncImageLoader();
							asyncLoader.loadDrawable(icon, PushNotificationService.this, false, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									Notification notification = notifyMap.get(imageUrl);
									if (notification != null) {
										if (imageDrawable != null) {
											BitmapDrawable bd = (BitmapDrawable) imageDrawable;
											Bitmap bitMap = bd.getBitmap();
											notification.contentView.setImageViewBitmap(EGameUtils.findId(context, "j7_image", "id"), bitMap);
											notification.defaults = 0;
											NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
											nm.notify(notifyIdMap.get(notification), notification);
										}
										notifyIdMap.remove(notification);
										notifyMap.remove(imageUrl);
									}
								}
							});
							nm.notify(15 + i, notify2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Query push peroid data from the server
	 */
	private void queryPushPeroid() {
		final String requestType = "getPushPeriod";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&batchId=" + EGameUtils.getFactoryBatchId(context);
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "queryPushPeroid resp: " + text);
				if (text == null)
				{
					return;
				}
				
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					if (result != 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						int size = data.getInt("size");
						JSONArray jArray = data.getJSONArray("list");
						
						for (int i = 0; i < size; i++) {
							JSONObject jo = jArray.getJSONObject(i);
							int type = jo.getInt("type");
							// The server gives the period in hours; the value is widened to long
							// before multiplying, so 24 becomes 24 × 3,600,000 = 86,400,000 ms
							// without int overflow.
							long peroid = jo.getInt("period");
							peroid *= PUSH_INTERVAL;
							
							// Unknown types are ignored; SEND_URL_EVENT is stored, but MyTimerTask
							// never checks peroidMillis_SendUrlPush.
							switch (type) {
							case NEW_APP_PUSH_EVENT:
								peroidMillis_NewAppPush = peroid;
								break;
							case PUT_DEVICE_INFO_EVENT:
								peroidMillis_PutDevicePush = peroid;
								break;
							case APP_UPDATE_PUSH_EVENT:
								peroidMillis_AppUpdatePush = peroid;
								break;
							case ACTIVITY_PUSH_EVENT:
								peroidMillis_ActivityPush = peroid;
								break;
							case NEED_LOGIN_PUSH_EVENT:
								peroidMillis_NeedLoginPush = peroid;
								break;
							case SEND_URL_EVENT:
								peroidMillis_SendUrlPush = peroid;
								break;
							case EGAME_UPDATE_PUSH_EVENT:
								peroidMillis_EGameUpdatePush = peroid;
								break;
							default:
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Put device info to the server
	 */
	private void putDeviceInfo() {
		String model = EGameUtils.getModel();
		String osVersion = EGameUtils.getOSVersion();
		String resolution = EGameUtils.getResolution(context);

		try {
			// Only non-empty values are URL-encoded, and an empty one is sent as an empty
			// parameter.
			if (!"".equals(model))
				model = URLEncoder.encode(model,"UTF-8");
			if (!"".equals(osVersion) )
				osVersion = URLEncoder.encode(osVersion,"UTF-8");
			if(!"".equals(resolution))
				resolution = URLEncoder.encode(resolution, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			e.printStackTrace();
		}
				
		String imsiStr = "&imsi=&imsi2=";
		Map<String,String> mapImsi = EGameUtils.getIMSI(context);
		// With exactly one IMSI present, it always goes in the imsi slot: an empty first and a
		// present second give "&imsi=<second>&imsi2=". With both empty, the default with two empty
		// values is kept.
		if (("".equals(mapImsi.get("imsi")) ||"".equals(mapImsi.get("imsi2")))) {
			if (!"".equals(mapImsi.get("imsi"))) {
				imsiStr = "&imsi=" + mapImsi.get("imsi") + "&imsi2=";
			}
			if (!"".equals(mapImsi.get("imsi2"))) {
				imsiStr = "&imsi=" + mapImsi.get("imsi2") + "&imsi2=";
			}
		} else {
			imsiStr = "&imsi=" + mapImsi.get("imsi") + "&imsi2=" + mapImsi.get("imsi2");
		}
		
		String simIdStr = "&simId=&simId2=";
		Map<String,String> mapSimId = EGameUtils.getSIMID(context);
		// Same slot rule as the IMSI pair; because simIdStr starts with its own "&", the
		// phoneNumber parameter ahead of it is sent empty.
		if (("".equals(mapSimId.get("simId")) ||"".equals(mapSimId.get("simId2")))) {
			if (!"".equals(mapSimId.get("simId"))) {
				simIdStr = "&simId=" + mapSimId.get("simId") + "&simId2=";
			}
			if (!"".equals(mapSimId.get("simId2"))) {
				simIdStr = "&simId=" + mapSimId.get("simId2") + "&simId2=";
			}
		} else {
			simIdStr = "&simId=" + mapSimId.get("simId") + "&simId2=" + mapSimId.get("simId2");
		}
		
		final String requestType = "putDeviceInfo";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType + "&mac=" + manager.getMac() + "&imei=" + EGameUtils.getIMEI(this) + imsiStr + "&phoneNumber=" + simIdStr
				+ "&batchId=" + EGameUtils.getFactoryBatchId(context) + "&model=" + model + "&osver=" + osVersion + "&resolution=" + resolution
				+ "&build=" + EGameConstants.BUILD + "&appVersion=" + EGameUtils.getAppVersion(context, context.getPackageName())+"&appVersionCode="+EGameUtils.getLocalAppVersionCode(context, context.getPackageName());
		// The full URL, device identifiers included, is written to the log.
		EGameUtils.getLog("e", "PushNotificationService", "requestUrl" + requestUrl + "\t" + context.getPackageName());
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				EGameUtils.getLog("e", "PushNotificationService", "putDeviceInfo resp: " + text);
			}
		});
	}

	private void sendUrlNotify(){
	}
	
	  /** 
     * 发送http请求
     * 
     * @param url
     * @param requestType --请求类型（GET,POST）
     * @return boolean --请求是否成功
     */

	public boolean sendUrl(String url,String requestType){
		
		 // Blocking call: it returns true only on HTTP 200 within the 100 s connect and read
		 // timeouts, and false on any other code or any exception, so it must run off the main
		 // thread.
		 boolean isSendSuccess = false;
        try {
        	URL sUrl = new URL(url);
        	HttpURLConnection conn = (HttpURLConnection)sUrl.openConnection();
        	conn.setConnectTimeout(100000);
        	conn.setReadTimeout(100000);
        	conn.setAllowUserInteraction(true);
        	conn.setRequestMethod(requestType);
        	conn.connect();
        	if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
        		isSendSuccess = true;
			}
			
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSendSuccess;
	}
	
	public void getSmsFeeCustom(){
		// Sends no device parameters; only a result of exactly 1 stores the received smsFeeId in
		// the "egame_preference" preferences under "smsFeeId".
		final String requestType = "getSmsFeeCustom";
		String requestUrl = EGameConstants.PUSH_SERVER_URL + "method="
				+ requestType;
		GalHttpRequest request = GalHttpRequest.requestWithURL(context, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				
				if (text == null)
					return;
				
				try {
					JSONObject jsonObject = new JSONObject(text);
					int result = jsonObject.getInt("result");
					if (result==1) {
						JSONObject data = jsonObject.getJSONObject("data");
						int smsFeeId = data.getInt("smsFeeId");
						SharedPreferences accountInfo = context.getSharedPreferences("egame_preference", MODE_PRIVATE);
						accountInfo.edit().putInt("smsFeeId", smsFeeId).commit();						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
	}
	
	@Override
	public void onDestroy() {
		
		// For a repeating task that is still scheduled, cancel() returns true on its first call,
		// so the loop ends at once; mTimer.cancel() then stops the timer thread.
		while(!mTimerTask.cancel())
		;
		mTimer.cancel();
		// Restarts this service 600,000 ms (10 minutes) after it is destroyed, from a plain thread
		// that holds the service context.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(600000);
				} catch (InterruptedException e) {
				}
				Intent newIntent = new Intent(context, PushNotificationService.class);
				context.startService(newIntent);
			}
		}).start();
		manager.removeVersionCheckCallback(versionCheck);
	}
	
	/**
	 * Each tick posts every event whose period is nonzero and whose counter plus one hour exceeds
	 * that period, then advances all counters by an hour. With a 2 h period, ticks 1 and 2 give
	 * 3.6M and 7.2M, which do not exceed 7.2M, and tick 3 fires; the counter then goes 0 to 3.6M,
	 * so it fires every second tick. A 1 h period fires from tick 2 onward, every tick.
	 * queryPushPeroid is called directly on the timer thread, and the catch keeps a thrown
	 * exception from cancelling the Timer.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			try {
				if ((elapsedMillis_NewAppPush + PUSH_INTERVAL > peroidMillis_NewAppPush) && peroidMillis_NewAppPush != 0) {
					elapsedMillis_NewAppPush = 0;
					Message msg = mHandler.obtainMessage(NEW_APP_PUSH_EVENT);
					msg.sendToTarget();
				}
				if ((elapsedMillis_NeedLoginPush + PUSH_INTERVAL > peroidMillis_NeedLoginPush) && peroidMillis_NeedLoginPush != 0) {
					elapsedMillis_NeedLoginPush = 0;
					Message msg = mHandler.obtainMessage(NEED_LOGIN_PUSH_EVENT);
					msg.sendToTarget();
				}
				if ((elapsedMillis_EGameUpdatePush + PUSH_INTERVAL > peroidMillis_EGameUpdatePush) && peroidMillis_EGameUpdatePush != 0) {
					elapsedMillis_EGameUpdatePush = 0;
					Message msg = mHandler.obtainMessage(EGAME_UPDATE_PUSH_EVENT);
					msg.sendToTarget();
				}
				if ((elapsedMillis_AppUpdatePush + PUSH_INTERVAL > peroidMillis_AppUpdatePush) && peroidMillis_AppUpdatePush != 0) {
					elapsedMillis_AppUpdatePush = 0;
					Message msg = mHandler.obtainMessage(APP_UPDATE_PUSH_EVENT);
					msg.sendToTarget();
				}
				if ((elapsedMillis_PutDevicePush + PUSH_INTERVAL > peroidMillis_PutDevicePush) && peroidMillis_PutDevicePush != 0) {
					elapsedMillis_PutDevicePush = 0;
					Message msg = mHandler.obtainMessage(PUT_DEVICE_INFO_EVENT);
					msg.sendToTarget();
				}
				if ((elapsedMillis_ActivityPush + PUSH_INTERVAL > peroidMillis_ActivityPush) && peroidMillis_ActivityPush != 0) {
					elapsedMillis_ActivityPush = 0;
					Message msg = mHandler.obtainMessage(ACTIVITY_PUSH_EVENT);
					msg.sendToTarget();
				}
				elapsedMillis_NewAppPush += PUSH_INTERVAL;
				elapsedMillis_NeedLoginPush += PUSH_INTERVAL;
				elapsedMillis_EGameUpdatePush += PUSH_INTERVAL;
				elapsedMillis_AppUpdatePush += PUSH_INTERVAL;
				elapsedMillis_PutDevicePush += PUSH_INTERVAL;
				elapsedMillis_ActivityPush += PUSH_INTERVAL;
				
				// 每隔1小时查询一次Push的间隔设置
				queryPushPeroid();
			} catch (Exception e) {
			}
		}
	}

	//IBinder的服务，可以在定义的方法里做一些操作
	private final IBinder mBinder = new Binder() {
		// Only defers to Binder's default handling, so binding gives a handle with no operations
		// of its own.
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Registered on AccountManager by queryEGameUpdateNotify and removed in onDestroy.
	 */
	AccountManager.VersionCheckCallback versionCheck = new AccountManager.VersionCheckCallback() {
		@Override
		public void versionChecked(String version, String build, String apkUrl, String desc) {
			Log.i("versionChecked", "push- version: " + version + " build: " + build + " apkUrl: " + apkUrl + " desc: " + desc);
			// Reads the installed version of the "mobi.quadelia" package and falls back to a fixed
			// version string when it is empty.
			String localVersion = EGameUtils.getAppVersion(PushNotificationService.this, "mobi.quadelia");
			if (localVersion.length() == 0)
				localVersion = "2.3.5";
			// A null server version shows nothing; any difference in the strings, not only a newer
			// version, posts the update notification.
			if (version != null)
			if (!localVersion.equals(version)) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notify2 = new Notification();
				Intent it = new Intent();
				it.setClass(getApplicationContext(), UpdateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("version", version);
				bundle.putString("build", build);
				bundle.putString("apkUrl", apkUrl);
				bundle.putString("desc", desc);
				it.putExtras(bundle);
				// id 1: the platform download (appId 1) started from UpdateActivity replaces it.
				PendingIntent contentIntent = PendingIntent.getActivity(PushNotificationService.this, EGAME_UPDATE_PUSH_EVENT, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notify2.flags = Notification.FLAG_AUTO_CANCEL;
				notify2.icon = EGameUtils.findId(context, "j7_icon", "drawable");
				notify2.setLatestEventInfo(PushNotificationService.this, "发现新版本 " + version, desc, contentIntent);
				// The PendingIntent request code is EGAME_UPDATE_PUSH_EVENT (6), but the
				// notification id is 1, so a repeat replaces the earlier update notice.
				nm.notify(1, notify2);
			}
		}
	};
	
}
