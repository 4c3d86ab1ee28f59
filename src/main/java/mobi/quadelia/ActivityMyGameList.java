/*
 * Shows the games recorded as installed in the local database as a list, where tapping a row opens
 * an action panel for playing, viewing details, sharing, commenting or uninstalling. Each time the
 * screen resumes, a new cursor adapter is built from the database, and bindView wires every row's
 * buttons and panels to listener classes. The click listener, scroll listener and action listeners
 * share fields that track which row's panel is open. Uninstall stores the chosen app id in a field
 * and reads it back when the confirmation dialog's OK button is pressed.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.protocal.CommentListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

public class ActivityMyGameList extends Activity {

	private ListView listView;

	/**
	 * Set by the uninstall listener and read later inside the dialog's OK callback, so it holds
	 * the id of the row whose uninstall was confirmed last.
	 */
	private int selectedAppId = 0;

	private AccountManager accountManager;

	/**
	 * lastPos, isShow and lastView together describe the open action panel: its list position,
	 * whether it is showing, and the panel view itself, so at most one panel is left visible by
	 * the click handler.
	 */
	private int lastPos = -1;
	private Boolean isShow = false;
	/**
	 * Refreshed on every scroll callback and compared with the clicked position to decide whether
	 * the list should scroll after a panel opens.
	 */
	private int visibleListItemCount = 0;
	private LinearLayout lastView = null;
	/**
	 * Captured once in onCreate; the click handler checks it against 800 to pick how many rows
	 * count as one screen.
	 */
	private int winHeight = 0;
	/**
	 * A single loader instance is shared by all rows, so its cache serves every bindView call.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);

		// Every resource (layout, id, drawable, string) is looked up through EGameUtils.findId by
		// name and type rather than through generated constants.
		setContentView(EGameUtils.findId(this, "j7_ac_catalog_list", "layout"));
		listView = (ListView) findViewById(EGameUtils.findId(this, "j7_list",
				"id"));
		listView.setSelector(EGameUtils.findId(this,
				"j7_listview_item_select", "drawable"));
		listView.setVisibility(ListView.VISIBLE);
		// The loading panel is hidden because the list is filled straight from the local database
		// in onResume.
		LinearLayout load = (LinearLayout) findViewById(EGameUtils.findId(this,
				"j7_load", "id"));
		load.setVisibility(LinearLayout.GONE);

		accountManager = AccountManager.getInstance(this);
		winHeight =EGameUtils.getScreenHeight(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh adapter and cursor are made on every resume, so rows reflect installs or
		// uninstalls done while the screen was away.
		DBAdapter db = DBAdapter.getInstance(this);
		InstalledAppCursorAdapter adapter = new InstalledAppCursorAdapter(
				listView, this, db.getAppCursor(AppStatusType.STATUS_INSTALLED));
		listView.setAdapter(adapter);
		listView.setBackgroundDrawable(null);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EGameUtils.getLog("e", "onItemClick ", "positon  = " +position);
				// Clicking the row whose panel is open closes it; any other click opens the
				// clicked row's panel. Example: tap row 3 (lastPos=3, isShow=true, panel shown),
				// tap row 3 again (panel hidden, isShow=false).
				if (isShow && lastPos == position) {
					// 隐藏操作框
					LinearLayout linerlaLayout = (LinearLayout) view
							.findViewById(EGameUtils.findId(
									ActivityMyGameList.this, "j7_linearLayout",
									"id"));
					if (View.GONE != linerlaLayout.getVisibility()) {
						linerlaLayout.setVisibility(View.GONE);
					}
					isShow = false;
				} else {
					lastPos = position;
					LinearLayout linerlaLayout = (LinearLayout) view
							.findViewById(EGameUtils.findId(
									ActivityMyGameList.this, "j7_linearLayout",
									"id"));
					linerlaLayout.setVisibility(View.VISIBLE);
					// Hides the panel of the previously expanded row so only the newly clicked row
					// stays open.
					if (null != lastView && lastView != linerlaLayout) {
						lastView.setVisibility(View.GONE);
					}
					lastView = (LinearLayout) view.findViewById(EGameUtils
							.findId(ActivityMyGameList.this,
									"j7_linearLayout", "id"));
					isShow = true;
					// Rows assumed to fit one screen: 4 by default, 2 when the screen height is
					// exactly 800.
					int numPerWin = 4;
					if (winHeight == 800) {
						numPerWin = 2;
					}
					// Example: 6 visible rows, click position 5, numPerWin 4; 5 >= 5 and 5 > 4, so
					// the list scrolls to position 6, bringing the opened panel into view.
					if (position >= visibleListItemCount - 1
							&& position > numPerWin) {
						listView.smoothScrollToPosition(position + 1);
					}

				}

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				visibleListItemCount = visibleItemCount;
			}
		});

		// 将点击长按事件屏蔽
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true marks every long press as consumed, so no further long-press
				// handling happens.
				return true;
			}
		});
	}

	/**
	 * 
	 * @param selectedAppId
	 * @return 获取分享信息
	 */

	private String getShareInfo(int selectedAppId) {
		// Builds share + PRODUCT + "/s/" + appId + "/" + userId; for appId 42 and user 7 this ends
		// in "/s/42/7".
		DBAdapter db = DBAdapter.getInstance(this);
		LocalAppBean localApp = db.getApp(selectedAppId);
		EGameUtils.getLog("e", "ActivityMyGameList", "share=" + localApp.share);
		return localApp.share + EGameConstants.PRODUCT + "/s/"
				+ localApp.appId + "/" + accountManager.getUserId();
	}

	/**
	 * 跳转到分享页面
	 * 
	 * @param selectedAppId
	 */
	private void shareTo(int selectedAppId) {
		// Sends plain text with the activity title as subject and the share link as body, through
		// a chooser titled by a string resource.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, getShareInfo(selectedAppId));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getResources().getString(
				EGameUtils.findId(this, "j7_share_title", "string"))));
	}

	/**
	 * @param selectedAppId
	 *            跳转到发表评论页面
	 */
	private void commentTo(int selectedAppId) {
		// 获取softid,软件名称
		DBAdapter db = DBAdapter.getInstance(this);
		// The app's name comes from its database row; id, name and comment type go to
		// GameCommentActivity as extras.
		LocalAppBean localApp = db.getApp(selectedAppId);
		// 启动到评论详情界面
		Intent intent = new Intent();
		intent.putExtra("id", selectedAppId);
		intent.putExtra("name", localApp.name);
		intent.putExtra("type", CommentListDataLoaderHandler.COMMENT_TYPE_APP);
		intent.setClass(this, GameCommentActivity.class);
		startActivity(intent);

	}

	/**
	 * newView inflates a row and caches its child views in a ViewHolder tag; bindView refills that
	 * holder from the current cursor row and attaches new listeners each time, since row views are
	 * recycled.
	 */
	public class InstalledAppCursorAdapter extends CursorAdapter {

		private Cursor cursor;
		private Context context;
		private ListView list;

		public InstalledAppCursorAdapter(ListView listView,
				Context context, Cursor c) {
			// The false flag turns off automatic requery; the list is refreshed instead by
			// building a new adapter in onResume.
			super(context, c, false);
			cursor = c;
			this.context = context;
			// Kept so the image callback can search the list for the ImageView still tagged with
			// the loaded URL.
			this.list = listView;
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					EGameUtils.findId(ActivityMyGameList.this,
							"j7_installed_item", "layout"), parent, false);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(EGameUtils.findId(
					ActivityMyGameList.this, "j7_name", "id"));
			holder.icon = (ImageView) view.findViewById(EGameUtils.findId(
					ActivityMyGameList.this, "j7_icon", "id"));
			holder.appSize = (TextView) view.findViewById(EGameUtils.findId(
					ActivityMyGameList.this, "j7_app_size", "id"));
			holder.appVersion = (TextView) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "j7_app_cur_version", "id"));

			holder.linearLayout1 = (LinearLayout) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "linearLayout1", "id"));
			holder.linearLayout2 = (LinearLayout) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "linearLayout2", "id"));
			holder.linearLayout3 = (LinearLayout) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "linearLayout3", "id"));
			holder.linearLayout4 = (LinearLayout) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "linearLayout4", "id"));
			holder.linearLayout5 = (LinearLayout) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "linearLayout5", "id"));
			holder.playButton = (Button) view.findViewById(EGameUtils.findId(
					ActivityMyGameList.this, "j7_game_play", "id"));
			holder.detailsButton = (Button) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "j7_game_details", "id"));
			holder.shareButton = (Button) view.findViewById(EGameUtils.findId(
					ActivityMyGameList.this, "j7_game_share", "id"));
			holder.commentButton = (Button) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "j7_game_comment", "id"));
			holder.uninstallButton = (Button) view.findViewById(EGameUtils
					.findId(ActivityMyGameList.this, "j7_game_uninstall", "id"));

			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context,
				Cursor cursor) {
			// The holder is reused across rows, so appId is overwritten on each bind and listeners
			// read the current row's id at click time.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.appId = cursor.getInt(cursor
					.getColumnIndex("appId"));
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			holder.name.setText(name);

			int appSize = cursor.getInt(cursor
					.getColumnIndex("size"));
			holder.appSize.setText(EGameUtils.appSize(appSize));

			String appVersion = cursor.getString(cursor
					.getColumnIndex("version"));
			holder.appVersion.setText("v" + appVersion);

			// linearLayout1 and playButton carry the package name as their tag, which the launch
			// listeners read; the other controls carry the whole holder.
			holder.linearLayout1.setTag(cursor.getString(cursor
					.getColumnIndex("_package")));
			holder.linearLayout1
					.setOnClickListener(new LinerLayout1OnClickListener());

			holder.playButton.setTag(cursor.getString(cursor
					.getColumnIndex("_package")));
			holder.playButton.setOnClickListener(new PlayOnClickListener());

			holder.linearLayout2.setTag(holder);
			holder.linearLayout2
					.setOnClickListener(new LinerLayout2OnClickListener());

			holder.detailsButton.setTag(holder);
			holder.detailsButton
					.setOnClickListener(new DetailsButtonOnClickListener());

			holder.linearLayout3.setTag(holder);
			holder.linearLayout3
					.setOnClickListener(new linerlayout3OnClickListener());

			holder.shareButton.setTag(holder);
			holder.shareButton.setOnClickListener(new ShareOnClickListener());

			holder.linearLayout4.setTag(holder);
			holder.linearLayout4
					.setOnClickListener(new linerLatout4OnClickListener());

			holder.commentButton.setTag(holder);
			holder.commentButton
					.setOnClickListener(new ConmmentOnClickListener());

			// The uninstall panel and the uninstall button share the same listener class.
			holder.linearLayout5.setTag(holder);
			holder.linearLayout5
					.setOnClickListener(new ButtonUnistallOnCListener());

			holder.uninstallButton.setTag(holder);
			holder.uninstallButton
					.setOnClickListener(new ButtonUnistallOnCListener());

			String icon = cursor.getString(cursor
					.getColumnIndex("iconUrl"));
			// Tagging the icon with its URL lets the callback find the view only if it still shows
			// that URL; a row recycled for another app no longer matches and is left alone.
			holder.icon.setTag(icon);
			// A non-null result is used immediately; otherwise the placeholder is shown until the
			// callback sets the image.
			Drawable cachedImage = imageLoader.loadDrawable(icon, context,
					true, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) list
									.findViewWithTag(imageUrl);
							// The callback shows the placeholder again when loading yielded no
							// drawable.
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								} else {
									imageViewByTag
											.setImageResource(EGameUtils
													.findId(ActivityMyGameList.this,
															"j7_holderimage_small",
															"drawable"));
								}
							}

						}
					});
			if (cachedImage == null) {
				holder.icon.setImageResource(EGameUtils.findId(
						ActivityMyGameList.this, "j7_holderimage_small",
						"drawable"));
			} else {
				holder.icon.setImageDrawable(cachedImage);
			}

		}
	}

	/**
	 * 跳转到分享页面
	 */
	class ShareOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each action listener clears isShow, so the next click on that row goes to the open
			// branch instead of closing the panel.
			ViewHolder holder = (ViewHolder) v.getTag();
			shareTo(holder.appId);
			isShow = false;
		}
	}

	/**
	 * Does the same as the comment button: opens the comment screen for the row's app.
	 */
	class linerLatout4OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			commentTo(holder.appId);
			isShow = false;
		}
	}

	/**
	 * 跳转到发表评论页面
	 */
	class ConmmentOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			commentTo(holder.appId);
			isShow = false;
		}
	}

	/**
	 * Does the same as the share button: shares the row's app.
	 */
	class linerlayout3OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			shareTo(holder.appId);
			isShow = false;
		}
	}

	class PlayOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the package name set in bindView from the _package column.
			String _package = (String) v.getTag();
			Log.i("start game:", _package);
			EGameUtils.launchApp(ActivityMyGameList.this, _package);
		}

	}

	class LinerLayout1OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String _package = (String) v.getTag();
			EGameUtils.launchApp(ActivityMyGameList.this, _package);
		}
	}

	class LinerLayout2OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the details screen with the row's app id and the name shown in the row.
			Intent intent = new Intent(ActivityMyGameList.this,
					GameInfoActivity.class);
			ViewHolder holder = (ViewHolder) v.getTag();
			intent.putExtra("id", holder.appId);
			intent.putExtra("name", holder.name.getText());
			startActivity(intent);
			isShow = false;
		}
	}

	class DetailsButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityMyGameList.this,
					GameInfoActivity.class);
			ViewHolder holder = (ViewHolder) v.getTag();
			intent.putExtra("id", holder.appId);
			intent.putExtra("name", holder.name.getText());
			startActivity(intent);
			isShow = false;
		}
	}

	/**
	 * Asks for confirmation before uninstalling; both the dialog and the uninstall call use the
	 * activity returned by getParent().
	 */
	class ButtonUnistallOnCListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			// Stored in a field because the OK callback runs later and reads the id from there.
			selectedAppId = holder.appId;
			new AlertDialog.Builder(getParent())
					.setTitle("提示")
					.setMessage(
							"确认要卸载“"
									+ holder.name.getText()
									+ "”吗？")
					.setPositiveButton(
							getResources().getString(
									EGameUtils.findId(ActivityMyGameList.this,
											"j7_alert_dialog_ok", "string")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DBAdapter db = DBAdapter
											.getInstance(ActivityMyGameList.this);
									// The package to remove is read from the database row for
									// selectedAppId at the moment OK is pressed.
									EGameUtils.uninstallApk(
											getParent(),
											db.getApp(selectedAppId).apkPackage);
								}
							})
					.setNegativeButton(
							getResources().getString(
									EGameUtils.findId(ActivityMyGameList.this,
											"j7_alert_dialog_cancel", "string")),
							new DialogInterface.OnClickListener() {
								// Cancel does nothing beyond the dialog closing itself.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}
	}

	/**
	 * Holds one row's child views and its app id, attached to the row view as its tag and also to
	 * each clickable control.
	 */
	public class ViewHolder {

		public int appId;

		public Button playButton;

		public TextView name;

		public TextView appSize;

		public TextView appVersion;

		public Button detailsButton;

		public Button shareButton;

		public Button commentButton;

		public Button uninstallButton;

		public ImageView icon;

		public LinearLayout linearLayout1;// 启动游戏事件
		public LinearLayout linearLayout2;// 游戏详情事件
		public LinearLayout linearLayout3;// 分享给好友
		/**
		 * linearLayout4 opens comments; linearLayout5 triggers uninstall.
		 */
		public LinearLayout linearLayout4;
		public LinearLayout linearLayout5;
	}

	/**
	 * Returns false for every key without calling the superclass, so this activity does no key
	 * handling of its own and reports each key as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
