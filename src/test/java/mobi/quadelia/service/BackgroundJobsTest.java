/*
 * Drives the SDK's background work end to end against the PlatformServer that Flow starts: push
 * notification polling, the time-based game reminder, upload of logs an earlier run left behind,
 * the manifest's broadcast receivers, the floating sign-off button and the pause page. Each test
 * seeds server data, preferences or the database, then starts the component. It then uses until()
 * to pump the main looper until the expected notification, service start or server record appears.
 * Private helpers resolve manifest receivers, fake a Wi-Fi connection, read notification tap
 * intents, interrupt sleeping service threads and read private fields by reflection.
 */
package mobi.quadelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import com.welvavex.lying.maingamexinji.PushService;
import com.welvavex.lying.maingamexinji.PushShowUqeeActivity;
import com.welvavex.lying.maingamexinji.Wly_Uqee;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobi.quadelia.AccountHomeActivity;
import mobi.quadelia.ActivityMyGames;
import mobi.quadelia.ActivityPushDetail;
import mobi.quadelia.GameInfoActivity;
import mobi.quadelia.UpdateActivity;
import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.logcat.LogcatHelper;
import mobi.quadelia.logoIconActivity;
import mobi.quadelia.pausePageActivity;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.util.EGameUtils;
import support.Flow;

/**
 * The background jobs, each from what starts it: push polling, game reminders, log upload,
 * receivers, the floating signoff button and the pause page.
 */
public class BackgroundJobsTest extends Flow {

