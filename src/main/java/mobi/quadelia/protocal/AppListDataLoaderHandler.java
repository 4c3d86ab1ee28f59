/*
 * Builds the server query for one page of game apps and turns the returned JSON list into
 * GameAppBean rows for BaseListDataLoaderHandler to page through. Each constructor stores the list
 * kind and its id or keyword, then installs a DataLoaderHelper. The helper's methods read those
 * public fields each time the base class starts a request, so a field changed later affects the
 * next query. The page number is worked out from how many rows the base class already holds.
 */
package mobi.quadelia.protocal;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import mobi.quadelia.bean.GameAppBean;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppListDataLoaderHandler extends BaseListDataLoaderHandler<GameAppBean> {
	
	/**
	 * Sent as the method parameter. categoryAppList, subjectAppList and rankAppList also send
	 * mTypeId under their own parameter name, and searchAppList sends mKeyWords instead; any other
	 * value sends no id or keyword parameter.
	 */
	public String mListType;
	public int mTypeId;
	/**
	 * Rewritten by every getDataLoadParams call, so it only holds the page of the latest request.
	 */
	public int mPageIndex = 0;
	
	public String mKeyWords;
	
	/**
	 * Set only by the four-argument constructor and read while request parameters are built.
	 */
	public Context context;
	
	/**
	 * Sets up a keyword search: the list type is fixed to searchAppList and the keyword goes out
	 * as the keyword parameter.
	 */
	public AppListDataLoaderHandler(Activity mActivity,String keyWords) {
		super(mActivity);

		mListType = "searchAppList";
		mKeyWords = keyWords;
		
		initDataLoaderHelper();
	}
	
	/**
	 * Runs after the list fields are set; the helper's methods read those fields when they are
	 * called, not when the helper is created.
	 */
	private void initDataLoaderHelper(){
		mLoaderHelper = new DataLoaderHelper<GameAppBean>() {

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
				if(mListType.equals("categoryAppList")){
					mparams.add(new BasicNameValuePair("categoryId", String.valueOf(mTypeId)));
				}else if(mListType.equals("subjectAppList")){
					mparams.add(new BasicNameValuePair("subjectId", String.valueOf(mTypeId)));
				}else if(mListType.equals("rankAppList")){
					mparams.add(new BasicNameValuePair("rankId", String.valueOf(mTypeId)));
				}else if (mListType.equals("searchAppList")){
					mparams.add(new BasicNameValuePair("keyword", mKeyWords));
				}
				// Adds embededType=1 only when the running app's package name matches the one
				// checked here.
				if(EGameUtils.getPackageName(context).equals("com.embeded.imodjoy7")){
					mparams.add(new BasicNameValuePair("embededType", String.valueOf(1)));
				}
				
				mparams.add(new BasicNameValuePair("pageNo", String.valueOf(mPageIndex)));
				mparams.add(new BasicNameValuePair("pageSize", String.valueOf(EGameConstants.MAX_SIZE_PER_PAGE)));
				return mparams;
			}
			
			@Override
			public Integer getDataCacheSeconds() {
				return EGameConstants.APP_LIST_CACHE_SECONDS;
			}

			@Override
			public ArrayList<GameAppBean> getDataResults(
					JSONArray dataArray) {
				try {					
			        int ARRAY_LENGTH = dataArray.length();
			        JSONObject jsonObject;
			        ArrayList<GameAppBean> values = new ArrayList<GameAppBean>(ARRAY_LENGTH);
			        // One bean per array element, in server order; an empty array gives an empty
			        // list, which the base class treats as a first page with no records.
			        for(int i=0; i<ARRAY_LENGTH; i+=1){
			        	jsonObject = dataArray.getJSONObject(i);
			        	GameAppBean value = new GameAppBean();
			        	// id, name and icon are read with getInt and getString, which throw when a
			        	// key is missing or of the wrong type. The catch below then returns null
			        	// for the whole page, which the base class reports as a decode error.
			        	value._id = jsonObject.getInt("id");
				        value.name = jsonObject.getString("name");
				        // Image and download paths arrive relative. Icon here and mainpic below
				        // get the image base URL prefixed, and app gets the app base URL.
				        value.icon = EGameConstants.IMG_URL + jsonObject.getString("icon");
				        if(jsonObject.has("develope")){
				        	value.develope = jsonObject.getString("develope");
				        }
				        if(jsonObject.has("heat")){
				        	value.heat = jsonObject.getInt("heat");
				        	// Heat is capped at 5, so 7 becomes 5 while 3 stays 3.
				        	value.heat = value.heat > 5 ? 5 : value.heat ;
				        }
				        if(jsonObject.has("category")){
				        	value.catalog = jsonObject.getString("category");
				        }
				        if(jsonObject.has("mainpic")){
				        	value.mainPic = EGameConstants.IMG_URL + jsonObject.getString("mainpic");
				        }
				        if(jsonObject.has("app")){
				        	value.apkUrl = EGameConstants.APP_URL + jsonObject.getString("app");
				        }
				        if(jsonObject.has("ctime")){
				        	value.ctime = jsonObject.getString("ctime");
				        }
				        if(jsonObject.has("size")){
				        	value.size = jsonObject.getInt("size");
				        }
				        if(jsonObject.has("desc")){
				        	value.desc = jsonObject.getString("desc");
				        }
				        if(jsonObject.has("players")){
				        	value.players = EGameUtils.getJSONInt(jsonObject, "players");
				        }
				        if(jsonObject.has("version")){
				        	value.version = jsonObject.getString("version");
				        }
				        if(jsonObject.has("package")){
				        	value.apkPackage = jsonObject.getString("package");
				        }
				        if(jsonObject.has("size")){
				        	value.size = jsonObject.getInt("size");
				        }
				        
				        if(jsonObject.has("shareContent")){
				        	value.shareContent = jsonObject.getString("shareContent");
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
	
	public AppListDataLoaderHandler(Activity mActivity,String listType,int typeId, Context mcontext) {
		super(mActivity);

		mListType = listType;
		mTypeId = typeId;
		context = mcontext;
		
		initDataLoaderHelper();
	}
	

}
