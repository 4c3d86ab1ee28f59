/*
 * Tests the download, install and my-games paths against Robolectric's shadowed package manager
 * and the SDK's DBAdapter database, with services run through runServices. Packages are installed
 * through ShadowPackageManager and then announced by calling AlarmReceiver directly, as the system
 * broadcast would. This is how the database follows what is on the phone. As the tests read it,
 * status 1 marks a finished download and 3 an installed game. My games has three tabs: installed
 * at index 0, updatable at 1 and downloads at 2.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.service.AlarmReceiver;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.service.SyncLocalAppService;
import mobi.quadelia.widget.CheckUpdateDialog;
import mobi.quadelia.widget.CustomServiceBar;

/**
 * Downloads and my games: a download from the list to install and play, the installed and
 * updatable games the platform finds on the phone, the download manager, the platform update.
 */
public class MyGamesTest extends StoreFlow {

	private final DBAdapter db() {
		// The instance comes from the application, so the tests read the same database the screens
		// and services write.
		return DBAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Installs a package on the phone, with a launcher activity. */
	private void install(String pkg, String version) {
		// A launcher activity is registered along with the package, so that a play button has
		// something to start.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** The system's package broadcast, as AlarmReceiver gets it. */
	private void broadcast(String action, String pkg) {
		// The package travels as a package: URI, as in the system's package broadcasts; idling the
		// looper lets posted UI updates run before the checks.
		new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(action, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityMyGames myGames(ActivityRecommendsList list) throws Exception {
		// j7_signoff on the recommended list opens ActivityMyGames.
		view(list, "j7_signoff").performClick();
		return open(ActivityMyGames.class, started(ActivityMyGames.class));
	}

	private android.app.Activity tab(ActivityMyGames games, int i) {
		// The idle lets the tab's child activity settle before it is returned.
		games.getTabHost().setCurrentTab(i);
		shadowOf(Looper.getMainLooper()).idle();
		return games.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void downloadFromListThenInstallAndPlay() throws Exception {
		final ActivityRecommendsList list = center();
		ListView rows = (ListView) view(list, "j7_list");
		view(rows.getChildAt(1), "j7_action").performClick();
		// Starting one download sets the tab badge to 1.
		assertEquals("1", ((TextView) view(list, "j7_tab_label_num")).getText().toString());
		// Running the services finishes the download, which starts a package-archive VIEW intent
		// on the downloaded file; the file's length equals the size stored for 101.
		runServices();
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(1, db().getAppStatus(101));
		assertEquals(db().getApp(101).size, new File(installer.getData().getPath()).length());
		assertEquals("101", server.last("downloadApp").get("appId"));

		install("com.demo.xingji", "1.2.0");
		// The check waits for the download task list to empty before the install is announced.
		until("download task ends", new Callable<Boolean>() {
			public Boolean call() {
				return DownloadService.listTask.isEmpty();
			}
		});
		// Clearing the started intents makes the next one read the game's launch.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.xingji");
		// The ADDED broadcast moves 101 to status 3, and the row's button turns into a launch
		// button.
		assertEquals(3, db().getAppStatus(101));
		TextView play = (TextView) view(rows.getChildAt(1), "j7_action");
		assertEquals("启动", play.getText().toString());
		shot(list, "store-5-installed");
		play.performClick();
		assertEquals("com.demo.xingji", nextStarted().getComponent().getPackageName());
	}

	@Test
	public void myGamesShowSyncedGamesUpdateAndUninstall() throws Exception {
		// Three packages are installed, and the sync marks two of them as updatable against the
		// catalogue; update all below shows these to be 101 and 102.
		install("com.demo.xingji", "1.0.0");
		install("com.demo.sanguo", "1.9");
		install("com.demo.xiaoxiao", "3.1");
		RuntimeEnvironment.getApplication().startService(
				new Intent(RuntimeEnvironment.getApplication(), SyncLocalAppService.class));
		runServices();
		until("sync", new Callable<Boolean>() {
			public Boolean call() {
				return db().getUpdatableAppNum() == 2;
			}
		});
		ActivityMyGames games = myGames(center());
		final ListView installed = (ListView) view(tab(games, 0), "j7_list");
		// The installed tab lists all three games; row 2 is the third, 103, and clicking it opens
		// its panel with details and uninstall.
		assertEquals(3, installed.getCount());
		installed.performItemClick(installed.getChildAt(2), 2, 2);
		View panel = view(installed.getChildAt(2), "j7_linearLayout");
		assertEquals(View.VISIBLE, panel.getVisibility());
		shot(games, "store-6-installed");
		view(panel, "j7_game_details").performClick();
		assertEquals(103, started(GameInfoActivity.class).getIntExtra("id", 0));
		// Uninstall asks for confirmation, then starts the system uninstall for the package; the
		// REMOVED broadcast deletes 103 from the database.
		view(panel, "j7_game_uninstall").performClick();
		((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals("package:com.demo.xiaoxiao", nextStarted().getDataString());
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.demo.xiaoxiao");
		assertTrue(db().getApp(103) == null);

		android.app.Activity updatable = tab(games, 1);
		ListView rows = (ListView) view(updatable, "j7_list");
		assertEquals(2, rows.getCount());
		assertEquals("v2.0.1", ((TextView) view(rows.getChildAt(1), "j7_app_new_version")).getText()
				.toString());
		shot(games, "store-7-updatable");
		// Update all queues both updates; after the services run, an installer appears and both
		// games are marked as update downloads.
		view(updatable, "j7_update_all").performClick();
		runServices();
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		until("both updates", new Callable<Boolean>() {
			public Boolean call() {
				return db().checkUpdateDownload(101) && db().checkUpdateDownload(102);
			}
		});
	}

	@Test
	public void downloadListPausesResumesCancelsAndFinishes() throws Exception {
		ActivityRecommendsList list = center();
		ListView rows = (ListView) view(list, "j7_list");
		view(rows.getChildAt(1), "j7_action").performClick();
		view(rows.getChildAt(2), "j7_action").performClick();
		ActivityMyGames games = myGames(list);
		android.app.Activity downloads = tab(games, 2);
		final ExpandableListView tasks = (ExpandableListView) view(downloads, "j7_download_list");
		// An empty "done" group, then the two downloads.
		assertEquals(4, tasks.getCount());
		TextView pause = (TextView) view(tasks.getChildAt(2), "j7_action");
		assertEquals("暂停", pause.getText().toString());
		// Three clicks toggle pause, resume, pause, so the first download is left paused.
		pause.performClick();
		assertEquals("继续", pause.getText().toString());
		pause.performClick();
		assertEquals("暂停", pause.getText().toString());
		pause.performClick();
		// The first download runs and waits paused; deleted then, it leaves the queue to the next.
		runServices();
		until("first download paused", new Callable<Boolean>() {
			public Boolean call() {
				return server.last("downloadApp") != null;
			}
		});
		// The short sleep gives the running download time to reach its paused wait before it is
		// deleted.
		Thread.sleep(300);
		// A long click on the task offers deletion, and confirming it removes 101 from the
		// database and its row from the list, taking 4 rows to 3.
		tasks.getOnItemLongClickListener().onItemLongClick(tasks, tasks.getChildAt(2), 2, 2);
		((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db().getApp(101) == null);
		assertEquals(3, tasks.getCount());

		runServices();
		// The second download finishes: the list settles at 2 rows, 102 has status 1, and row 1
		// shows 100%.
		until("download done", new Callable<Boolean>() {
			public Boolean call() {
				return tasks.getCount() == 2 && db().getAppStatus(102) == 1;
			}
		});
		assertEquals("100%", ((TextView) view(tasks.getChildAt(1), "j7_tv_percentage")).getText()
				.toString());
		shot(games, "store-8-downloads");
	}

	@Test
	public void downloadListShowsProgressOfLargeGame() throws Exception {
		ActivityRecommendsList list = center();
		// A 60 MB game, half downloaded.
		LocalAppBean big = new LocalAppBean();
		big.appId = 301;
		big.name = "大型游戏";
		big.version = "1.0";
		big.size = 60000000;
		db().insertApp(big);
		db().setDownloadSize(301, 30000000);
		ExpandableListView tasks = (ExpandableListView) view(tab(myGames(list), 2), "j7_download_list");
		assertEquals("50.0%", ((TextView) view(tasks.getChildAt(2), "j7_tv_percentage")).getText()
				.toString());
	}

	@Test
	public void platformUpdateDownloadsToTheEndAndInstalls() throws Exception {
		// Showing CheckUpdateDialog leads to an UpdateDialog that offers the platform update.
		CheckUpdateDialog check = new CheckUpdateDialog(game);
		check.show();
		until("update offer", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() instanceof mobi.quadelia.widget.UpdateDialog;
			}
		});
		final Dialog update = dialog();
		// OK starts the platform download; the dialog closes once it reaches the end, and the
		// installer is then started for the file named in downloadPlatform.
		view(update.getWindow().getDecorView(), "j7_dialog_button_ok").performClick();
		shot(update, "store-9-platform-update");
		runServices();
		until("progress 100", new Callable<Boolean>() {
			public Boolean call() {
				return !update.isShowing();
			}
		});
		assertEquals("platform_2.3.5.apk", server.last("downloadPlatform").get("fileName"));
		assertEquals("application/vnd.android.package-archive", nextStarted().getType());

		// The service bar of the pay screens: customer service popup and pay records.
		CustomServiceBar bar = new CustomServiceBar(game, 800);
		((android.view.ViewGroup) game.findViewById(android.R.id.content)).addView(bar.getBarView());
		view(bar.getBarView(), "j7_custom_service").performClick();
		assertTrue(bar.isServiceShow());
		bar.dismissWindow();
		view(bar.getBarView(), "j7_consume_records").performClick();
		started(PayHistoryActivity.class);
	}
}