	/**
	 * The application every test shares; its notification manager, preferences, package manager
	 * and started-service queue hold the state the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushPollingShowsServerMessages() throws Exception {
		// The version record that notification 1 later carries to UpdateActivity as version and
		// apkUrl, and whose build the update dialog shows.
		server.data.put("version", new JSONObject("{version:'2.4.0',build:'20150101',"
				+ "apkUrl:'platform_2.4.0.apk',desc:'修正闪退'}"));
		JSONObject push = server.data.getJSONObject("push");
		// Device info every 30 days (720 h).
		push.put("periods", new JSONArray("[{type:1,period:1},{type:2,period:1},{type:4,period:1},"
				+ "{type:5,period:1},{type:6,period:1},{type:3,period:720}]"));
		// Marks the first entry of the server's update list as forced.
		push.getJSONArray("updates").getJSONObject(0).put("force", "Y");
		push.getJSONArray("activities").put(new JSONObject("{icon:'',title:'回归',msg:'回到游戏领奖',"
				+ "url:'',pushType:'2'}"));
		// The forced update needs a local update row and Wi-Fi.
		DBAdapter db = DBAdapter.getInstance(app);
		// App 3 installed at 1.0 with an update row at 1.1; notification 5 later opens
		// GameInfoActivity with id 3.
		db.insertApp(bean(3, "三国战记", "1.0"));
		db.insertUpdateApp(bean(3, "三国战记", "1.1"));
		wifi(true);

		Robolectric.buildActivity(Wly_Uqee.class).setup();
		// The service is built from the start intent that the activity's setup queued, so it sees
		// the same extras.
		ServiceController<PushNotificationService> controller = Robolectric.buildService(
				PushNotificationService.class, startedService(PushNotificationService.class));
		PushNotificationService service = controller.create().startCommand(0, 1).get();
		final String mac = AccountManager.getInstance(app).getMac();
		// A one-element holder, so the anonymous Callable can reach the service.
		final Object[] s = { service };
		until("periods and device info", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The 2 and 3 minute waits after start are cut short.
				wake("mobi.quadelia.service.PushNotificationService");
				// Periods come in hours and are kept in milliseconds: type 1 with period 1 gives
				// 3600000, type 3 with 720 gives 720 * 3600000 = 2592000000, which needs the long
				// literal because it overflows an int.
				return ((Number) field(s[0], "peroidMillis_NeedLoginPush")).longValue() == 3600000L
						&& ((Number) field(s[0], "peroidMillis_PutDevicePush")).longValue() == 720 * 3600000L
						&& server.push.devices.containsKey(mac);
			}
		});
		// The device record the server kept for this MAC carries the SDK's build and batch id.
		assertEquals("sdk20140711re6615", server.push.devices.get(mac).get("build"));
		assertEquals("20140711_J7", server.push.devices.get(mac).get("batchId"));
		// A 1 h period is reached on the second hourly tick.
		TimerTask tick = (TimerTask) field(service, "mTimerTask");
		tick.run();
		// Idling lets anything the first tick posted reach the server before checking that no
		// login push was requested yet.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(server.last("needLoginPushMessage"));
		tick.run();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until("push notifications", new Callable<Boolean>() {
			public Boolean call() {
				// The ids the asserts below open: 1 update, 2 login reminder, 5 and 10 game info,
				// 15 push detail, 16 game.
				int[] ids = { 1, 2, 5, 10, 15, 16 };
				for (int id : ids) {
					if (shadowOf(nm).getNotification(id) == null) {
						return false;
					}
				}
				return true;
			}
		});
		Notification login = shadowOf(nm).getNotification(2);
		assertEquals("游戏提醒您：", login.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今天还没有登录哦，快来领取每日奖励！", login.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// tap() reads the PendingIntent's saved intent, so the target activity is checked without
		// being launched.
		assertEquals(Wly_Uqee.class.getName(), tap(login).getComponent().getClassName());
		Intent game = tap(shadowOf(nm).getNotification(5));
		assertEquals(GameInfoActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("id", 0));
		assertTrue(game.getBooleanExtra("showMore", false));
		assertEquals(GameInfoActivity.class.getName(), tap(shadowOf(nm).getNotification(10)).getComponent().getClassName());
		Intent detail = tap(shadowOf(nm).getNotification(15));
		assertEquals(ActivityPushDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("国庆活动", detail.getStringExtra("name"));
		assertTrue(detail.getStringExtra("url").contains("method=articlePage&articleId=1"));
		assertEquals(Wly_Uqee.class.getName(), tap(shadowOf(nm).getNotification(16)).getComponent().getClassName());
		Intent update = tap(shadowOf(nm).getNotification(1));
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("2.4.0", update.getStringExtra("version"));
		assertEquals("platform_2.4.0.apk", update.getStringExtra("apkUrl"));
		// Builds UpdateActivity from the tap intent; the build line is read from the dialog it
		// shows.
		open(UpdateActivity.class, update);
		assertEquals("build:20150101", text(dialog(), "j7_build"));
		// force "Y" on Wi-Fi: the update downloads silently.
		Intent download = startedService(DownloadService.class);
		// The download URL is the apkUrl of the update row built by bean() for app 3, not the one
		// from the version record.
		assertEquals("http://127.0.0.1:18080/egameapi?method=downloadApp&fileName=sanguo.apk", download.getStringExtra("apkUrl"));
		assertTrue(download.getBooleanExtra("hideProgress", false));
		assertEquals("3", server.last("needUpdatePushMessage").get("maxNum"));
		// Notification 10 has a custom RemoteViews layout; applying it into a FrameLayout gives a
		// view that shot() can render.
		shot(shadowOf(nm).getNotification(10).contentView.apply(app, new FrameLayout(app)), "svc-1-update-push");
		// The 30-day device info did not fire on the hourly ticks: its time keeps counting.
		assertEquals(2 * 3600000L, ((Number) field(service, "elapsedMillis_PutDevicePush")).longValue());
		// Its hourly timer must not tick into later tests.
		controller.destroy();
	}

	@Test
	public void gameReminderShowsWithGameClosed() throws Exception {
		// The game's setup queues a PushService start; startedService() takes that intent before
		// the activity is torn down.
		ActivityController<Wly_Uqee> game = Robolectric.buildActivity(Wly_Uqee.class).setup();
		Intent start = startedService(PushService.class);
		// Destroying the activity clears the static Wly_Uqee.activity, which the assert checks so
		// the reminder runs with no game open.
		game.pause().stop().destroy();
		assertNull(Wly_Uqee.activity);
		// The clock reads 15:55:30: the pirates reminder.
		TimeZone zone = TimeZone.getDefault();
		long day = 24 * 3600000L;
		// Offset that makes local time read 15:55:30, folded into [-12 h, 12 h). With UTC at
		// 10:00: (57330000 - 36000000) = 21330000, + 129600000 = 150930000, mod 86400000 =
		// 64530000, - 43200000 = 21330000 (+5 h 55 m 30 s). With UTC at 20:00 the first difference
		// is -14670000, and it comes out as -4 h 04 m 30 s.
		long offset = ((15 * 3600000L + 55 * 60000L + 30000L - System.currentTimeMillis() % day) % day + day + day / 2) % day - day / 2;
		// A fixed-offset zone with no daylight saving, restored in the finally block so later
		// tests see the real zone.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "reminder"));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Only create() is called; the reminder appears without any start command.
			Robolectric.buildService(PushService.class, start).create();
			until("reminder", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(nm).getNotification(0) != null;
				}
			});
		} finally {
			TimeZone.setDefault(zone);
		}
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("抗击海盗", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("一大波海盗正在靠近，点击前往抵抗！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap opens the game, since it is not running.
		open(PushShowUqeeActivity.class, tap(n));
		started(Wly_Uqee.class);
	}

	@Test
	public void unfinishedRunUploadsItsLogs() throws Exception {
		// A run that never reached exit() left its log folder and the flag.
		File old = new File(LogcatHelper.getLogcatDir(app), "20240101-120000");
		old.mkdirs();
		// One log line, checked byte for byte after it comes back out of the uploaded zip.
		FileWriter w = new FileWriter(new File(old, "Logcat-20240101-120000.log"));
		w.write("E/Game( 4321): crash");
		w.close();
		final SharedPreferences prefs = app.getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
		// The saved path ends in a separator, and the true flag is what makes the next start
		// upload the folder.
		prefs.edit().putString("debug_log_path", old.getPath() + "/").putBoolean("isUploadGameException", true).commit();
		// APP_INFO is a private static map, so it is changed in place by reflection and set back
		// to "0" in finally, because it outlives the test.
		Field info = EGameUtils.class.getDeclaredField("APP_INFO");
		info.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> appInfo = (Map<String, String>) info.get(null);
		appInfo.put("isOutPut", "1");
		try {
			Robolectric.buildActivity(Wly_Uqee.class).setup();
			final File oldDir = old;
			// Then the old logs go and a new log starts, with the device header.
			until("upload, then logging anew", new Callable<Boolean>() {
				public Boolean call() {
					// debug_log_path now points at the new run's folder; exactly one file there
					// means logging started again.
					String[] now = new File(prefs.getString("debug_log_path", "")).list();
					// Done only when there is one upload, the old folder is gone, the new folder
					// has its single log and the flag is set again for the new run.
					return server.push.logs.size() == 1 && !oldDir.exists() && now != null && now.length == 1
							&& prefs.getBoolean("isUploadGameException", false);
				}
			});
		} finally {
			appInfo.put("isOutPut", "0");
		}
		// The upload's parts as raw bytes keyed by part name: ver, mac and elog.
		Map<String, byte[]> upload = server.push.logs.get(0);
		assertEquals("2.3.5", new String(upload.get("ver"), "UTF-8"));
		assertEquals(AccountManager.getInstance(app).getMac(), new String(upload.get("mac"), "UTF-8"));
		// elog is a zip; entries are scanned for the log by file name, and the Scanner with the \A
		// delimiter reads the rest of that entry as one token.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.get("elog")));
		ZipEntry e;
		String log = null;
		while ((e = zip.getNextEntry()) != null) {
			if (e.getName().endsWith("Logcat-20240101-120000.log")) {
				log = new java.util.Scanner(zip, "UTF-8").useDelimiter("\\A").next();
			}
		}
		assertEquals("E/Game( 4321): crash", log);
		// isOutPut "1" records errors too.
		final File errors = new File(app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir(), "errorLog");
		until("error log", new Callable<Boolean>() {
			public Boolean call() {
				return errors.list() != null && errors.list().length == 1;
			}
		});
		// exit() clears the logs and the flag, so the next start uploads nothing.
		J7GameCenter.getInstance().exit();
		assertFalse(prefs.getBoolean("isUploadGameException", true));
		assertFalse(new File(LogcatHelper.getLogcatDir(app)).exists());
	}

	@Test
	public void receiversFollowNetworkPackagesAndDownloads() throws Exception {
		// Network up: the push service starts.
		wifi(true);
		// deliver() asserts that exactly one manifest receiver answers this action.
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		startedService(PushNotificationService.class);

		DBAdapter db = DBAdapter.getInstance(app);
		LocalAppBean bean = bean(7, "三国战记", "1.0");
		// An empty apk at the bean's path, so the package-removed case finds the file still
		// present.
		new File(bean.apkName).getParentFile().mkdirs();
		new File(bean.apkName).createNewFile();
		db.insertApp(bean);
		db.setAppStatus(7, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A download as DownloadService reports it: an explicit broadcast to DownloadReceiver.
		deliver(new Intent(app, DownloadReceiver.class).putExtra("progress", -3).putExtra("id", 7)
				.putExtra("name", "三国战记"));
		Notification failed = shadowOf(nm).getNotification(7);
		assertEquals("下载失败!", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityMyGames.class.getName(), tap(failed).getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
		// One new download recorded, so the install can be seen resetting the count to 0.
		prefs.edit().putInt("newDownloadNum", 1).commit();

		// Installed: its notification goes, the app is installed and no longer new.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sanguo")));
		assertNull(shadowOf(nm).getNotification(7));
		// Status moves from 1 (set above) to 3 after the install, and back to 1 after the removal
		// below.
		assertEquals(3, db.getAppStatus(7));
		assertEquals(0, prefs.getInt("newDownloadNum", -1));
		// Uninstalled while its apk is still there: downloaded again.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.sanguo")));
		assertEquals(1, db.getAppStatus(7));
	}

	@Test
	public void floatingButtonSignsOff() throws Exception {
		// A remembered account registered on this device: the game's login signs in without a screen.
		server.accounts.register("fexuser", "123456", AccountManager.getInstance(app).getMac());
		AccountManager manager = loggedIn("fexuser", "123456");
		manager.logout();
		Robolectric.buildActivity(Wly_Uqee.class).setup();
		open(logoIconActivity.class, started(logoIconActivity.class));
		open(DummyActivity.class, started(DummyActivity.class));
		// FexService is built from the start intent the login flow queued.
		FexService fex = Robolectric.buildService(FexService.class, startedService(FexService.class)).create().get();
		assertTrue(manager.isLogined());
		assertEquals("注销", fex.mFloatView.getText().toString());
		shot(fex.mFloatLayout, "svc-2-float");
		// A tap comes later than the login's double-click window.
		Thread.sleep(900);
		fex.mFloatView.performClick();
		// Signed off: the button goes, the game hears 6 and logs in again on the login screen.
		open(DummyActivity.class, started(DummyActivity.class));
		// Taking the next stopped service shows that the click stopped FexService itself.
		assertEquals(FexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(manager.isLogined());
		assertNotNull(server.last("accountLogout"));
		assertTrue(started(AccountHomeActivity.class).getBooleanExtra("SDKLogin", false));
	}

	@Test
	public void pausePageOpensForumOnce() throws Exception {
		pausePageActivity page = open(pausePageActivity.class, new Intent(app, pausePageActivity.class));
		shot(page, "svc-3-pause-page");
		// The ad image's id is looked up by name within the page.
		page.findViewById(EGameUtils.findId(page, "j7_img_ad", "id")).performClick();
		Intent forum = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertTrue(forum.getDataString().endsWith("/forum-app0-1.html"));
		// The click also writes false for pausePage, where the default read here is true.
		assertFalse(app.getSharedPreferences("egame_preference", Context.MODE_PRIVATE).getBoolean("pausePage", true));
	}

	/**
	 * Every bean shares one package name and apk URL, so package broadcasts and downloads match
	 * any of them; apkName is filesDir/games/NAME.apk.
	 */
	private static LocalAppBean bean(int id, String name, String version) {
		LocalAppBean bean = new LocalAppBean();
		bean.appId = id;
		bean.name = name;
		bean.version = version;
		bean.apkPackage = "com.example.sanguo";
		bean.apkUrl = "http://127.0.0.1:18080/egameapi?method=downloadApp&fileName=sanguo.apk";
		bean.apkName = RuntimeEnvironment.getApplication().getFilesDir() + "/games/" + name + ".apk";
		bean.size = 1024;
		return bean;
	}

