/*
 * Shows the detail page for one game, whose id comes from the launching intent's "id" extra.
 * onCreate builds the views, then infoLoad requests the "appDetail" record. On a result of 1, the
 * callback fills the name, version, size, description, stars, three screenshots and icon. It also
 * hands a share string to the parent activity, gives the download button a LocalAppBean and saves
 * that bean's fields to preferences. Any failure goes through infoError, which hides the content
 * and shows the reload button. Touches on the screenshot flipper go through the gesture detector
 * so a horizontal fling changes the picture.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import mobi.quadelia.bean.GameAppBean;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.DownloadButton;
import mobi.quadelia.widget.EllipsizeText;
import mobi.quadelia.widget.ViewFlipperLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏介绍页面
 */
public class GameIntroduceActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener {
	private LinearLayout linearLayout1, linearLayout_star;
	private ImageView imgIcon;
	private TextView tv_game_name, tv_game_size, tv_version, tv_expand;
	private EllipsizeText tv_desc;
	private Button btn_reload;
	private DownloadButton btn_game_download;
	private ViewFlipperLayout viewFlipperLayout;
	private ViewFlipper viewFlipper;
	private Context mContext;
	private GestureDetector mDetector;
	// 游戏组件用到的类的定义
	private GameAppBean mGameAppBean;
	/**
	 * MIN_LINES is the line count at or below which the description is short enough that the
	 * expand link is hidden.
	 */
	private int MAX_LINES = 100, MIN_LINES = 4;
	private GalHttpRequest request;
	private GameInfoActivity mGameInfoActivity;
	private AccountManager accountManager;

	private LocalAppBean downloadApp = new LocalAppBean();
	/**
	 * 异步图片加载类
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * RESULT_OK here is this class's own field, equal to 1, and hides Activity.RESULT_OK inside
	 * this class; DESC_EXPAND and DES_SHRINK_SHOW are the message codes the handler handles.
	 */
	private int RESULT_OK = 1, DESC_EXPAND = 1, DES_SHRINK_SHOW = 2;

	/**
	 * 请求的返回值
	 */
	private int requesetResult;

