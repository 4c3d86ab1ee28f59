/*
 * Requests one page of articles of a given type from the server and maps the JSON list into
 * ArticleBean rows for BaseListDataLoaderHandler to page through. The topRecommend flag set at
 * construction chooses both the server method and the cache lifetime. A positive appId adds an
 * appId parameter to the query. Page numbers follow from how many rows the base class already
 * holds.
 */
package mobi.quadelia.protocal;

import android.app.Activity;

import java.util.ArrayList;

import mobi.quadelia.bean.ArticleBean;
import mobi.quadelia.util.EGameConstants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListDataLoaderHandler extends BaseListDataLoaderHandler<ArticleBean> {
	
	public static class ArticleType{
		public final static int NEWS_ARTICLE		= 1;//游戏头条
		public final static int EVALUATION_ARTICLE	= 2;//游戏评测
		public final static int STRATEGY_ARTICLE	= 3;//游戏攻略
	} 
	
	/**
	 * Sent as the type parameter on every request; ArticleType holds named values for it.
	 */
	public int articleTypeId;
	public boolean topRecommend = false;
	public int mPageIndex = 0;
	
	/**
	 * Zero or less means the request carries no appId parameter.
	 */
	public int appId = 0;
	
	public ArticleListDataLoaderHandler(Activity mActivity,int articleTypeId,int appId,boolean topRecommend) {
		super(mActivity);

		this.articleTypeId = articleTypeId;
		this.topRecommend = topRecommend;
		this.appId = appId;
		
		// The helper is installed last, after the fields it reads are set.
		initDataLoaderHelper();
	}
	
	private void initDataLoaderHelper(){
		mLoaderHelper = new DataLoaderHelper<ArticleBean>() {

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
				// articleTopList is used for the top-recommended set and articleList otherwise;
				// the same flag picks the cache time below.
				if(topRecommend){
					mparams.add(new BasicNameValuePair("method", "articleTopList"));
				}else{
					mparams.add(new BasicNameValuePair("method", "articleList"));
				}
				
				mparams.add(new BasicNameValuePair("type", String.valueOf(articleTypeId)));
				if(appId > 0){
					mparams.add(new BasicNameValuePair("appId", String.valueOf(appId)));
				}
				
				mparams.add(new BasicNameValuePair("pageSize", String.valueOf(EGameConstants.MAX_SIZE_PER_PAGE)));
				mparams.add(new BasicNameValuePair("pageNo", String.valueOf(mPageIndex)));
				return mparams;
			}
			
			@Override
			public Integer getDataCacheSeconds() {
				return topRecommend ? EGameConstants.ARTICLE_GALLARY_CACHE_SECONDS : EGameConstants.ARTICLE_LIST_CACHE_SECONDS;
			}

			@Override
			public ArrayList<ArticleBean> getDataResults(
					JSONArray dataArray) {
				try {					
			        int ARRAY_LENGTH = dataArray.length();
			        JSONObject jsonObject;
			        ArrayList<ArticleBean> values = new ArrayList<ArticleBean>(ARRAY_LENGTH);
			        // One bean per array element, in server order; an empty array yields an empty
			        // list rather than an error.
			        for(int i=0; i<ARRAY_LENGTH; i+=1){
			        	jsonObject = dataArray.getJSONObject(i);
			        	ArticleBean bean = new ArticleBean();
			        	// id, icon, content, title and ctime are required. If any is missing, the
			        	// outer catch returns null for the whole page, which the base class
			        	// reports as a decode error.
			        	bean._id = jsonObject.getInt("id");
			        	bean.icon = EGameConstants.IMG_URL + jsonObject.getString("icon");
			        	bean.content =  jsonObject.getString("content");
			        	bean.title = jsonObject.getString("title");
			        	bean.ctime = jsonObject.getString("ctime");
				        if(jsonObject.has("attentions")){
				        	// An attentions value that is present but not a number falls back to 0
				        	// instead of failing the page.
				        	try{
				        		bean.attentions = jsonObject.getInt("attentions");
				        	}catch (JSONException e) {
				        		bean.attentions = 0;
							}
				        }
			        	values.add(bean);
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
