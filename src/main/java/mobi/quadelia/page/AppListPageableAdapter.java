/*
 * Binds GameAppBean rows into recycled list item views whose child views are cached in an
 * AppViewGroupCache tag. For each row it builds a LocalAppBean for the DownloadButton, draws a
 * five-star heat rating, and loads the icon asynchronously. Item storage and paging come from
 * AbstractPageableAdapter through getItem and getContext. Download events go back to the
 * ActivityRecommendsList through setMyGameDownloadNum. The icon view is tagged with its URL so a
 * late image is applied only to a row that still shows that URL.
 */
package mobi.quadelia.page;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobi.quadelia.ActivityRecommendsList;
import mobi.quadelia.bean.AppViewGroupCache;
import mobi.quadelia.bean.GameAppBean;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.DownloadButton;

public class AppListPageableAdapter extends AbstractPageableAdapter<GameAppBean>{
	
	private AsyncImageLoader imageLoader;
	private ListView listView;
	private Context mContext;
	private ActivityRecommendsList activity;
	private AccountManager accountManager;

	/**
	 * The base class gets activity.getBaseContext(), while this class keeps the activity itself as
	 * mContext for inflation and resource lookups.
	 */
	public AppListPageableAdapter(ListView listView, ActivityRecommendsList activity, int loadingViewResourceId, int reloadViewResourceId, AbstractDataLoaderHandler<GameAppBean> loaderHandler)
	{
		super(listView, activity.getBaseContext(), loadingViewResourceId, reloadViewResourceId, loaderHandler);
		imageLoader = new AsyncImageLoader();
		this.activity = activity;
		this.listView = listView;
		mContext = activity;
		accountManager = AccountManager.getInstance(activity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewGroupCache appCache;
		// A null convertView means a new row, which is inflated and given a fresh cache; otherwise
		// the recycled row's cache is reused and refilled below.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(EGameUtils.findId(mContext, "j7_app_item", "layout"), parent,false);
			appCache = new AppViewGroupCache(convertView,mContext);
			convertView.setTag(appCache);
		} else {
			appCache = (AppViewGroupCache) convertView.getTag();
		}
		final GameAppBean app = this.getItem(position);

		TextView txtName = appCache.getName();
		TextView txtAttention = appCache.getAttention();
		TextView txtSize = appCache.getSize();
		
		
		DownloadButton download = appCache.getDownload();
		// Each bind attaches a listener that forwards the download flag to the activity.
		download.setAppDownloadActionlistener(new DownloadButton.OnAppDownloadListener() {
			@Override
			public void AppDownloadListener(boolean updataEntry) {
				activity.setMyGameDownloadNum(updataEntry);
			}
		});


		// A new LocalAppBean is built on every bind; grade takes heat, the apk path is MEMORY +
		// "games/" + name + ".apk", and the share text ends with PRODUCT, "/s/", the app id and
		// the current user id.
		LocalAppBean localApp = new LocalAppBean();
		localApp.appId = app._id;
		localApp.name = app.name;
		localApp.apkName = EGameConstants.MEMORY+"games/"+ app.name +".apk";
		localApp.apkUrl = app.apkUrl;
		localApp.version = app.version;
		localApp.iconUrl = app.icon;
		localApp.size = app.size;
		localApp.grade = app.heat;
		localApp.apkPackage = app.apkPackage;
		localApp.share = app.shareContent + EGameConstants.PRODUCT + "/s/" +  localApp.appId + "/" + accountManager.getUserId();
		
		download.setApp(localApp);

		// All five stars are first reset to the j7_star3 drawable, so a recycled row does not keep
		// the stars of its previous item.
		View heatView = appCache.getHeat();
		((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star4", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star3", "drawable"));
		((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star3", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star3", "drawable"));
		((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star2", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star3", "drawable"));
		((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star1", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star3", "drawable"));
		((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star0", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star3", "drawable"));
		// The cases fall through with no break: heat 3 runs cases 3, 2 and 1 and fills star2,
		// star1 and star0; heat 5 fills all five; any value outside 1..5 leaves all stars in the
		// reset state.
		switch (app.heat) {
		case 5:
			((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star4", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star_all3", "drawable"));
		case 4:
			((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star3", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star_all3", "drawable"));
		case 3:
			((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star2", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star_all3", "drawable"));
		case 2:
			((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star1", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star_all3", "drawable"));
		case 1:
			((ImageView)heatView.findViewById(EGameUtils.findId(mContext, "j7_star0", "id"))).setImageResource(EGameUtils.findId(mContext,"j7_star_all3", "drawable"));
		default:
			break;
		}
		
		txtName.setText(app.name);
		// The players count is inserted into the j7_attention2 format string.
		txtAttention.setText(String.format(activity.getString(EGameUtils.findId(mContext, "j7_attention2", "string")),app.players));
		txtSize.setText(EGameUtils.appSize(app.size));
		
		final ImageView imgIcon = appCache.getIcon();
		// The callback finds its view by this URL tag in listView, so a row that was recycled for
		// a different icon is not found and does not get a stale image.
		imgIcon.setTag(app.icon);
		Drawable cachedImage = imageLoader.loadDrawable(app.icon, getContext(), true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				
				if (imageViewByTag != null) 
				{
					
					// A null drawable from the loader shows the placeholder image instead.
					if(imageDrawable != null)
					{
						imageViewByTag.setImageDrawable(imageDrawable);
					}
					else
					{
						imageViewByTag.setImageResource(EGameUtils.findId(mContext, "j7_holderimage_small", "drawable"));
					}
				}
			}
		});
		
		// A non-null return is shown at once; on null the placeholder stays until the callback
		// runs.
		if (cachedImage == null) 
		{
			imgIcon.setImageResource(EGameUtils.findId(mContext, "j7_holderimage_small", "drawable"));
		} 
		else 
		{
			imgIcon.setImageDrawable(cachedImage);
		}
		
		return convertView;
	}
}