	ProgressBar progressBar_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//方向
		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(GameIntroduceActivity.this,
				"j7_game_introduce", "layout"));
		mGameAppBean = new GameAppBean();
		// The id must be set before infoLoad, because it is placed in the request URL; an intent
		// without the "id" extra yields 0 from Bundle.getInt.
		mGameAppBean._id = getGameID();
		// 添加手势识别
		mDetector = new GestureDetector(this);
		initWidget();
		// mContext is assigned before infoLoad because infoLoad reads it for the package-name
		// check and infoError uses it for the toast.
		mContext = this;
		infoLoad();
		mGameInfoActivity = (GameInfoActivity) getParent();
		accountManager = AccountManager.getInstance(GameIntroduceActivity.this);
	}

	private void initWidget() {
		linearLayout1 = (LinearLayout) findViewById(EGameUtils.findId(this,
				"j7_linearlayout_1", "id"));
		linearLayout_star = (LinearLayout) findViewById(EGameUtils.findId(this,
				"j7_linearlayout_stars", "id"));
		btn_reload = (Button) findViewById(EGameUtils.findId(this,
				"j7_btn_reload", "id"));
		btn_reload.setOnClickListener(this);

		// 图片区域
		viewFlipperLayout = (ViewFlipperLayout) findViewById(EGameUtils
				.findId(this, "j7_viewflipper_3", "id"));
		viewFlipper = (ViewFlipper) viewFlipperLayout.findViewById(EGameUtils
				.findId(this, "j7_viewflipper", "id"));
		viewFlipper.setOnTouchListener(this);// 手势监视
		// 图片区域结束区域,及控制部分

		imgIcon = (ImageView) findViewById(EGameUtils.findId(this,
				"j7_imgIcon", "id"));
		tv_game_name = (TextView) findViewById(EGameUtils.findId(this,
				"j7_tv_game_name", "id"));
		tv_game_size = (TextView) findViewById(EGameUtils.findId(this,
				"j7_tv_game_size", "id"));
		tv_version = (TextView) findViewById(EGameUtils.findId(this,
				"j7_tv_game_version", "id"));
		tv_desc = (EllipsizeText) findViewById(EGameUtils.findId(this,
				"j7_tv_desc", "id"));
		tv_expand = (TextView) findViewById(EGameUtils.findId(this,
				"j7_tv_expand", "id"));
		// 设置tv_expand文字为下划线形
		tv_expand.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// 去除文字锯齿
		tv_expand.getPaint().setAntiAlias(true);
		// 点击事件
		tv_expand.setOnClickListener(this);

		progressBar_loading = (ProgressBar) findViewById(EGameUtils.findId(this,
				"j7_progress_game_introduce", "id"));

		// EllipsizeText reports its line count here; at 4 lines or fewer the expand link is hidden
		// through the handler rather than directly.
		tv_desc.setOnLineListener(new EllipsizeText.OnTextViewLineListener() {

			public void getLines(int line) {
				EGameUtils.getLog("e", "", "line = " + line);
				if (line <= MIN_LINES) {
					sendMsg(DES_SHRINK_SHOW);
				}
			}
		});
	}

	/**
	 * 获取游戏ID
	 * 
	 * @return
	 */
	private int getGameID() {
		return getIntent().getExtras().getInt("id");
	}

	/**
	 * 游戏详情信息请求
	 */
	private void infoLoad() {
		// Content is hidden and the spinner shown until the callback either fills the page or
		// calls infoError.
		linearLayout1.setVisibility(View.GONE);
		progressBar_loading.setVisibility(View.VISIBLE);
		String requestType = "appDetail";
		// For an id of 42 the URL is SERVER_URL followed by "method=appDetail&appId=42".
		String requestUrl = EGameConstants.SERVER_URL + "method=" + requestType
				+ "&appId=" + mGameAppBean._id;

		// For one specific host package name, the query gains "&embededType=1".
		if(EGameUtils.getPackageName(mContext).equals("com.embeded.imodjoy7")){
			requestUrl += "&embededType=1";
		}	
			
		
		request = GalHttpRequest.requestWithURL(GameIntroduceActivity.this,
				requestUrl);
		// Responses are cached for APP_DETAIL_CACHE_SECONDS, so reopening the same game within
		// that time can skip the network.
		request.setCacheEnable(true);
		request.setCacheExpire(EGameConstants.APP_DETAIL_CACHE_SECONDS);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			public void textLoaded(String text) {
				try {
					// A null text, unparsable JSON, a result other than 1 and any JSONException
					// from a missing required key all end in infoError.
					if (text != null) {
						JSONObject entries = null;
						try {
							entries = new JSONObject(text);
						} catch (Exception e) {
							EGameUtils.getLog("e", "GameIntroduce",
									"e = " + e.getMessage());
							infoError();
							return;
						}
						requesetResult = EGameUtils.getJSONInt(entries,
								"result");
						if (requesetResult == RESULT_OK) {
							JSONObject jsonObject = entries
									.getJSONObject("data");
							mGameAppBean.name = jsonObject.getString("name");
							mGameAppBean.desc = jsonObject.getString("desc");
							mGameAppBean.size = EGameUtils.getJSONInt(
									jsonObject, "appSize");
							mGameAppBean.icon = jsonObject.getString("icon");
							mGameAppBean.heat = EGameUtils.getJSONInt(
									jsonObject, "heat");
							mGameAppBean.version = EGameUtils
									.getMarketVersion(EGameUtils
											.getJSONString(jsonObject, "version"));

							mGameAppBean.shareContent = EGameUtils
									.getJSONString(jsonObject, "shareContent");
							// Always exactly three screenshots, read from keys pic1, pic2 and pic3
							// and each prefixed with IMG_URL; a missing key throws and lands in
							// the JSONException handler.
							String[] picBeans = new String[3];
							for (int i = 0; i < picBeans.length; i++) {
								picBeans[i] = EGameConstants.IMG_URL
										+ jsonObject.getString("pic" + (i + 1));
							}

							viewFlipperLayout.setImageAppDisplay(picBeans);
							
							// app下载链接
							downloadApp.appId = EGameUtils.getJSONInt(
									jsonObject, "id");

							downloadApp.name = mGameAppBean.name;
							// With a name of "Foo" the local file path becomes MEMORY +
							// "games/Foo.apk".
							downloadApp.apkName = EGameConstants.MEMORY
									+ "games/" + downloadApp.name + ".apk";

							downloadApp.iconUrl = EGameConstants.IMG_URL
									+ mGameAppBean.icon;

							downloadApp.size = mGameAppBean.size;
							// The optional keys heat, app, version and package are copied only
							// when present, so absent ones leave the bean's previous values.
							if (jsonObject.has("heat")) {
								downloadApp.grade = EGameUtils.getJSONInt(
										jsonObject, "heat");
							}
							if (jsonObject.has("app")) {
								downloadApp.apkUrl = EGameConstants.APP_URL
										+ jsonObject.getString("app");
							}
							
							if(jsonObject.has("version")){
								downloadApp.version = jsonObject.getString("version");
							}

							if (jsonObject.has("package")) {
								downloadApp.apkPackage = jsonObject
										.getString("package");
							}

							// With shareContent S, appId 42 and user id 7 the string is S +
							// PRODUCT + "/s/42/7"; the parent tab activity and the download bean
							// both receive it.
							String shareString = mGameAppBean.shareContent
									+ EGameConstants.PRODUCT + "/s/"
									+ downloadApp.appId + "/"
									+ accountManager.getUserId();
							mGameInfoActivity.initShareInfo(shareString);

							downloadApp.share = shareString;

							btn_game_download = (DownloadButton) findViewById(EGameUtils
									.findId(GameIntroduceActivity.this,
											"j7_action", "id"));

							// The download button is looked up only after the bean is complete, so
							// it never gets an app without the parsed URL and package.
							btn_game_download.setApp(downloadApp);

							// 保存数据
							SharedPreferences preferences = getSharedPreferences(
									"egame_preference", Context.MODE_PRIVATE);
							// Each field is committed in its own edit under "egame_preference", so
							// the most recently loaded game overwrites the previous one's values.
							preferences
									.edit()
									.putInt("appId",
											downloadApp.appId).commit();
							preferences.edit()
									.putString("name",
											downloadApp.name).commit();
							preferences
									.edit()
									.putString("apkName",
											downloadApp.apkName).commit();
							preferences
									.edit()
									.putString("iconUrl",
											downloadApp.iconUrl).commit();
							preferences
									.edit()
									.putInt("size",
											downloadApp.size).commit();
							preferences
									.edit()
									.putInt("grade",
											downloadApp.grade).commit();
							preferences
									.edit()
									.putString("apkUrl",
											downloadApp.apkUrl).commit();
							preferences
									.edit()
									.putString("version",
											downloadApp.version).commit();
							preferences
									.edit()
									.putString("apkPackage",
											downloadApp.apkPackage).commit();

							String imageUrl = EGameConstants.IMG_URL
									+ mGameAppBean.icon;
							// loadDrawable returns a drawable at once when one is available;
							// otherwise the placeholder is shown below and the callback sets the
							// real icon later, again falling back to the placeholder on null.
							Drawable cachedImage = asyncImageLoader
									.loadDrawable(imageUrl, mContext, true,
											new AsyncImageLoader.ImageCallback() {

												public void imageLoaded(
														Drawable imageDrawable,
														String imageUrl) {
													ImageView imageViewUrl = (ImageView) findViewById(EGameUtils
															.findId(GameIntroduceActivity.this,
																	"j7_imgIcon",
																	"id"));
													if (imageDrawable != null) {
														imageViewUrl
																.setImageDrawable(imageDrawable);
													} else {
														imageViewUrl
																.setImageResource(EGameUtils
																		.findId(GameIntroduceActivity.this,
																				"j7_holderimage_small",
																				"drawable"));
													}
												}
											});
							if (cachedImage == null) {
								imgIcon.setImageResource(EGameUtils.findId(
										GameIntroduceActivity.this,
										"j7_holderimage_small", "drawable"));
							} else {
								imgIcon.setImageDrawable(cachedImage);
							}

							tv_game_name.setText(mGameAppBean.name);
							tv_version.setText(String.format(getString(
									EGameUtils.findId(GameIntroduceActivity.this,
											"j7_game_version", "string")),
									mGameAppBean.version));
							GameInfoToShrink(mGameAppBean.desc, tv_desc);

							tv_game_size.setText(getString(EGameUtils.findId(
									GameIntroduceActivity.this,
									"j7_game_size", "string"))
									+ EGameUtils.appSize(mGameAppBean.size));
							// Cases fall through on purpose: a heat of 3 fills j7_star2, j7_star1
							// and j7_star0, a heat of 5 fills all five, and any value outside 1 to
							// 5 changes no star.
							switch (mGameAppBean.heat) {
							case 5:
								((ImageView) linearLayout_star
										.findViewById(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star4", "id")))
										.setImageResource(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star_all3", "drawable"));
							case 4:
								((ImageView) linearLayout_star
										.findViewById(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star3", "id")))
										.setImageResource(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star_all3", "drawable"));
							case 3:
								((ImageView) linearLayout_star
										.findViewById(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star2", "id")))
										.setImageResource(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star_all3", "drawable"));
							case 2:
								((ImageView) linearLayout_star
										.findViewById(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star1", "id")))
										.setImageResource(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star_all3", "drawable"));
							case 1:
								((ImageView) linearLayout_star
										.findViewById(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star0", "id")))
										.setImageResource(EGameUtils.findId(
												GameIntroduceActivity.this,
												"j7_star_all3", "drawable"));
							default:
								break;
							}
							// This return skips the infoError call below, which is reached only
							// when the result differs from 1.
							linearLayout1.setVisibility(View.VISIBLE);
							progressBar_loading.setVisibility(View.GONE);
							return;
						}
						infoError();
					} else {
						infoError();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					infoError();
				}

			}
		});
	}

	/**
	 * 游戏报错,网络连接失败
	 */
	private void infoError() {
		btn_reload.setVisibility(View.VISIBLE);
		linearLayout1.setVisibility(View.GONE);
		progressBar_loading.setVisibility(View.GONE);
		if (request != null) {
			// Clears this request's cached data, so a reload does not just reuse the same failed
			// response.
			request.clearCache();
		}
		Toast.makeText(mContext,
				getResources().getString(EGameUtils.findId(this,
						"j7_network_error", "string")), Toast.LENGTH_SHORT)
				.show();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onClick(View v) {

		int id = v.getId();
		// Resource ids are resolved by name at runtime, so a switch on constants is not possible
		// and the id is compared in an if chain.
		if (id == EGameUtils.findId(this, "j7_btn_reload", "id")) {
			btn_reload.setVisibility(View.GONE);
			// Reload hides its own button first; infoError shows it again if this attempt also
			// fails.
			infoLoad();
		} else if (id == EGameUtils.findId(this, "j7_tv_expand", "id")) {
			sendMsg(DESC_EXPAND);
		}

	}

	protected void onPause() {
		super.onPause();
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DESC_EXPAND) {
				// 展开文字
				tv_expand.setVisibility(View.INVISIBLE);
				// Expanding removes the line cap by setting a very large maximum and hides the
				// link, which is never shown again on this page.
				tv_desc.setMaxLines(9999);
			} else if (msg.what == DES_SHRINK_SHOW) {
				// 文字较短,隐藏展开按钮
				tv_expand.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * 描述缩放
	 * 
	 * @param content
	 * @param textView
	 */
	private void GameInfoToShrink(String content, TextView textView) {
		// Setting the text triggers the EllipsizeText line callback, which decides whether the
		// expand link stays visible.
		tv_desc.setText(content);
	}

	private void sendMsg(int i) {
		// Posting through the handler runs the view change on the main thread after the current
		// layout or click finishes.
		Message msg = handler.obtainMessage();
		msg.what = i;
		msg.sendToTarget();
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only the horizontal start and end points matter: a finger moving leftward calls
		// showLeft, rightward calls showRight, and no horizontal movement leaves the event
		// unconsumed.
		if (e1.getX() > e2.getX()) {
			viewFlipperLayout.showLeft();
		} else if (e1.getX() < e2.getX()) {
			viewFlipperLayout.showRight();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 手势识别
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		// Only the screenshot flipper feeds the gesture detector; returning its result lets a
		// recognised fling consume the touch.
		if (id == EGameUtils.findId(this, "j7_viewflipper", "id")) {
			return mDetector.onTouchEvent(event);
		} else {
			return false;
		}
	}
}
