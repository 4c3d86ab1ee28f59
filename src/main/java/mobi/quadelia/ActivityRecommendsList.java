/*
 * Lists recommended apps under a header carousel of three top recommendations. In lite SDK mode, a
 * title bar offers back, a button opening ActivityMyGames, and a download badge; otherwise the
 * title bar is hidden. init inflates the carousel header and starts an asynchronous, cached
 * request whose callback fills the ViewFlow and starts its auto-play. The list pages through
 * AppListPageableAdapter backed by AppListDataLoaderHandler, and a tapped row opens
 * GameInfoActivity with that app's id and name. onStart and onStop pause and resume the carousel,
 * using isGalleryRun.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.quadelia.adapter.ViewFlowAdapter;
import mobi.quadelia.bean.GameAppBean;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.page.AppListPageableAdapter;
import mobi.quadelia.protocal.AppListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.CircleFlowIndicator;
import mobi.quadelia.widget.HeadNoScrollListView;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.ViewFlow;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecommendsList extends Activity{

	private Context mContext;

	/**
	 * Carousel header, inflated in init; it must exist before the list receives it as header and
	 * no-scroll view.
	 */
	private RelativeLayout flowLayout;
	private ViewFlow viewFlow;
	private CircleFlowIndicator indic;
	private GalHttpRequest request;
	/**
	 * True while the carousel timer is running; it is set by the load callback and toggled by
	 * onStart and onStop.
	 */
	private boolean isGalleryRun = false;
	/**
	 * Exists only in lite SDK mode and stays null otherwise, which setMyGameDownloadNum checks
	 * first.
	 */
	private TextView mTextViewDownloadNum;
	/**
	 * Holds the loaded app entries; item clicks read their data from it.
	 */
	private AppListDataLoaderHandler handler;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        J7Control.getIntence(this).isOrientation(this);
    	setContentView(EGameUtils.findId(this, "j7_ac_recommend_app_list", "layout"));
        mContext = this;

        MarqueeTextView tv = (MarqueeTextView)findViewById(
				EGameUtils.findId(this, "j7_catalog_name", "id"));
        tv.setText(mContext.getResources().getString(
				EGameUtils.findId(this, "j7_more_recommend", "string")));
        if(EGameConstants.isLiteSdk()) {
        	Button bt = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back", "id"));
            bt.setOnClickListener(new Button.OnClickListener(){
                public void onClick(View v) {
                    ActivityRecommendsList.this.finish();
                }
            });
            Button signoffBt = (Button) findViewById(EGameUtils.findId(this, "j7_signoff", "id"));
            signoffBt.setText(mContext.getResources().getString(
    				EGameUtils.findId(this, "j7_title_my_games", "string")));
            signoffBt.setOnClickListener(new Button.OnClickListener(){
                public void onClick(View v) {
                	Intent intent = new Intent(ActivityRecommendsList.this, ActivityMyGames.class);
                    startActivity(intent);
                }
            });
            mTextViewDownloadNum = (TextView) findViewById(EGameUtils.findId(this,
            		"j7_tab_label_num", "id"));
        } else {
        	findViewById(EGameUtils.findId(this, "j7_title", "id")).setVisibility(View.GONE);
        }
        // init must run first because the next lines hand flowLayout to the list.
        init();
        HeadNoScrollListView mList = (HeadNoScrollListView) findViewById(EGameUtils.findId(this, "j7_list", "id"));
        mList.setNoScrollView(flowLayout);
        // The header is added before setAdapter, as older ListView versions require, and passing
        // false makes it unselectable.
        mList.addHeaderView(flowLayout, null, false);
        handler = new AppListDataLoaderHandler(this, "recommendList", 0, mContext);
        AppListPageableAdapter apa = new AppListPageableAdapter(mList, this,
        		EGameUtils.findId(this, "j7_loading", "layout"),
        		EGameUtils.findId(this, "j7_reloading", "layout"),
        		handler);
        mList.setSelector(EGameUtils.findId(this,
				"j7_list_selector_background", "drawable"));
        mList.setAdapter(apa);
        mList.setOnScrollListener(apa);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 is the carousel header, so list rows are offset by one; position 3 maps to
				// entry 2 of the handler's values.
				if	(position == 0) {
					return; 
				} else {
					ArrayList<GameAppBean> gameAppList = handler.getValues();
					GameAppBean ga = gameAppList.get(position - 1);
					Intent i = new Intent(ActivityRecommendsList.this, GameInfoActivity.class);
					i.putExtra("id", ga._id);
					i.putExtra("name", ga.name);
					startActivity(i);
				}
				
				
			}
		});

    }
	

	@Override
	protected void onResume() {
		super.onResume();
		// The badge is refreshed on every return to this screen.
		setMyGameDownloadNum(false);
	}
	
	public void setMyGameDownloadNum(boolean updataEntry) {
		// 非精简版没有下载数量角标
		if (mTextViewDownloadNum == null) {
			return;
		}
		// Unlike the tab screen's version, a zero count with updataEntry false hides the badge. A
		// count of 0 with updataEntry true shows "1", and counts above 9 show "N".
		int num = EGameUtils.getDockedDownloadNum(this);
		if (num == 0 && !updataEntry) {
			mTextViewDownloadNum.setVisibility(View.GONE);
		}
		if (num > 0 || updataEntry) {
			if (updataEntry) {
				num++;
			}
			mTextViewDownloadNum.setVisibility(View.VISIBLE);
			if (num > 9) {
				mTextViewDownloadNum.setText("N");
			} else {
				mTextViewDownloadNum.setText(num + "");
			}
		}
	}
	
	private void init() {
		this.flowLayout = (RelativeLayout)this.getLayoutInflater().inflate(
				EGameUtils.findId(this, "j7_gallery_flow_layout", "layout"),
				null, false);
		loadTopShow();
	}
	
	/**
	 * Appends each pair to SERVER_URL as name=value followed by '&', so the URL ends with
	 * "pageNo=1&".
	 */
	private String getRecommandApp() {
		String url_request = EGameConstants.SERVER_URL;
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("method", "recommendTopList" ));
		paramList.add(new BasicNameValuePair("type", "0"));
		// Three items per page matches the three entries loadTopShow reads.
		paramList.add(new BasicNameValuePair("pageSize", 3+""));
		paramList.add(new BasicNameValuePair("pageNo", 1+""));
		if(paramList.size() > 0) {
    		for(NameValuePair nvp:paramList) {
    			url_request += nvp.getName() + "=" + nvp.getValue() + "&";
    		}
    	}
		return url_request;
	}
	
	private void loadTopShow() {
		request = GalHttpRequest.requestWithURL(mContext,
				getRecommandApp());
		request.setCacheEnable(true);
		request.setCacheExpire(EGameConstants.RECOMMEND_GALLARY_CACHE_SECONDS);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			public void textLoaded(String result) {

				// A null result leaves the header without a working carousel, and isGalleryRun
				// stays false.
				if(result != null) {
					try {
						GameAppBean[] top3List = null;
						JSONObject objTemp = new JSONObject(result);
						JSONArray array = objTemp.getJSONObject("data").getJSONArray("list");
						// Exactly three entries are read; if the list holds fewer, getJSONObject
						// throws a JSONException, which is caught below, and the carousel is never
						// started.
						top3List = new GameAppBean[3];
						for (int i = 0; i < top3List.length; i++) {
							JSONObject obj = array.getJSONObject(i);
							GameAppBean gamebean = new GameAppBean();
							// The server gives the icon as a path, which is prefixed with IMG_URL.
							gamebean.icon = EGameConstants.IMG_URL + 
								obj.getString("icon");
							gamebean.name = obj.getString("name");
							gamebean._id = obj.getInt("id");
							top3List[i] = gamebean;
						}
						
						int count = top3List.length;
						String[] iconUrl = new String[count];
						int[] ids = new int[count];
						String[] names = new String[count];
						for (int i = 0; i < top3List.length; i++) {
							iconUrl[i] = top3List[i].icon;
							ids[i] = top3List[i]._id;
							names[i] = top3List[i].name;
						}
						viewFlow = (ViewFlow) flowLayout.findViewById(EGameUtils.findId(ActivityRecommendsList.this,
								"j7_viewflow", "id"));
						indic = (CircleFlowIndicator) flowLayout
								.findViewById(EGameUtils.findId(ActivityRecommendsList.this,
										"j7_viewflowindic", "id"));
						viewFlow.setmSideBuffer(ids.length); // 实际图片数量
						viewFlow.setFlowIndicator(indic);
						viewFlow.setTimeSpan(4500L);
						viewFlow.setAdapter(new ViewFlowAdapter(mContext,
								iconUrl, ids , names , true , true , true));
						viewFlow.setSelection(15501); // 设置初始位置
						// The flag is set before the timer starts so that onStop stops it.
						isGalleryRun = true;
						viewFlow.startAutoFlowTimer(); // 启动自动播放
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is handled only in lite SDK mode; otherwise every key returns false unhandled.
		if(EGameConstants.isLiteSdk() && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return false;
		}
	};
	
	protected void onStop() {
		// The timer is stopped only if it was marked as running, so a failed load needs no
		// cleanup.
		if (isGalleryRun) {
			viewFlow.stopAutoFlowTimer(); // 停止自动播放
			isGalleryRun = false;
		}
		super.onStop();
	}
	
	protected void onStart() {
		// This restarts the timer when the screen becomes visible again; before the load callback
		// has run, viewFlow is null and the callback starts the timer itself.
		if(!isGalleryRun && viewFlow != null) {
			viewFlow.startAutoFlowTimer(); // 启动自动播放
			isGalleryRun = true;
		}
		super.onStart();
	}
}
