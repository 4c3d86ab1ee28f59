/*
 * Pages a server list into mValues over GalHttpRequest, with a subclass-supplied DataLoaderHelper
 * giving the URL, query, cache time and row parser. getValues loads the first page and records the
 * server's total. getNext then loads further pages while fewer rows than that total are held. Both
 * route their outcome through resultAvailable, which appends rows, calls the stored callback and
 * switches the activity's loading, list, empty and reload views. mLoaderHelper must be set before
 * either load method runs. getNext does nothing until a first page has set the total.
 */
package mobi.quadelia.protocal;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.page.AbstractDataLoaderHandler;
import mobi.quadelia.page.AbstractDataResponseHandler;
import mobi.quadelia.page.AbstractDataResult;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseListDataLoaderHandler<T> implements AbstractDataLoaderHandler<T>,AbstractDataResponseHandler<AbstractDataResult<T>>{
	
	/**
	 * Total row count the server reported with the first page. getNext loads only while fewer rows
	 * than this are held, so before a first page arrives it loads nothing.
	 */
	private int MAX_ITEMS = 0;
	/**
	 * Every row loaded so far, in the order the pages arrived; the subclasses derive the next page
	 * number from its size.
	 */
	private ArrayList<T> mValues = new ArrayList<T>();
	
	/**
	 * Total kept from the first successful page; refresh resets it to zero so the next first page
	 * sets it again.
	 */
	private int mMaxItems = 0;
	/**
	 * Set by getNext when a request starts and cleared when a page arrives.
	 */
	private boolean mLoading;
	private AbstractDataLoaderHandler.DataLoadedCallback<T> mCallback;
	
	/**
	 * Supplied by the subclass constructor; getValues and getNext call it straight away.
	 */
	protected DataLoaderHelper<T> mLoaderHelper;
	
	private Activity mActivity;
	
	/**
	 * The latest request started. A first-page answer whose request is no longer this one is
	 * dropped, and error handling clears this request's cache.
	 */
	private GalHttpRequest request;
	
	/**
	 * Set by refresh so getValues clears the cached answer before asking again; it is also handed
	 * to getDataLoadParams.
	 */
	private boolean refresh = false;
	
	public final class DataLoadStatus{
		public final static int FIRST_SUCCEED 	= 0;
		public final static int NEXT_SUCCEED 	= 1;
		public final static int FIRST_ERROR 	= 2;
		public final static int NEXT_ERROR 		= 3;
	}
	
	/**
	 * Why the last load failed, as an EGameConstants error code; read when the reload text is
	 * chosen.
	 */
	private int errorCode;
	
	public BaseListDataLoaderHandler(Activity mActivity) {
		super();
		this.mActivity = mActivity;
	}
	
	public ArrayList<T> getValues(){
		return mValues;
	}
	
	public int getMaxItems(){
		return mMaxItems;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Starts the first-page load when no rows are held; otherwise it hands the held rows to the
	 * given callback at once without a request. The callback is stored only in the first case, and
	 * resultAvailable later gives it each loaded page.
	 */
	public void getValues(AbstractDataLoaderHandler.DataLoadedCallback<T> dataloadedcallback) {
		if(mValues.isEmpty()){
			mCallback = dataloadedcallback;
			String params = "";
			ArrayList<NameValuePair> mparams = mLoaderHelper.getDataLoadParams(refresh);
			if(mparams.size() > 0){
				for (NameValuePair nameValuePair : mparams) {
					// The pairs are appended to the base URL, each value URL-encoded and followed
					// by &, as in method=searchAppList&keyword=k&pageNo=1&pageSize=10&.
					params += nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue()) + "&";
				}
			}
			
			request = GalHttpRequest.requestWithURL(mActivity.getBaseContext(), mLoaderHelper.getDataLoadUrl()+params);
			final GalHttpRequest sent = request;
			// A positive cache time turns on the request cache with that expiry, while zero or
			// less leaves it off.
			if(mLoaderHelper.getDataCacheSeconds() > 0){
				request.setCacheEnable(true);
				request.setCacheExpire(mLoaderHelper.getDataCacheSeconds());
			}
			// After refresh the cached answer is cleared, so the server is asked again.
			if(refresh){
				request.clearCache();
			}
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
				
				@Override
				public void textLoaded(String text) {
					// A first page that a refresh has asked for again is dropped, so it is not listed twice.
					if (sent != request) {
						return;
					}
					JSONObject entries = null;
					AbstractDataResult<T> result = null;
					// With no text, an available network means the server failed, and no network
					// is reported as a connection timeout.
					if (text == null) {
						if(EGameUtils.checkNetwork(mActivity.getBaseContext())){
							errorCode = EGameConstants.ERROR_SERVER_EXCEPTION;
						}else{
							errorCode = EGameConstants.ERROR_NET_CONNECTION_TIMEOUT;
						}
						resultAvailable(DataLoadStatus.FIRST_ERROR, result);
					} else {

						try {
							entries = new JSONObject(text);
							// A result of 0 marks the query as rejected, and no rows are parsed.
							if(entries.getInt("result") == 0){
								errorCode = EGameConstants.ERROR_SERVER_DATA_EXCEPTION;
								resultAvailable(DataLoadStatus.FIRST_ERROR, null);
								return;
							}
							JSONObject dataObject = entries.getJSONObject("data"); 
							// This total bounds later getNext calls: with size 45, getNext keeps
							// loading while fewer than 45 rows are held.
							MAX_ITEMS = dataObject.getInt("size");
							JSONArray dataArray = dataObject.getJSONArray("list");
							ArrayList<T> values 	= mLoaderHelper.getDataResults(dataArray);
							result = new AbstractDataResult<T>();
							result.maxItems = MAX_ITEMS;
							result.values 	= values;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// A malformed body leaves result null, and a helper that returned null
						// leaves values null; both become a decode error.
						if (result == null || result.values == null) {
							errorCode = EGameConstants.ERROR_DATA_DECODE_EXCEPTION;
							resultAvailable(DataLoadStatus.FIRST_ERROR, result);
						}else{
							// A zero total is not kept in the cache, so the next load asks the
							// server again.
							if(result.maxItems == 0){
								request.clearCache();
							}
							resultAvailable(DataLoadStatus.FIRST_SUCCEED, result);
						}
					}
				}
			});
			
		}else{
			dataloadedcallback.dataLoaded(mValues);
		}		
	}

	/**
	 * Loads the page after the held rows, but only while fewer rows are held than the total from
	 * the first page; otherwise it does nothing and the callback is not called. The answer is
	 * handled like the first page's, but with NEXT_ statuses and no total read.
	 */
	public void getNext(AbstractDataLoaderHandler.DataLoadedCallback<T> dataloadedcallback) {
		if (mValues.size() < MAX_ITEMS) {
			mLoading = true;
			mCallback = dataloadedcallback;
			String params = "";
			// loading the next page never restarts the page numbering
			ArrayList<NameValuePair> mparams = mLoaderHelper.getDataLoadParams(false);
			if(mparams.size() > 0){
				for (NameValuePair nameValuePair : mparams) {
					params += nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue()) + "&";
				}
			}
			request = GalHttpRequest.requestWithURL(mActivity.getBaseContext(), mLoaderHelper.getDataLoadUrl()+params);
			if(mLoaderHelper.getDataCacheSeconds() > 0){
				request.setCacheEnable(true);
				request.setCacheExpire(mLoaderHelper.getDataCacheSeconds());
			}
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
				
				@Override
				public void textLoaded(String text) {
					JSONObject entries = null;
					AbstractDataResult<T> result = null;
					if (text == null) {
						if(EGameUtils.checkNetwork(mActivity.getBaseContext())){
							errorCode = EGameConstants.ERROR_SERVER_EXCEPTION;
						}else{
							errorCode = EGameConstants.ERROR_NET_CONNECTION_TIMEOUT;
						}
						resultAvailable(DataLoadStatus.NEXT_ERROR, result);
					} else {
						try {
							entries = new JSONObject(text);
							if(entries.getInt("result") == 0){
								errorCode = EGameConstants.ERROR_SERVER_DATA_EXCEPTION;
								resultAvailable(DataLoadStatus.NEXT_ERROR, result);
								return;
							}
							JSONObject dataObject = entries.getJSONObject("data"); 
							JSONArray dataArray = dataObject.getJSONArray("list");
							ArrayList<T> values 	= mLoaderHelper.getDataResults(dataArray);
							result = new AbstractDataResult<T>();
							// No maxItems is set here, so the total still comes from the first
							// page.
							result.values 	= values;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (result == null || result.values == null) {
							errorCode = EGameConstants.ERROR_DATA_DECODE_EXCEPTION;
							resultAvailable(DataLoadStatus.NEXT_ERROR, result);
						}else{
							resultAvailable(DataLoadStatus.NEXT_SUCCEED, result);
						}
					}
				}
			});
		}
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Applies a load outcome. Success appends the page to mValues and passes only the new rows to
	 * mCallback, while failure shows a reload button wired to retry the same step. Layout views
	 * are looked up by resource name through EGameUtils.findId.
	 */
	public void resultAvailable(int resultCode, AbstractDataResult<T> result) {
		if (resultCode == DataLoadStatus.FIRST_SUCCEED) {
			
			// An empty first page shows the no-record views, where the layout has them, instead of
			// the list; no rows are added and the callback is not called.
			if(result.values.size() == 0){
				mActivity.findViewById(EGameUtils.findId(mActivity, "j7_load", "id")).setVisibility(View.GONE);
				if(mActivity.findViewById(EGameUtils.findId(mActivity, "j7_no_comment", "id")) != null){
					mActivity.findViewById(EGameUtils.findId(mActivity, "j7_no_comment", "id")).setVisibility(View.VISIBLE);
				}
				if(mActivity.findViewById(EGameUtils.findId(mActivity, "j7_txt_no_record", "id")) != null){
					mActivity.findViewById(EGameUtils.findId(mActivity, "j7_txt_no_record", "id")).setVisibility(View.VISIBLE);
				}
			}else{
				//list return success
				mActivity.findViewById(EGameUtils.findId(mActivity, "j7_load", "id")).setVisibility(View.GONE);
				// An earlier empty page may have shown the no-record views.
				for (String none : new String[] { "j7_no_comment", "j7_txt_no_record" }) {
					View v = mActivity.findViewById(EGameUtils.findId(mActivity, none, "id"));
					if (v != null) v.setVisibility(View.GONE);
				}
				mActivity.findViewById(EGameUtils.findId(mActivity, "j7_list", "id")).setVisibility(View.VISIBLE);
				mLoading = false;
				// The first non-zero total is kept until refresh resets it to zero.
				if (mMaxItems == 0)
					mMaxItems = result.maxItems;
				mValues.addAll(result.values);
				mCallback.dataLoaded(result.values);
			}
			

		} else if (resultCode == DataLoadStatus.NEXT_SUCCEED) {
			// A further page is appended after the held rows, and only that page goes to the
			// callback.
			mLoading = false;
			if (mMaxItems == 0)
				mMaxItems = result.maxItems;
			mValues.addAll(result.values);
			mCallback.dataLoaded(result.values);
		} else if (resultCode == DataLoadStatus.FIRST_ERROR) {
			// A first-page failure shows j7_reload from the activity layout. Tapping its button
			// retries getValues with the same callback; the failed answer is not kept in the cache.
			request.clearCache();
			mActivity.findViewById(EGameUtils.findId(mActivity, "j7_load", "id")).setVisibility(View.GONE);
			final View reloadView = mActivity.findViewById(EGameUtils.findId(mActivity, "j7_reload", "id"));
			reloadView.setVisibility(View.VISIBLE);
			Button btnReload = (Button) reloadView.findViewById(EGameUtils.findId(mActivity, "j7_btn_reload", "id"));
			int resid;
			if(errorCode == EGameConstants.ERROR_NET_CONNECTION_TIMEOUT){
				resid = EGameUtils.findId(mActivity, "j7_network_error", "string");
			}else{
				resid = EGameUtils.findId(mActivity, "j7_network_error", "string");
			}
			btnReload.setText(resid);
			btnReload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						mActivity.findViewById(EGameUtils.findId(mActivity, "j7_load", "id")).setVisibility(View.VISIBLE);
						reloadView.setVisibility(View.GONE);
						getValues(mCallback);						
				}
			});

		} else if (resultCode == DataLoadStatus.NEXT_ERROR) {
			// A next-page failure uses the callback's own reloading view, and its button retries
			// with getNext; the failed answer is not kept in the cache.
			request.clearCache();
			mCallback.showLoading(false);
			mCallback.showReloading(true);
			
			int resid;
			if(errorCode == EGameConstants.ERROR_NET_CONNECTION_TIMEOUT){
				resid = EGameUtils.findId(mActivity, "j7_network_error", "string");
			}else{
				resid = EGameUtils.findId(mActivity, "j7_network_error", "string");
			}

			View reloadView = mCallback.getReloadingView();
			Button btnReload = (Button) reloadView.findViewById(EGameUtils.findId(mActivity, "j7_btn_reload", "id"));
			btnReload.setText(resid);
			btnReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.showLoading(true);
					mCallback.showReloading(false);
					getNext(mCallback);
				}
			});
		}
	}
	
	/**
	 * Reloads from the start. The held rows and total are dropped, so getValues sees an empty
	 * list, asks for page 1 with the cache cleared and reuses the last callback. An older
	 * first-page answer still in flight is ignored when it arrives.
	 */
	@Override
	public void refresh() {
		refresh = true;
		
		mMaxItems = 0;
		mValues.clear();
		getValues(mCallback);
	}

	
	/**
	 * Hooks a subclass supplies: the base URL, the query pairs (built once per request, just
	 * before the URL), the cache time in seconds (above zero turns caching on) and the parser from
	 * the JSON list to rows, where null counts as a decode error.
	 */
	public interface DataLoaderHelper<T> {

		public String 					getDataLoadUrl();

		public ArrayList<NameValuePair> getDataLoadParams(boolean refresh);

		public Integer 					getDataCacheSeconds();

		public ArrayList<T> 			getDataResults(JSONArray dataArray);
	}
}
