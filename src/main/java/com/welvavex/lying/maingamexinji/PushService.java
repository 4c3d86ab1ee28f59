/*
 * Runs a background thread that wakes about once a minute, reads the local clock and posts a game
 * reminder notification when the hour and minute match a fixed schedule. onCreate starts the
 * thread and onDestroy interrupts it, which ends the loop through its InterruptedException
 * handler. Each reminder goes through NoticeStr, which looks up the body text by title in
 * noticeContents and builds a notification whose tap opens PushShowUqeeActivity. Ids come from a
 * counter, so each reminder is a new notification rather than a replacement.
 */
package com.welvavex.lying.maingamexinji;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.xinji.ConfigXinji.Joy7Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PushService extends Service{
	
	@Override
	public IBinder onBind(Intent intent) 
	{
	    // Returning null means clients cannot bind; the service is only started.
	    return null;
	}
	
	/**
	 * Id for the next notification, raised by one after each post; only the notice thread changes
	 * it.
	 */
	private int noticeIndex = 0;
	private Thread noticeThread;
	/**
	 * Keys serve both as the notification title and as the lookup key, so a title passed to
	 * NoticeStr that is not here gets a null body text.
	 */
	private Map<String,String> noticeContents = new HashMap<String, String>() {
		{
			put("抗击海盗", "一大波海盗正在靠近，点击前往抵抗！");
			put("擂台赛", "谁是三国无双猛将，今日擂台见真章！点击前往！");
			put("精英刷新", "免费军令准备就绪、副本军团已经刷新，点击即可征战天下！");
			put("国王争夺战", "新一轮王位之争即将拉开序幕，点击前往！");
			put("国战", "东汉末年分三国，烽火连天战不休！点击进入，今晚为荣誉而战！");
			put("测试", "测试一下弹出！嘿嘿嘿！");
		}
	};

	@Override 
	public void onCreate() { 
	    super.onCreate(); 
	    Log.i("push_service","yujun push_service onCreate"); 
	    
	    // This loop runs until onDestroy interrupts it, so a recreated service has only its own.
	    noticeThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(true)
				{
					try {
						//获取系统的日期    
						Calendar calendar = Calendar.getInstance();   
						//小时（24小时制）  
						int hour = calendar.get(Calendar.HOUR_OF_DAY);   
						//分钟  
						int minute = calendar.get(Calendar.MINUTE);  
						
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");     
						System.out.println(formatter.format(calendar.getTime()));   
						
						//星期几，返回1-7（1为星期日）
						int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
						
						System.out.println("day:"+dayOfWeek+"hour:"+hour+"minute:"+minute);
						
						// At most one branch of this chain fires per check; for example, at 21:00
						// it reaches the last branch, which posts two notifications with
						// consecutive ids.
						if( hour == 9&&minute == 30 
							 || hour == 12&&minute == 30 
							 || hour == 19&&minute == 0 )
						{
							NoticeStr("精英刷新");
						}
						else if( hour == 10&&minute == 0 
							 || hour == 15&&minute == 0  ) 
						{
							NoticeStr("擂台赛");
						}
						else if( hour == 15&&minute == 55 )
						{
							NoticeStr("抗击海盗");
						}
						else if( hour == 21&&minute == 25 )
						{
							NoticeStr("抗击海盗");
						}
						else if( hour == 21&&minute == 0 )
						{
							NoticeStr("精英刷新");
							NoticeStr("擂台赛");
						}
						
						// These checks run apart from the daily chain above.
						if( dayOfWeek == Calendar.SATURDAY )
						{
							if( hour == 19&&minute == 30 )
							{
								NoticeStr("国战");
							}
						}
						else if( dayOfWeek == Calendar.SUNDAY )
						{
							if( hour == 20&&minute == 0 )
							{
								NoticeStr("国王争夺战");
							}
						}
						// Wait one minute between checks. An interrupt ends the loop.
						Thread.sleep(1000*60);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Returning here is what stops the while(true) loop; without it an
						// interrupt would only be logged and the checks would continue.
						return;
					} 
				}
			}
	    });
	    noticeThread.start();
	} 
	
	@Override 
	public void onStart(Intent intent, int startid) { 
	       super.onStart(intent, startid); 
	       Log.i("push_service","push_service start"); 
	} 
	
	@Override 
	public void onDestroy() { 
	    super.onDestroy(); 
	    Log.i("push_service","push_service destroy"); 
	    // The interrupt wakes the thread from its sleep, which throws InterruptedException inside
	    // the loop.
	    noticeThread.interrupt();
	}
	
	/**
	 * Builds and posts one notification titled with the given key and the matching text from
	 * noticeContents.
	 */
	private void NoticeStr(String title)
	{	
		System.out.println("yujun push "+title);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//通知图标与应用名
		int resourceIcon = Joy7Config.findId(this, "icon", "drawable");
		CharSequence appName = this.getString(Joy7Config.findId(this, "app_name", "string"));
		//通知时间
		long when = System.currentTimeMillis();
		Notification notification = new Notification(resourceIcon, appName, when);
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;
		
		Intent intent = new Intent(getApplicationContext(),PushShowUqeeActivity.class);
		// Request code 0 and flags 0 are the same for every call, so each notification opens the
		// same activity.
		PendingIntent showIntent =  PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		
		//通知的文字描述
		notification.setLatestEventInfo(getApplicationContext(), title,
				noticeContents.get(title),showIntent);
		if(notification != null)
		{
			 //通知id
	    	 Log.e("notifacation", "notifacation is ok");
	    	 // Post-increment gives the first notification id 0, the next 1, and so on.
	    	 mNotificationManager.notify(noticeIndex++, notification);
		}
	}
	
}
