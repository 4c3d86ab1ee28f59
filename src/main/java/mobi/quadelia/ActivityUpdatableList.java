/*
 * Shows the installed apps that have an update available, and lets the user open an app's details
 * or queue updates. Each onResume rebuilds the screen through setContent. setContent closes the
 * previous cursor, queries the updatable apps, shows the empty-state layout or the update-all
 * button as the row count requires, and binds the cursor to an UpdatableAppCursorAdapter. The
 * adapter builds each row with a ViewHolder in newView, then fills it in bindView from the cursor,
 * the database and an asynchronous icon loader. The cursor field is shared by setContent, the
 * adapter and onDestroy, which closes it.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.DownloadButton;

public class ActivityUpdatableList extends Activity {
	private ListView listView;
	private int selectedAppId = 0;
	/**
	 * Cursor behind the list; it is replaced on every resume and closed before each replacement
	 * and in onDestroy.
	 */
	private Cursor c = null;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	/**
	 * Parent activity that receives download-count changes from the row buttons.
	 */
	private ActivityMyGames activityMyGames;
	private RelativeLayout mNoMissonLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);
		// The cast requires that this activity is hosted inside an ActivityMyGames; getParent
		// supplies that host.
		activityMyGames = (ActivityMyGames) getParent();
	}

	private void setContent() {
		// Layouts, ids, strings and drawables are all resolved by name and type through
		// EGameUtils.findId.
		setContentView(EGameUtils.findId(this, "j7_ac_catalog_list", "layout"));
		mNoMissonLayout = (RelativeLayout) findViewById(EGameUtils.findId(this,
				"j7_no_mission", "id"));

		listView = (ListView) findViewById(EGameUtils.findId(this, "j7_list",
				"id"));
		listView.setSelector(EGameUtils.findId(this, "j7_listview_item_select",
				"drawable"));
		listView.setVisibility(View.VISIBLE);
		DBAdapter db = DBAdapter.getInstance(this);
		// Closing the old cursor first keeps each resume from leaving the previous query open.
		if (c != null)
			c.close();
		// 4 selects the apps that have an update available
		c = db.getAppCursor(AppStatusType.STATUS_UPDATABLE);

		if (c.getCount() == 0) {
			mNoMissonLayout.setVisibility(View.VISIBLE);
		}
		// The update-all button appears only for two or more updatable apps; a single app is
		// updated from its own row button.
		if (c != null && c.getCount() > 1) {
			Button btnUpdateAll = (Button) findViewById(EGameUtils.findId(this,
					"j7_update_all", "id"));
			btnUpdateAll.setVisibility(View.VISIBLE);
			btnUpdateAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DBAdapter db = DBAdapter
							.getInstance(ActivityUpdatableList.this);
					// A fresh cursor is queried at click time, so the handler acts on the current
					// set of updatable apps rather than the list's cursor, and closes it when
					// done.
					Cursor c = db.getAppCursor(AppStatusType.STATUS_UPDATABLE);
					// The first row is handled here and the rest by the moveToNext loop, so each
					// row is visited once. For every row the update record is read, marked with
					// updateApp, and passed to DownloadService by URL, id, name and apk name;
					// three rows give three startService calls.
					if (c.moveToFirst()) {
						int appId = c.getInt(c.getColumnIndex("appId"));
						LocalAppBean app = db.getUpdateApp(appId);
						db.updateApp(appId);

						Intent intent = new Intent(getBaseContext(),
								DownloadService.class);
						intent.putExtra("apkUrl", app.apkUrl);
						intent.putExtra("appId", app.appId);
						intent.putExtra("name", app.name);
						intent.putExtra("apkName", app.apkName);
						startService(intent);
					}
					while (c.moveToNext()) {
						int appId = c.getInt(c.getColumnIndex("appId"));
						LocalAppBean app = db.getUpdateApp(appId);
						db.updateApp(appId);

						Intent intent = new Intent(getBaseContext(),
								DownloadService.class);
						intent.putExtra("apkUrl", app.apkUrl);
						intent.putExtra("appId", app.appId);
						intent.putExtra("name", app.name);
						intent.putExtra("apkName", app.apkName);
						startService(intent);
					}

					c.close();

					// One toast is shown after all downloads are queued, not one per app.
					Toast.makeText(
							ActivityUpdatableList.this.getApplicationContext(),
							ActivityUpdatableList.this
									.getResources()
									.getString(
											EGameUtils
													.findId(ActivityUpdatableList.this
																	.getApplicationContext(),
															"j7_insert_download_list",
															"string")),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		LinearLayout loadLayout = (LinearLayout) findViewById(EGameUtils
				.findId(this, "j7_load", "id"));
		// The loading indicator is hidden once the cursor is ready to bind.
		loadLayout.setVisibility(View.GONE);
		UpdatableAppCursorAdapter adapter = new UpdatableAppCursorAdapter(
				listView, this, c);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ActivityUpdatableList.this,
						GameInfoActivity.class);
				// The ViewHolder tagged in newView supplies the app id and shown name for the
				// detail screen.
				ViewHolder holder = (ViewHolder) view.getTag();
				intent.putExtra("id", holder.appId);
				intent.putExtra("name", holder.name.getText());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setContent();
	}

	/**
	 * Returning false without calling super skips the default key handling and reports every key
	 * as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDestroy() {
		super.onDestroy();
		if (c != null)
			c.close();
	}

	public class UpdatableAppCursorAdapter extends CursorAdapter {
		private Cursor cursor;
		private Context context;
		/**
		 * List used by the icon callback to find the row still showing a given icon URL.
		 */
		private ListView list;

		public UpdatableAppCursorAdapter(ListView list, Context context,
				Cursor c) {
			// autoRequery is false, so the adapter does not requery on its own; setContent builds
			// a new cursor on each resume instead.
			super(context, c, false);
			cursor = c;
			this.context = context;
			this.list = list;
		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(EGameUtils.findId(context,
					"j7_updatable_item", "layout"), parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(EGameUtils.findId(
					context, "j7_name", "id"));
			holder.icon = (ImageView) view.findViewById(EGameUtils.findId(
					context, "j7_icon", "id"));
			holder.size = (TextView) view.findViewById(EGameUtils.findId(
					context, "j7_size", "id"));
			holder.action = (DownloadButton) view.findViewById(EGameUtils
					.findId(context, "j7_action", "id"));
			holder.app_cur_version = (TextView) view.findViewById(EGameUtils
					.findId(context, "j7_app_cur_version", "id"));
			holder.app_new_version = (TextView) view.findViewById(EGameUtils
					.findId(context, "j7_app_new_version", "id"));
			holder.updata_arrows = (ImageView) view.findViewById(EGameUtils
					.findId(context, "j7_updata_arrows", "id"));
			// Changes in a row's download state are forwarded to the parent's download count.
			holder.action
					.setAppDownloadActionlistener(new DownloadButton.OnAppDownloadListener() {
						@Override
						public void AppDownloadListener(boolean updataEntry) {
							activityMyGames.setAppDownloadNum(updataEntry);
						}
					});
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// Stored in the holder so the item-click handler can read the app id without the
			// cursor.
			holder.appId = cursor.getInt(cursor.getColumnIndex("appId"));

			String name = cursor.getString(cursor.getColumnIndex("name"));

			holder.name.setText(name);

			int size = cursor.getInt(cursor.getColumnIndex("size"));
			holder.size.setText("大小: " + EGameUtils.appSize(size));

			DBAdapter db = DBAdapter.getInstance(ActivityUpdatableList.this);

			// Two records are read: the update record gives the new version and drives the
			// download button, and the installed record gives the current version. Both are
			// dereferenced, so both must exist for each listed appId.
			LocalAppBean app = db.getUpdateApp(holder.appId);
			holder.action.setApp(app);
			LocalAppBean localApp = db.getApp(holder.appId);
			holder.app_cur_version.setText("v" + localApp.version);
			holder.app_new_version.setText("v" + app.version);
			String icon = cursor.getString(cursor.getColumnIndex("iconUrl"));
			// The icon URL is the view's tag, so the callback's findViewWithTag reaches only a row
			// that still shows this URL. A recycled row that now shows another icon is not
			// overwritten.
			holder.icon.setTag(icon);
			Drawable cachedImage = imageLoader.loadDrawable(icon, context,
					true, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) list
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								} else {
									// A null drawable from the loader falls back to the small
									// placeholder image.
									imageViewByTag
											.setImageResource(EGameUtils
													.findId(ActivityUpdatableList.this,
															"j7_holderimage_small",
															"drawable"));
								}
							}
						}
					});
			// A null return means no drawable is available yet; the placeholder stays until the
			// callback supplies one.
			if (cachedImage == null) {
				holder.icon
						.setImageResource(EGameUtils.findId(context,
								"j7_holderimage_small", "drawable"));
			} else {
				holder.icon.setImageDrawable(cachedImage);
			}
		}
	}

	/**
	 * Row view cache created in newView, stored as the row's tag, and read by bindView and the
	 * item-click handler.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView size;
		public ImageView icon;
		public DownloadButton action;
		public int appId;
		public TextView app_cur_version;
		public TextView app_new_version;
		public ImageView updata_arrows;
	}

}
