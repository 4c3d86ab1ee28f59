/*
 * Requests one page of catalogue entries, using the list type as the server method, and maps the
 * JSON list into CatalogBean rows for BaseListDataLoaderHandler to page through. Only method,
 * pageSize and pageNo go to the server. The page number follows from how many rows the base class
 * already holds, and the list type also picks the cache time.
 */
package mobi.quadelia.protocal;

import android.app.Activity;

import java.util.ArrayList;

import mobi.quadelia.bean.CatalogBean;
import mobi.quadelia.util.EGameConstants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogListDataLoaderHandler extends BaseListDataLoaderHandler<CatalogBean> {
	
	/**
	 * Sent unchanged as the method parameter; categoryList also gets its own cache time.
	 */
	public String mListType;
	public int mPageIndex = 0;
	
	public CatalogListDataLoaderHandler(Activity mActivity,String listType) {
		super(mActivity);

		mListType = listType;
		initDataLoaderHelper();
	}
	
	private void initDataLoaderHelper(){
		mLoaderHelper = new DataLoaderHelper<CatalogBean>() {

			@Override
			public String getDataLoadUrl() {
				return EGameConstants.SERVER_URL;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public ArrayList<NameValuePair> getDataLoadParams(boolean refresh) {
				// The page after the rows loaded so far: 1 first, then 2, 3 and so on, and a
				// failed page is asked for again on reload.
				mPageIndex = getValues().size() / EGameConstants.MAX_SIZE_PER_PAGE + 1;
				
				ArrayList<NameValuePair> mparams = new ArrayList<NameValuePair>();
				mparams.add(new BasicNameValuePair("method", mListType));
				
				mparams.add(new BasicNameValuePair("pageSize", String.valueOf(EGameConstants.MAX_SIZE_PER_PAGE)));
				mparams.add(new BasicNameValuePair("pageNo", String.valueOf(mPageIndex)));
				return mparams;
			}
			
			@Override
			public Integer getDataCacheSeconds() {
				// categoryList is cached for CATELOGUE_CACHE_SECONDS, and every other list type
				// for 86400 seconds, one day.
				return mListType.equals("categoryList") ? EGameConstants.CATELOGUE_CACHE_SECONDS : 86400;
			}

			@Override
			public ArrayList<CatalogBean> getDataResults(
					JSONArray dataArray) {
				try {					
			        int ARRAY_LENGTH = dataArray.length();
			        JSONObject jsonObject;
			        ArrayList<CatalogBean> values = new ArrayList<CatalogBean>(ARRAY_LENGTH);
			        // One bean per array element, in server order; an empty array yields an empty
			        // list rather than an error.
			        for(int i=0; i<ARRAY_LENGTH; i+=1){
			        	jsonObject = dataArray.getJSONObject(i);
			        	CatalogBean value = new CatalogBean();
			        	// id, name and icon are required. If any is missing, the outer catch
			        	// returns null for the page and the base class shows a decode error.
			        	value._id = jsonObject.getInt("id");
			        	value.name = jsonObject.getString("name");
			        	value.icon = EGameConstants.IMG_URL + jsonObject.getString("icon");
				        if(jsonObject.has("remark")){
				        	value.remark = jsonObject.getString("remark");
				        }
				        if(jsonObject.has("rankType")){
				        	value.rankType = jsonObject.getString("rankType");
				        }
				        if(jsonObject.has("ctime")){
				        	value.ctime = jsonObject.getString("ctime");
				        }
				        // The server's count field is stored as total.
				        if(jsonObject.has("count")){
				        	value.total = jsonObject.getInt("count");
				        }
				        // Unlike the app list, heat is stored here without a cap.
				        if(jsonObject.has("heat")){
				        	value.heat = jsonObject.getInt("heat");
				        }
				        if(jsonObject.has("attentions")){
				        	// A non-numeric attentions value becomes 0 rather than failing the
				        	// page.
				        	try{
				        		value.attentions = jsonObject.getInt("attentions");
				        	}catch (JSONException e) {
				        		value.attentions = 0;
							}
				        }
			        	values.add(value);
			        }
			        return values;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}

}
