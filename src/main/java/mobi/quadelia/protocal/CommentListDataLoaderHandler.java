/*
 * Loads the comments for one app or one article from the server, one page at a time. The
 * constructor stores the target kind and id, then installs an anonymous DataLoaderHelper in
 * mLoaderHelper. That helper supplies the URL, the request parameters, a cache lifetime, and the
 * conversion of each returned JSON array into CommentBean objects. The page number is worked out
 * again from the rows already held each time parameters are built, so the handler keeps no
 * separate paging counter in step.
 */
package mobi.quadelia.protocal;

import android.app.Activity;

import java.util.ArrayList;

import mobi.quadelia.bean.CommentBean;
import mobi.quadelia.util.EGameConstants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListDataLoaderHandler extends BaseListDataLoaderHandler<CommentBean>
{

	public static final int COMMENT_TYPE_APP = 0;
	public static final int COMMENT_TYPE_ARTICLE = 1;
	public int id;
	/**
	 * Compared only with COMMENT_TYPE_APP, so any other value, not just COMMENT_TYPE_ARTICLE, asks
	 * for article comments.
	 */
	public int type = 0;

	/**
	 * 当前页号
	 */
	public int mPageIndex = 0;
	
	public CommentListDataLoaderHandler(Activity activity, int type, int id)
	{
		super(activity);
		this.type = type;
		this.id = id;
		initDataLoaderHelper();
	}
	
	/**
	 * 初始化监听器
	 */
	private void initDataLoaderHelper()
	{
		mLoaderHelper = new DataLoaderHelper<CommentBean>()
		{
			@Override
			public String getDataLoadUrl()
			{
				return EGameConstants.SERVER_URL;
			}

			@Override
			public ArrayList<NameValuePair> getDataLoadParams(boolean refresh)
			{
				// The page after the rows loaded so far: 1 first, then 2, 3 and so on, and a
				// failed page is asked for again on reload.
				mPageIndex = getValues().size() / EGameConstants.MAX_SIZE_PER_PAGE + 1;
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Example: type 0 with id 42 sends method=appCommentList and appId=42, while type
				// 1 with the same id sends articleCommentList and articleId=42.
				if(type == COMMENT_TYPE_APP){
					params.add(new BasicNameValuePair("method", "appCommentList"));
					params.add(new BasicNameValuePair("appId", String.valueOf(id)));
				}else{
					params.add(new BasicNameValuePair("method", "articleCommentList"));
					params.add(new BasicNameValuePair("articleId", String.valueOf(id)));
				}
				params.add(new BasicNameValuePair("pageSize", String.valueOf(EGameConstants.MAX_SIZE_PER_PAGE)));
				params.add(new BasicNameValuePair("pageNo", String.valueOf(mPageIndex)));
				return params;
			}

			@Override
			public Integer getDataCacheSeconds()
			{
				return EGameConstants.COMMENT_CACHE_SECONDS;
			}

			@Override
			public ArrayList<CommentBean> getDataResults(JSONArray dataArray)
			{
				try
				{
					int count = dataArray.length();
					ArrayList<CommentBean> dataResults = new ArrayList<CommentBean>(count);
					JSONObject dataItemObject;
					for (int i = 0; i < count; i++)
					{
						dataItemObject = dataArray.getJSONObject(i);
						CommentBean item = new CommentBean();
						// Each key is read with getInt or getString, which throw when the key is
						// missing or cannot be converted. One bad item sends control to the catch
						// below, which returns null for the whole page instead of the items parsed
						// so far.
						item._id = dataItemObject.getInt("id");
						item.content = dataItemObject.getString("content");
						item.grade = dataItemObject.getInt("grade");
						item.ctime = dataItemObject.getString("ctime");
						item.nickName = dataItemObject.getString("nickName");
						// The server's "photo" and "photoUrl" fields fill face and faceUrl.
						item.face = dataItemObject.getInt("photo");
						item.faceUrl = dataItemObject.getString("photoUrl");
						
						dataResults.add(item);
					}
					return dataResults;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}
}
