/*
 * Contract for a paged data source: callers request the first or the next page, and the loader
 * reports items and loading or reloading state through a DataLoadedCallback.
 */
package mobi.quadelia.page;

import android.view.View;

import java.util.ArrayList;

public interface AbstractDataLoaderHandler<T> {
	public static interface DataLoadedCallback<T>
	{
		public void dataLoaded(ArrayList<T> values);
		public void showLoading(boolean loading);
		public void showReloading(boolean reloading);
		
		public View getReloadingView();
	}
	
	public int getMaxItems();
	public boolean isLoading();
	public void refresh();
	public void getValues(final DataLoadedCallback<T> callback);
	public void getNext(final DataLoadedCallback<T> callback);
}
