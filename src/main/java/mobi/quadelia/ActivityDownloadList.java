/*
 * Shows the download center as a two-group expandable list of apps read from the local database,
 * with finished downloads at group 0 and running downloads at group 1. Every resume rebuilds both
 * lists from the database and installs a fresh adapter that reads the same list objects the
 * activity fills. DownloadReceiver pushes progress into onProgress, which finds a row's progress
 * bar and percentage text by the view tags getChildView set on them. A long press asks to delete
 * an app, cancels its running download through DownloadService, removes its database row and
 * notification, then rebuilds the list.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.service.DownloadReceiver;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.DownloadButton;

/**
 * 下载中心界面
 * 
 */
public class ActivityDownloadList extends Activity implements
		DownloadReceiver.DownloadListener {

	/**
	 * Empty-state view, made visible by checkDownLoadNull only when both groups are empty.
	 */
	private RelativeLayout mNoMissonLayout;
	/**
	 * App id of the row last long-pressed; the delete dialog's OK handler reads it later, so a
	 * newer long press before confirming replaces it.
	 */
	private int selectedAppId = 0;
	private ExpandableListView listView;

	// Grouping
	// 0: 下载完成
	// 1: 正在下载的页面
	private ArrayList<Integer> downloadStatusList = new ArrayList<Integer>();
	/**
	 * Parallel to downloadStatusList: entry i holds the apps of group i. The adapter keeps
	 * references to these same two list objects.
	 */
	private ArrayList<ArrayList<LocalAppBean>> downloadChildrenList = new ArrayList<ArrayList<LocalAppBean>>();
	/**
	 * Both flags are recomputed on each initList call and then passed to checkDownLoadNull.
	 */
	private boolean isDownedNull = true;
	private boolean isDowningNull = true;
	/**
	 * One loader shared by all rows, so every icon request goes through the same instance.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(this, "j7_ac_download_list", "layout"));
		J7Control.getIntence(this).isOrientation(this);

		mNoMissonLayout = (RelativeLayout) findViewById(EGameUtils.findId(this,
				"j7_no_mission", "id"));

		// Registered here and removed only in onDestroy, so progress callbacks also arrive while
		// the activity is paused.
		DownloadReceiver.registerDownloadListener(this);
	}

	/**
	 * Rebuilds both groups from the database and replaces the list's adapter and listeners; it
	 * runs on every resume, after a delete, and from onProgress when a row's data is stale.
	 */
	private void initList() {
		// 加载下载中心数据
		LinearLayout load = (LinearLayout) findViewById(EGameUtils.findId(this,
				"j7_load", "id"));
		load.setVisibility(View.GONE);

		// 先添加完成状态下载任务
		DBAdapter db = DBAdapter.getInstance(this);

		// Cleared first so repeated calls do not append duplicate groups.
		downloadStatusList.clear();
		downloadChildrenList.clear();

		// 加载完状态
		Cursor c = db.getAppCursor(AppStatusType.STATUS_DOWNLOADED);
		if (c != null && c.getCount() > 0) {
			isDownedNull = false;
			// group
			downloadStatusList.add(new Integer(AppStatusType.STATUS_DOWNLOADED));
			// child
			ArrayList<LocalAppBean> children = new ArrayList<LocalAppBean>();
			// moveToFirst reads the first row, then each moveToNext advances once, so every row is
			// read once; each appId is looked up again through getApp to get a full LocalAppBean.
			if (c.moveToFirst()) {
				int appId = c.getInt(c.getColumnIndex("appId"));
				LocalAppBean app = db.getApp(appId);
				children.add(app);
			}
			while (c.moveToNext()) {
				int appId = c.getInt(c.getColumnIndex("appId"));
				LocalAppBean app = db.getApp(appId);
				children.add(app);
			}
			downloadChildrenList.add(children);

		} else {
			isDownedNull = true;
		}
		c.close();

		// 下载中状态
		c = db.getAppCursor(AppStatusType.STATUS_DOWNLOADING);
		if (c != null && c.getCount() > 0) {
			isDowningNull = false;
			// group

			if (0 == downloadStatusList.size()) {
				downloadStatusList.add(AppStatusType.STATUS_DOWNLOADED);
				ArrayList<LocalAppBean> children1 = new ArrayList<LocalAppBean>();
				downloadChildrenList.add(children1);
			}

			downloadStatusList.add(new Integer(AppStatusType.STATUS_DOWNLOADING));
			// child
			ArrayList<LocalAppBean> children = new ArrayList<LocalAppBean>();
			if (c.moveToFirst()) {
				int appId = c.getInt(c.getColumnIndex("appId"));
				LocalAppBean app = db.getApp(appId);
				children.add(app);
			}
			while (c.moveToNext()) {
				int appId = c.getInt(c.getColumnIndex("appId"));
				LocalAppBean app = db.getApp(appId);
				children.add(app);
			}
			downloadChildrenList.add(children);
		} else {
			isDowningNull = true;
		}
		c.close();

		checkDownLoadNull(isDownedNull, isDowningNull);

		listView = (ExpandableListView) findViewById(EGameUtils.findId(this,
				"j7_download_list", "id"));
		listView.setSelector(EGameUtils.findId(this, "j7_listview_item_select",
				"drawable"));
		listView.setVisibility(View.VISIBLE);
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		// The adapter gets the parent activity as its context; the delete dialog below also uses
		// the parent.
		DownloadAppAdapter adapter = new DownloadAppAdapter(listView,
				getParent(), downloadStatusList, downloadChildrenList);
		listView.setAdapter(adapter);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// 进入该游戏的详细界面

				Intent intent = new Intent(ActivityDownloadList.this,
						GameInfoActivity.class);
				ArrayList<LocalAppBean> children = downloadChildrenList
						.get(groupPosition);
				// groupPosition indexes downloadChildrenList directly, which holds because a group
				// and its child list are always added as a pair.
				LocalAppBean app = children.get(childPosition);
				intent.putExtra("id", app.appId);
				intent.putExtra("name", app.name);
				startActivity(intent);

				return true;
			}
		});

		// 长按删除功能
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Only child rows carry a ViewHolder tag, set in getChildView; group headers have
				// none, so returning false leaves their long press unhandled.
				ViewHolder holder = (ViewHolder) view.getTag();
				// 分组标题没有 ViewHolder
				if (holder == null) {
					return false;
				}
				selectedAppId = holder.appId;
				new AlertDialog.Builder(
						getParent())
						.setTitle("提示")
						.setMessage(
								"确认要删除“" + holder.name.getText() + "”吗？")
						.setPositiveButton(
								EGameUtils.findId(
										ActivityDownloadList.this,
										"j7_alert_dialog_ok",
										"string"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										DBAdapter db = DBAdapter
												.getInstance(ActivityDownloadList.this);
										// 如果正在下载中，通知收到删除指令，取消下载任务
										LocalAppBean app = db
												.getApp(selectedAppId);
										// Both the app row and its update record are checked,
										// since either may be the one downloading; the cancel
										// reaches the service as an intent whose status is
										// DOWNLOAD_CANCELLED.
										if (null != app) {
											LocalAppBean updating = db
													.getUpdateApp(selectedAppId);
											if (AppStatusType.STATUS_DOWNLOADING == app.status
													|| (null != updating && AppStatusType.STATUS_DOWNLOADING == updating.status)) {
												Intent intent = new Intent(
														getBaseContext(),
														DownloadService.class);
												intent.putExtra("apkUrl",
														app.apkUrl);
												intent.putExtra("appId",
														app.appId);
												intent.putExtra("name",
														app.name);
												intent.putExtra("apkName",
														app.apkName);
												intent.putExtra("status", EGameConstants.DOWNLOAD_CANCELLED);
												startService(intent);
											}
										}

										// Runs whether or not the app was found; the app id is
										// also used as the notification id, so the matching
										// notification is removed too.
										db.deleteApp(selectedAppId);
										NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
										notificationManager
												.cancel(selectedAppId);
										// Rebuilding drops the deleted row and shows the empty
										// state if nothing is left.
										initList();

									}
								})
						.setNegativeButton(
								EGameUtils.findId(ActivityDownloadList.this,
										"j7_alert_dialog_cancel", "string"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

				return true;
			}
		});

		// 默认展开
		listView.expandGroup(0);
		if (2 == downloadStatusList.size()) {
			listView.expandGroup(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here rather than in onCreate makes the list reflect database changes made while
		// the screen was in the background.
		initList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadReceiver.unregisterDownloadListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so the activity's own default key handling, such as
		// finishing on Back, does not run and the key is reported as unhandled.
		return false;
	}

	@Override
	public void onProgress(int appId, int percent) {

		if (appId == 1) {
			return;
		}

		DBAdapter db = DBAdapter.getInstance(this);
		LocalAppBean app = db.getApp(appId);
		// 一些特殊情况下，下载Progree过来，找不到数据库对应的数据，所以重新刷新列表
		if (null == app) {
			initList();
		} else {

			// Row views are found by the tags getChildView sets (name, and name plus "text"); only
			// built rows in the running group have them, so a null bar means the row is not shown
			// and nothing is updated.
			ProgressBar progressBar = (ProgressBar) listView
					.findViewWithTag(app.name);
			TextView textView = (TextView) listView
					.findViewWithTag(app.name + "text");
			if (null != progressBar) {
				// 部分情况，下载状态更新较慢，这里直接刷新列表
				if (AppStatusType.STATUS_DOWNLOADED == app.status) {
					initList();
				} else {
					// A zero percent is recomputed from the bytes recorded in the database, e.g.
					// 300 of 1200 gives 25.
					if (0 == percent) {
						int downSize = db.getDownloadSize(appId);
						percent = (int) (downSize * 100.0f / app.size);

					}
					progressBar.setProgress(percent);
					textView.setText(percent + "%");
				}
			}
		}
	}

	// 没有下载数据显示信息
	private void checkDownLoadNull(boolean isDownedNull, boolean isDowningNull) {
		EGameUtils
				.getLog("e", "", "isDownedNull = " + isDownedNull
						+ " isDowningNull = " + isDowningNull);
		if (isDownedNull && isDowningNull) {
			// Shows the empty-state layout when both groups are empty and hides it when either has
			// entries.
			if (mNoMissonLayout.getVisibility() != View.VISIBLE)
				mNoMissonLayout.setVisibility(View.VISIBLE);
		} else if (!isDownedNull || !isDowningNull) {
			mNoMissonLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Adapter over the activity's group and child lists; group position 0 renders finished apps
	 * and position 1 running ones. It inflates a new view for every row and ignores convertView,
	 * so each holder and tag belongs to the row just built.
	 */
	public class DownloadAppAdapter extends BaseExpandableListAdapter {

		private ArrayList<Integer> downloadStatusList;
		private ArrayList<ArrayList<LocalAppBean>> downloadChildrenList;
		private Context context;
		private ExpandableListView listView;

		public DownloadAppAdapter(ExpandableListView listView, Context context,
				ArrayList<Integer> downloadStatusList,
				ArrayList<ArrayList<LocalAppBean>> downloadChildrenList) {
			super();
			this.context = context;
			this.listView = listView;

			this.downloadStatusList = downloadStatusList;
			this.downloadChildrenList = downloadChildrenList;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are plain positions within their list.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ArrayList<LocalAppBean> children = downloadChildrenList
					.get(groupPosition);

			LocalAppBean app = children.get(childPosition);
			DBAdapter db = DBAdapter.getInstance(context);

			// 0: 下载完成; 1: 下载中
			if (0 == groupPosition) {
				convertView = getLayoutInflater().inflate(
						EGameUtils.findId(parent.getContext(),
								"j7_downloading_item", "layout"),
						parent, false);
			} else if (1 == groupPosition) {
				convertView = getLayoutInflater().inflate(
						EGameUtils.findId(parent.getContext(),
								"j7_downloading_item", "layout"),
						parent, false);
			}

			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);

			holder.name = (TextView) convertView.findViewById(EGameUtils
					.findId(parent.getContext(), "j7_name", "id"));
			holder.icon = (ImageView) convertView.findViewById(EGameUtils
					.findId(parent.getContext(), "j7_icon", "id"));
			holder.size = (TextView) convertView.findViewById(EGameUtils
					.findId(parent.getContext(), "j7_size", "id"));
			holder.action = (DownloadButton) convertView.findViewById(EGameUtils
					.findId(parent.getContext(), "j7_action", "id"));
			holder.version = (TextView) convertView.findViewById(EGameUtils
					.findId(parent.getContext(), "j7_version", "id"));
			// The app id is kept on the holder so the long-press handler can delete by id without
			// the child lists.
			holder.appId = app.appId;
			holder.name.setText(app.name);
			holder.version.setText("v" + app.version);
			holder.size.setText("大小: " + EGameUtils.appSize(app.size));
			holder.percentage = (TextView) convertView
					.findViewById(EGameUtils.findId(parent.getContext(),
							"j7_tv_percentage", "id"));
			holder.progress = (ProgressBar) convertView
					.findViewById(EGameUtils.findId(parent.getContext(),
							"j7_progress", "id"));

			if (0 == groupPosition) {
				// Finished rows show a full bar and a green 100%, and the action button is set up
				// for a finished app.
				holder.action.setApp(app);
				holder.percentage.setText("100%");
				holder.percentage.setTextColor(Color.GREEN);
				holder.progress.setProgress(100);
			} else if (1 == groupPosition) {
				// Running rows take their progress from the bytes stored in the database, and are
				// tagged so onProgress can find their bar and text later.
				holder.action.setDownloadingApp(app);

				int downloaded = db.getDownloadSize(app.appId);
				// The division is done in long before widening, so the fraction is truncated. For
				// example, 512 of 1024 gives 50, shown as "50.0%".
				float process = downloaded * 100L / app.size;
				holder.progress.setProgress((int) process);
				holder.progress.setTag(app.name);
				holder.percentage.setTag(app.name + "text");
				holder.percentage.setText(process + "%");
			}

			String icon = app.iconUrl;
			// The icon URL becomes the view's tag so the async callback can find the ImageView by
			// URL; when no view with that tag is found, the loaded image is not applied.
			holder.icon.setTag(icon);

			Drawable img = imageLoader.loadDrawable(icon, context, true,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {

							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (null != imageViewByTag) {
								if (imageDrawable != null) {

									imageViewByTag
											.setImageDrawable(imageDrawable);
								} else {
									imageViewByTag
											.setImageResource(EGameUtils
													.findId(context,
															"j7_holderimage_small",
															"drawable"));
								}
							}
						}
					});
			// A null immediate result shows the small placeholder; the callback above replaces it
			// once it finds the tagged view.
			if (null == img) {
				holder.icon.setImageResource(EGameUtils.findId(context,
						"j7_holderimage_small", "drawable"));
			} else {
				holder.icon.setImageDrawable(img);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Returns 0 while the list has no groups at all.
			int number = 0;

			if (downloadChildrenList.size() > 0) {
				number = downloadChildrenList.get(groupPosition).size();
			}

			return number;

		}

		@Override
		public Object getGroup(int groupPosition) {

			return null;
		}

		@Override
		public int getGroupCount() {
			return downloadStatusList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// Both groups use the same header layout, and no text is set on it here.
			convertView = getLayoutInflater().inflate(
					EGameUtils.findId(parent.getContext(),
							"j7_download_status", "layout"),
					parent, false);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {

			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Per-row view references plus the app id; the long-press handler reads appId and name from
	 * it.
	 */
	public class ViewHolder {
		public TextView name;
		public ImageView icon;
		public TextView size;
		public TextView percentage;
		public TextView version;
		public ProgressBar progress;
		public DownloadButton action;
		public int appId;
	}

}
