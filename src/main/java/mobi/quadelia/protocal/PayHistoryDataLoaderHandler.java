/*
 * Loads one user's payment history from the server, one page at a time. The constructor keeps the
 * server method name and the user id, then installs a DataLoaderHelper. Its callbacks give the
 * URL, the paging parameters, a cache time of zero seconds, and the parsing of each JSON array
 * into PayHistoryBean objects. As in the other list handlers, the page number comes from how many
 * rows are already held.
 */
package mobi.quadelia.protocal;

import android.app.Activity;

import java.util.ArrayList;

import mobi.quadelia.bean.PayHistoryBean;
import mobi.quadelia.util.EGameConstants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayHistoryDataLoaderHandler extends BaseListDataLoaderHandler<PayHistoryBean> {

	/**
	 * Sent unchanged as the "method" parameter, so the caller's string alone chooses which server
	 * list is returned.
	 */
	private String mListType;
	/**
	 * 当前页号
	 */
	private int mPageIndex = 0;
        private int userId;
	
	private int mTypeId;
	
	public PayHistoryDataLoaderHandler(Activity activity, String listType, int userId){
		super(activity);
		mListType = listType;
		this.userId = userId;
		initDataLoaderHelper();
	}
	
	private void initDataLoaderHelper(){
		mLoaderHelper = new DataLoaderHelper<PayHistoryBean>() {

			@Override
			public String getDataLoadUrl() {
				return EGameConstants.SERVER_URL;
			}

			@Override
			public ArrayList<NameValuePair> getDataLoadParams(boolean refresh) {
				// The page after the rows loaded so far, so a failed page is asked for again.
				mPageIndex = getValues().size() / EGameConstants.MAX_SIZE_PER_PAGE + 1;
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("method", mListType));
				// The user id is joined to an empty string to make it text. It is the only value
				// that tells the server whose history to list.
				params.add(new BasicNameValuePair("userId", "" + userId));
				params.add(new BasicNameValuePair("pageNo", String.valueOf(mPageIndex)));
				params.add(new BasicNameValuePair("pageSize", String.valueOf(EGameConstants.MAX_SIZE_PER_PAGE)));
				return params;
			}

			@Override
			public Integer getDataCacheSeconds() {
				return 0;
			}

			@Override
			public ArrayList<PayHistoryBean> getDataResults(JSONArray dataArray) {
				try {
					int count = dataArray.length();
					ArrayList<PayHistoryBean> dataResults = new ArrayList<PayHistoryBean>(count);
					JSONObject  dataItemObject;
					
					for(int i = 0; i < count ; i++){
						dataItemObject = dataArray.getJSONObject(i);
						PayHistoryBean item = new PayHistoryBean();
						// Every field, the amount included, is read as a string. A missing key
						// throws, and the catch returns null for the whole page.
						item.setOrderSerial(dataItemObject.getString("orderId"));
						item.setAmount(dataItemObject.getString("amount"));
						item.setDate(dataItemObject.getString("ctime"));
						item.setPayType(dataItemObject.getString("type"));
						item.setResult(dataItemObject.getString("flag"));
						item.setMerRemark(dataItemObject.getString("reason"));
						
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