	/** Hands the broadcast to the receivers the manifest registers for it, as the system does. */
	private void deliver(Intent intent) throws Exception {
		// The lookup goes through the manifest as the system would, and an explicit intent
		// resolves only to its class. Requiring exactly one receiver makes an unregistered or
		// ambiguous action fail here. The receiver then runs synchronously on this thread, so the
		// asserts right after see its effects.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
	}

	private void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Always a Wi-Fi network, available, with only its connected flag chosen by the caller.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** The intent a tap on the notification starts. */
	private static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The next started service of this class (others started before it are passed over). */
	private Intent startedService(final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		until(cls.getSimpleName() + " start", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes one queued service intent, so starts of other classes are
				// dropped for good; it fails through until() if none matches within 15 s.
				Intent next = shadowOf(app).getNextStartedService();
				if (next != null && cls.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Ends the sleeps of the threads of this class, as if their wait had passed. */
	private static void wake(String cls) {
		// A thread is interrupted when any of its frames belongs to the class or one of its inner
		// classes and it is inside a sleep method. The break makes sure it is interrupted only
		// once.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(cls) && stack[0].getMethodName().startsWith("sleep")) {
					e.getKey().interrupt();
					break;
				}
			}
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only at fields declared on the object's own runtime class; a field inherited from
		// a superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
