package mobi.quadelia.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List adapter that pages its items in from an AbstractDataLoaderHandler. It loads the first page
 * at once, asks for the next page when the list is scrolled near its end, and keeps a loading and
 * a reload footer under the rows.
 */
public abstract class AbstractPageableAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, AbstractDataLoaderHandler.DataLoadedCallback<T> {

	/** Rows left below the visible ones when the next page is requested. */
	private static final int LOAD_AHEAD = 2;

	private Context mContext;
	private AbstractDataLoaderHandler<T> mHandler;
	private ArrayList<T> mItems = new ArrayList<T>();
	private View mLoadingView;
	private View mReloadingView;
	/** Set when a next page comes back empty, so paging stops even if the total says more. */
	private boolean mAllLoaded;

	public AbstractPageableAdapter(ListView listView, Context context, int loadingViewResId, int reloadViewResId, AbstractDataLoaderHandler<T> handler) {
		mContext = context;
		mHandler = handler;
		// Both footers live in one container that is added once. Hiding a footer collapses it
		// instead of removing it, so adding before or after setAdapter makes no difference.
		Context viewContext = listView.getContext();
		LinearLayout footer = new LinearLayout(viewContext);
		footer.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(viewContext);
		mLoadingView = inflater.inflate(loadingViewResId, footer, false);
		mReloadingView = inflater.inflate(reloadViewResId, footer, false);
		footer.addView(mLoadingView);
		footer.addView(mReloadingView);
		mLoadingView.setVisibility(View.GONE);
		mReloadingView.setVisibility(View.GONE);
		listView.addFooterView(footer, null, false);
		mHandler.getValues(this);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Drops the loaded rows and footers; the caller then refreshes the handler, which loads the
	 * first page again into this adapter.
	 */
	public void refresh() {
		mItems.clear();
		mAllLoaded = false;
		showLoading(false);
		showReloading(false);
		notifyDataSetChanged();
	}

	public void dataLoaded(ArrayList<T> values) {
		if (values.isEmpty() && !mItems.isEmpty()) {
			mAllLoaded = true;
		}
		mItems.addAll(values);
		showLoading(false);
		showReloading(false);
		notifyDataSetChanged();
	}

	public void showLoading(boolean loading) {
		mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public void showReloading(boolean reloading) {
		mReloadingView.setVisibility(reloading ? View.VISIBLE : View.GONE);
	}

	public View getReloadingView() {
		return mReloadingView;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mItems.isEmpty() || mAllLoaded || mHandler.isLoading() || mReloadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (mItems.size() < mHandler.getMaxItems() && firstVisibleItem + visibleItemCount + LOAD_AHEAD >= totalItemCount) {
			showLoading(true);
			mHandler.getNext(this);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
