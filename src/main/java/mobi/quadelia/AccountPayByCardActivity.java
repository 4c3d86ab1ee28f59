/*
 * Shows the charge cards a server offers for this device and starts a payment or account charge
 * with the card the user picks. onCreate reads the order from the intent extras and loads the card
 * resource arrays, then loadChargeCardConfig fetches the list asynchronously and posts LOAD_LIST
 * or REFRESH to handler, which fills the ListView and, when a stored last-charge record matches a
 * listed card, slides in a shortcut panel. Picking an "AP", "MO9" or "UPOP" card with an order
 * calls goToPay, whose AccountManager request answers through chargeCallback.alipay, which
 * launches the external payer. That payer's result comes back through mHandler or
 * onActivityResult, is reported with accountChargeResponse, and every Activity in activities is
 * finished. Other card types open a form Activity and pass it the card's limits and formats in a
 * Bundle.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mokredit.payment.MktPayment;
import com.mokredit.payment.MktPluginSetting;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mobi.quadelia.alipay.AlixId;
import mobi.quadelia.alipay.BaseHelper;
import mobi.quadelia.alipay.MobileSecurePayHelper;
import mobi.quadelia.alipay.MobileSecurePayer;
import mobi.quadelia.bean.ChargeCardBean;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.upomp.StarUpompPay;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.CustomServiceBar;
import mobi.quadelia.widget.MarqueeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for its own return and refresh buttons.
 */
public class AccountPayByCardActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Beans built from the server reply; the adapter, the item click listener and
	 * checkLastChargeInfo share this one list, so a list position is an index into it.
	 */
	private List<ChargeCardBean> chargeCardList;// charge card list

	/**
	 * Parallel resource arrays indexed by the zero-based card id (server cardId minus one);
	 * loadChargeCardConfig checks the id only against cardNames, so every array must be at least
	 * as long as cardNames.
	 */
	private int[] cardNoLimits; // card no len limit
	private int[] cardPwdLimits; // card pwd len limit
	private String[] cardNoFomats; // card no format limit
	private String[] cardPwdFormats; // card pwd format limit
	private String[] cardNames; // card name
	/**
	 * Icon drawables read with getResourceId at the same zero-based card id; 0 is stored when an
	 * entry has no resource.
	 */
	private TypedArray imgArray;

	/**
	 * Length of the server list including entries skipped as DISMISS, not the number of beans
	 * kept.
	 */
	private int arraySize;
	/**
	 * Values of the server's "type" field: 1 to 3 choose the badge ChargeAdapter draws, and
	 * DISMISS drops the card from the list.
	 */
	private final int NORMAL = 1;
	private final int RECOMMAND = 2;
	private final int HOT = 3;
	private final int DISMISS = 4;
	/**
	 * Message codes for handler; LOAD_LIST, ANIMATION_SHOW and REFRESH are only compared against
	 * msg.what, so they must stay distinct.
	 */
	private final int LOAD_LIST = 9;
	private TextView textPayAmount;
	private Button btn_return;
	private ListView lv_card;
	private Animation animationIn;
	private Animation animationOut;
	private Animation animationInList;
	private MarqueeTextView tv_title;
	/**
	 * Set to this in onCreate; resource lookups and the adapter use it.
	 */
	public Context mContext;

	/**
	 * Order fields from the launching intent; orderSerial stays null when there were no extras,
	 * which sends direct-pay taps to the charge-only form.
	 */
	private String orderSerial;
	private String productName;
	private String productDesc;
	/**
	 * In hundredths of the shown amount; it is passed unchanged to AccountManager and to the next
	 * screens.
	 */
	private int productPrice;
	private int productId;
	/**
	 * Type code of the payment in flight; it is set just before goToPay and read by goToPay,
	 * accountChargeResponse and onActivityResult.
	 */
	private String spType = "";
	/**
	 * Set by goToPay once a charge is requested; chargeCallback.alipay ignores callbacks while it
	 * is false, and return or back only record "Cancel" while it is false.
	 */
	private boolean isPay = false;

	private CustomServiceBar bar;

	private String mac;
	private int userId;
	/**
	 * Filled from egame_preference by checkLastChargeInfo; lastChargeAmount is compared as a
	 * string against a card's supportAmount entries.
	 */
	private String lastChargeAmount;
	private int lastChargeCardId;
	private RelativeLayout layoutLastCharge;
	/**
	 * The listed card that matches the stored record; initPopwindow only runs after it is set, so
	 * it reads the bean without a null check.
	 */
	private ChargeCardBean lastChargeCardBean;
	/**
	 * Loading dialog created at the end of onCreate and reopened by refresh; handler dismisses it
	 * on both LOAD_LIST and REFRESH.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Payment progress dialog shown after the secure payer accepts a request; closeProgress and
	 * onDestroy dismiss it.
	 */
	private ProgressDialog mProgress = null;
	private Button btnRefresh;
	private String lastChargeType = "";
	private boolean isLastCharge = false;
	/**
	 * Separator for both lists: only the part of spType before the first comma is the type code
	 * (e.g. "AP,x" gives "AP"), and supportAmount is a comma-separated list of amounts.
	 */
	private String hypen = ",";
	private boolean isLastChargeValid = false; // whether last charge is valid
	/**
	 * Milliseconds between the list appearing and the last-charge panel being built.
	 */
	private long ANIMATION_DELAY = 500;
	private int ANIMATION_SHOW = 10;
	private int REFRESH = 11;

	/**
	 * Passed to CustomServiceBar when initWidget builds the bar.
	 */
	private int ScreenHeight = 0;
	/**
	 * Static list replaced in every onCreate with a list holding only the newest instance;
	 * mHandler and onActivityResult finish everything in it once a payment result arrives.
	 */
	public static List<Activity> activities;
	
	private boolean isAlipay = true;
	private AccountManager accountManager;
	/**
	 * Time of the last accepted tap, shared by the list and the last-charge panel so
	 * EGameUtils.isFastDoubleClick can turn away a quick second tap on either.
	 */
	private long lastClickTime = 0;
	
	/**
	 * Created on the main thread during construction, so the async HTTP callback hands results
	 * here with sendMsg and the views are only touched on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The listener and adapter are set before checkLastChargeInfo, so the list works
			// whether or not a record matches; a match posts ANIMATION_SHOW 500 ms later instead
			// of building the panel here.
			if (msg.what == LOAD_LIST) {
				lv_card.setVisibility(View.VISIBLE);
				lv_card.setSelector(EGameUtils.findId(mContext, "j7_articlelist_selector_background", "drawable"));
				setListViewItemClickListener();
				// A fresh adapter is set on every load, always over the shared chargeCardList.
				lv_card.setAdapter(new ChargeAdapter(mContext,chargeCardList));//设置适配器
				progressDialog.dismiss();
				checkLastChargeInfo(chargeCardList);
				if (isLastChargeValid) { // has last charge record
					sendMsg(ANIMATION_SHOW, ANIMATION_DELAY);
				}
			} else if (msg.what == ANIMATION_SHOW) {
				initPopwindow();
			} else if (msg.what == REFRESH) {
				btnRefresh.setVisibility(View.VISIBLE);
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}

	};

	/**
	 * Order matters: getMerchantInfo fills productPrice before initWidget shows it, and initData
	 * loads the resource arrays before the loadChargeCardConfig callback indexes them. The
	 * handler's dismiss is a queued message, so it only runs after onCreate returns, by which time
	 * progressDialog exists.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(this, "j7_charge_platform_1", "layout"));
		mContext = this;
		J7Control.getIntence(mContext).isOrientation(this);
		activities = new ArrayList<Activity>();
		activities.add(this);
		
		
		ScreenHeight = EGameUtils.getScreenHeight(this);
		 
		accountManager = AccountManager.getInstance(mContext);
		mac = accountManager.getMac();
		userId = accountManager.getUserId();
		getMerchantInfo();
		initWidget();
		initData();
		loadChargeCardConfig();
		// Indeterminate and cancelable; handler dismisses it when the list arrives or loading
		// fails.
		progressDialog = ProgressDialog
				.show(
						this,
						getString(EGameUtils.findId(mContext, "j7_loading", "string")),
						getString(EGameUtils.findId(mContext, "j7_waiting", "string")),
						true, true);
	}

	/**
	 * Registered on every start; onDestroy and startMO9Service remove it, so alipay callbacks only
	 * reach this screen while it is registered.
	 */
	protected void onStart() {
		super.onStart();
		// set callback
		accountManager.setAccountChargeCallback(chargeCallback);
	}

	private void initWidget() {
		// productPrice is in hundredths: 1999 / 100.0f is a float near 19.99, and setScale(2,
		// ROUND_HALF_UP) rounds it back to 19.99 before the 元 suffix; with no extras the price is
		// 0 and shows as 0.0元.
		BigDecimal price = new BigDecimal(productPrice / 100.0f);
		textPayAmount = (TextView) findViewById(EGameUtils.findId(this, "j7_txt_pay_detail", "id"));

		textPayAmount.setText(price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
		btn_return = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));
		btn_return.setOnClickListener(this);

		tv_title = (MarqueeTextView) findViewById(EGameUtils.findId(mContext, "j7_catalog_name", "id"));
		tv_title.setText(getString(EGameUtils.findId(mContext, "j7_charge_platform", "string")));

		lv_card = (ListView) findViewById(EGameUtils.findId(mContext, "j7_listview_card", "id"));

		LinearLayout root = (LinearLayout) findViewById(EGameUtils.findId(mContext, "j7_root", "id"));
		bar = new CustomServiceBar(mContext,ScreenHeight);
		root.addView(bar.getBarView());
		btnRefresh = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_refresh", "id"));
		btnRefresh.setOnClickListener(this);
	}

	/**
	 * Return records a "Cancel" flag in egame_preference only if no charge was requested; refresh
	 * hides itself, reopens the loading dialog and fetches the list again.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			if (!isPay) {
				SharedPreferences accountInfo = getSharedPreferences("egame_preference", MODE_PRIVATE);
				accountInfo.edit().putBoolean("Cancel", true).commit();
			}
			finish();
		}else if(id == EGameUtils.findId(mContext, "j7_btn_refresh", "id")){
			btnRefresh.setVisibility(View.GONE);
			progressDialog.show();
			// Beans from this reload are appended to chargeCardList as it stands.
			loadChargeCardConfig();
		}

	}

	/**
	 * The arrays are looked up by name through EGameUtils.findId and must line up entry for entry
	 * by zero-based card id, because loadChargeCardConfig reads the same index from each.
	 */
	private void initData() {
		chargeCardList = new ArrayList<ChargeCardBean>();
		cardNames = getResources().getStringArray(
				EGameUtils.findId(mContext, "j7_paycard_names", "array"));
		cardNoLimits = getResources().getIntArray(
				EGameUtils.findId(mContext, "j7_paycard_num_limits", "array"));
		cardPwdLimits = getResources().getIntArray(
				EGameUtils.findId(mContext, "j7_paycard_pwd_limits", "array"));
		cardNoFomats = getResources().getStringArray(
				EGameUtils.findId(mContext, "j7_paycard_num_format", "array"));
		cardPwdFormats = getResources().getStringArray(
				EGameUtils.findId(mContext, "j7_paycard_pwd_format", "array"));
		imgArray = getResources().obtainTypedArray(
				EGameUtils.findId(mContext, "j7_paycard_icon", "array"));
	}

	/**
	 * Requests the card list for this device's batch id and mac and turns each kept entry into a
	 * ChargeCardBean, then posts LOAD_LIST; a null reply or any JSON error posts REFRESH instead.
	 */
	private void loadChargeCardConfig() {
		String powerJason = null;
		powerJason = "method=" + "getChargeCardInfo"
				+ "&batchId=" + EGameUtils.getFactoryBatchId(mContext) + "&mac="
				+ mac;
		final String requestUrl = EGameConstants.SERVER_URL + powerJason;

		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext,
				requestUrl);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			public void textLoaded(String text) {

				if (text != null) {
					try {
						JSONObject jsonObj = new JSONObject(text);
						JSONObject dataObj = jsonObj.getJSONObject("data");
						JSONArray dataArray = dataObj.getJSONArray("list");
						arraySize = dataArray.length();
						for (int i = 0; i < arraySize; i++) {
							JSONObject jsonObject = dataArray.getJSONObject(i);
							// Entries of type DISMISS are skipped before any other field is read
							// from them.
							if (jsonObject.getInt("type") == DISMISS) {
								continue;
							}
							// Server ids start at 1 and the resource arrays start at 0, so cardId
							// 3 reads index 2 of every array; ids past the end of cardNames are
							// dropped.
							int cardId = jsonObject.getInt("cardId") - 1;
							
							if (cardId < cardNames.length) {
								ChargeCardBean mBean = new ChargeCardBean();
								String supportAmount = jsonObject
										.getString("moneyType");
								mBean.setSupportAmount(supportAmount);
								// This local shadows the field, so loading a list never changes
								// the spType of a payment in flight.
								String spType = jsonObject.getString("spType");
								mBean.setSpType(spType);
								
								
								int displayMode = jsonObject.getInt("type");
								mBean.setDisplayMode(displayMode);
								mBean.setCardId(cardId);
								mBean.setName(cardNames[cardId]);
								mBean.setCardNoLimit(cardNoLimits[cardId]);
								mBean.setCardPwdLimit(cardPwdLimits[cardId]);
								mBean.setCardNoFormat(cardNoFomats[cardId]);
								mBean.setCardPwdFormat(cardPwdFormats[cardId]);
								mBean.setCardIcon(imgArray.getResourceId(cardId,
										0));
								chargeCardList.add(mBean);
							}
						}
						// Posted even when every entry was skipped, so an empty list still
						// replaces the loading dialog.
						sendMsg(LOAD_LIST);
					} catch (JSONException e) {
						e.printStackTrace();
						sendMsg(REFRESH);
					}
				} else {
					// A null text means the request failed, so the refresh button and a network
					// error toast are shown.
					sendMsg(REFRESH);
					Toast.makeText(
							mContext,
							getString(EGameUtils.findId(mContext, "j7_network_error", "string")),
							Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * obtainMessage takes a pooled Message already targeted at handler, so sendToTarget delivers
	 * it on the main thread.
	 */
	private void sendMsg(int flag) {
		Message msg = handler.obtainMessage();
		msg.what = flag;
		msg.sendToTarget();
	}

	/**
	 * Delayed variant; delaytime is in milliseconds.
	 */
	private void sendMsg(int flag, long delaytime) {

		Message msg = new Message();
		msg.what = flag;
		handler.sendMessageDelayed(msg, delaytime);
	}

	/**
	 * Fills and slides in the last-charge shortcut panel; it is only reached after
	 * checkLastChargeInfo has set lastChargeCardBean.
	 */
	private void initPopwindow() {

		// The panel starts 200 pixels and the list 140 pixels above their places, and both slide
		// down to rest over 500 ms.
		animationIn = new TranslateAnimation(0, 0, -200, 0);
		animationInList = new TranslateAnimation(0, 0, -140, 0);
		animationIn.setDuration(500);
		animationInList.setDuration(500);

		// Only the part of spType before the first comma is the type code.
		String type = lastChargeCardBean.getSpType();
		if (type.indexOf(hypen) != -1) {
			type = type.substring(0, type.indexOf(hypen));
		}

		layoutLastCharge = (RelativeLayout) findViewById(EGameUtils.findId(mContext, "j7_layout_lastcharge", "id"));

		// Directly paid types get their own prompt text; card types keep the layout's default
		// text.
		if (type.equals("AP") || type.equals("MO9") || type.equals("UPOP")) {
			TextView txtLastCharge = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_lastcharge", "id"));
			txtLastCharge.setText(getString(EGameUtils.findId(mContext, "j7_last_charge_prompt_other", "string")));

		}
		TextView txtLastCardName = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_lastcardname", "id"));//name
		txtLastCardName.setText(lastChargeCardBean.getName());
		TextView txtLastAmount = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_lastcardamount", "id"));//amount
		txtLastAmount.setText(String.format(
						getString(EGameUtils.findId(mContext, "j7_last_charge_amount_format", "string")),
						lastChargeAmount));
		ImageView imgIcon = (ImageView) findViewById(EGameUtils.findId(mContext, "j7_img_cards", "id"));//icon
		imgIcon.setImageResource(lastChargeCardBean.getCardIcon());

		// A tap repeats the stored choice: direct types pay at once through goToPay, and card
		// types reopen ChargeFormByUserActivity with isLastChargemode true and the stored amount.
		layoutLastCharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(EGameUtils.isFastDoubleClick(lastClickTime,System.currentTimeMillis()) == false){
					lastClickTime = System.currentTimeMillis();
					String type = lastChargeCardBean.getSpType();
					if (type.indexOf(hypen) != -1) {
						type = type.substring(0, type.indexOf(hypen));
					}

					if (type.equals("AP") || type.equals("MO9") || type.equals("UPOP")) {
						spType = type;
						goToPay();
					} else {
						Intent intent = new Intent(
								AccountPayByCardActivity.this,
								ChargeFormByUserActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("moneyType",lastChargeCardBean.getSupportAmount());
						bundle.putString("spType", lastChargeCardBean.getSpType());
						bundle.putString("name", lastChargeCardBean.getName());
						bundle.putInt("imgIcon",lastChargeCardBean.getCardIcon());
						bundle.putInt("cardId", lastChargeCardBean.getCardId());
						bundle.putString("cardNoFormat",lastChargeCardBean.getCardNoFormat());
						bundle.putString("cardPwdFormat",lastChargeCardBean.getCardPwdFormat());
						bundle.putInt("cardNoLimit",lastChargeCardBean.getCardNoLimit());
						bundle.putInt("cardPwdLimit",lastChargeCardBean.getCardPwdLimit());
						bundle.putString("lastChargeAmount", lastChargeAmount);
						bundle.putBoolean("isLastChargemode", true);

						bundle.putString("orderSerial", orderSerial);
						bundle.putString("productName", productName);
						bundle.putString("productDesc", productDesc);
						bundle.putInt("productPrice", productPrice);
						bundle.putInt("productId", productId);
						intent.putExtras(bundle);
						startActivity(intent);
						
					}
				}
			}
		});
		

		// Made visible before the animations start so the slide is shown.
		layoutLastCharge.setVisibility(View.VISIBLE);

		layoutLastCharge.setAnimation(animationIn);
		lv_card.setAnimation(animationInList);
		animationIn.startNow();
		animationInList.startNow();
	}

	/**
	 * Matches the stored record against the freshly loaded list by zero-based card id. With no
	 * stored lastChargeType the stored amount must also appear in the card's supportAmount, e.g.
	 * "50" matches "10,50,100" but not "5,10". If several beans share the id the last match wins,
	 * and with no match isLastChargeValid stays false and no panel is shown.
	 */
	private void checkLastChargeInfo(List<ChargeCardBean> chargeCardList) {
		SharedPreferences accountInfo = mContext.getSharedPreferences(
				"egame_preference", Activity.MODE_PRIVATE);
		isLastCharge = accountInfo.getBoolean("isLastChargeRecord", false);
		if (isLastCharge) {
			lastChargeAmount = accountInfo.getString("lastChargeAmount", "");
			lastChargeCardId = accountInfo.getInt("lastChargeCardId", 0);
			lastChargeType = accountInfo.getString("lastChargeType", "");
			// pick out last charge record from last charge card list
			for (ChargeCardBean bean : chargeCardList) {
				if (bean.getCardId() == lastChargeCardId) { // find match card
					if ("".equals(lastChargeType)) {
						// check if amount matches
						String[] supportMoneyArray = bean.getSupportAmount()
								.split(hypen);
						for (int i = 0; i < supportMoneyArray.length; i++) {
							if (lastChargeAmount.equals(supportMoneyArray[i])) {
								lastChargeCardBean = bean;
								isLastChargeValid = true;
							}
						}
					} else {
						// charge type recorded, amount is not checked
						lastChargeCardBean = bean;
						isLastChargeValid = true;
					}
				}
			}
		}
	}

	/**
	 * Draws each bean as a row with icon, name and a badge picked by display mode; it holds the
	 * activity's own list object, so row positions match chargeCardList.
	 */
	private class ChargeAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<ChargeCardBean> mChargeCardBeans;
		private Context mContext;
	
		public ChargeAdapter(Context mContext,List<ChargeCardBean> mChargeCardBeans) {
			super();
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			this.mChargeCardBeans = mChargeCardBeans;
		}

		@Override
		public int getCount() {
			return mChargeCardBeans.size();
		}

		/**
		 * getItem and getItemId carry no data; the item click listener reads chargeCardList by
		 * position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a ViewHolder tag; recycled
			// rows reuse the holder, so each field below has to be set on every call.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(EGameUtils.findId(mContext, "j7_paycard_list_cell", "layout"), null);
				holder.imgIcon = (ImageView)convertView.findViewById(EGameUtils.findId(mContext, "j7_img_card", "id"));//icon
				holder.title = (TextView)convertView.findViewById(EGameUtils.findId(mContext, "j7_txt_cardname", "id"));//name
				holder.imgType = (ImageView)convertView.findViewById(EGameUtils.findId(mContext, "j7_img_type", "id"));
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			ChargeCardBean mBean = mChargeCardBeans.get(position);
			holder.title.setText(mBean.getName());
			holder.imgIcon.setImageResource(mBean.getCardIcon());
			
			
			
			// NORMAL hides the badge and RECOMMAND and HOT pick their drawables; any other mode
			// only makes the badge visible and keeps its current image.
			if(mBean.getDisplayMode() == NORMAL){
				holder.imgType.setVisibility(View.GONE);
			}else if(mBean.getDisplayMode() == RECOMMAND){
				holder.imgType.setVisibility(View.VISIBLE);
				holder.imgType.setImageResource(EGameUtils.findId(mContext, "j7_recommand", "drawable"));
			}else if(mBean.getDisplayMode() == HOT){
				holder.imgType.setVisibility(View.VISIBLE);
				holder.imgType.setImageResource(EGameUtils.findId(mContext, "j7_hot", "drawable"));
			}else{
				holder.imgType.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Routes a tapped card by type code. "AP", "MO9" and "UPOP" pay at once when there is an
	 * order, or open ChargeAlipayFormByUserActivity to pick an amount when there is not. "JOY7"
	 * opens CheckStandActivity with the order, and every other type opens ChargeFormByUserActivity
	 * with the card's limits and formats.
	 */
	private void setListViewItemClickListener(){
		lv_card.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes chargeCardList directly because the adapter shows that list
				// in order.
				ChargeCardBean mBean = chargeCardList.get(position);
				
				if(EGameUtils.isFastDoubleClick(lastClickTime,System.currentTimeMillis()) == false){
					lastClickTime = System.currentTimeMillis();
					String type = mBean.getSpType();
					if (type.indexOf(hypen) != -1) {
						type = type.substring(0, type.indexOf(hypen));
					}

					if (type.equals("AP") || type.equals("MO9") || type.equals("UPOP")) {
						// Stored before goToPay because goToPay, accountChargeResponse and
						// onActivityResult all read the field.
						spType = type;
						if (orderSerial != null) {
							goToPay();
						} else { // charge only: the user picks the amount
							startActivity(new Intent(AccountPayByCardActivity.this, ChargeAlipayFormByUserActivity.class)
									.putExtra("spType", type).putExtra("cardId", mBean.getCardId())
									.putExtra("name", mBean.getName()).putExtra("moneyType", mBean.getSupportAmount()));
						}
					} else if (type.equals("JOY7")) {
						Intent intent = new Intent(
								AccountPayByCardActivity.this,
								CheckStandActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("orderSerial", orderSerial);
						bundle.putString("productName", productName);
						bundle.putString("productDesc", productDesc);
						bundle.putInt("productPrice", productPrice);
						bundle.putInt("productId", productId);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Intent intent = new Intent(
								AccountPayByCardActivity.this,
								ChargeFormByUserActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("moneyType", mBean.getSupportAmount());
						bundle.putString("spType", mBean.getSpType());
						bundle.putString("name", mBean.getName());
						bundle.putInt("imgIcon", mBean.getCardIcon());
						bundle.putInt("cardId", mBean.getCardId());
						bundle.putString("cardNoFormat",
								mBean.getCardNoFormat());
						bundle.putString("cardPwdFormat",
								mBean.getCardPwdFormat());
						bundle.putInt("cardNoLimit", mBean.getCardNoLimit());
						bundle.putInt("cardPwdLimit", mBean.getCardPwdLimit());
						// false marks a fresh choice, unlike the true sent from the last-charge
						// panel, which also carries lastChargeAmount.
						bundle.putBoolean("isLastChargemode", false);
						bundle.putString("orderSerial", orderSerial);
						bundle.putString("productName", productName);
						bundle.putString("productDesc", productDesc);
						bundle.putInt("productPrice", productPrice);
						bundle.putInt("productId", productId);
						intent.putExtras(bundle);
						startActivity(intent);
					
					}
				}
				

			}
		});
	}
	
	/**
	 * Cached child views of one list row, stored as that row's tag.
	 */
	public final class ViewHolder{
		public ImageView imgIcon;
		public TextView title;
		public ImageView imgType;
	}

	/**
	 * Missing keys give null strings and 0 ints, as Bundle getters do.
	 */
	private void getMerchantInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras (account charge, no order) there is nothing to pay for: charge only.
		if (bundle == null) {
			return;
		}
		orderSerial = bundle.getString("orderSerial");
		productName = bundle.getString("productName");
		productDesc = bundle.getString("productDesc");
		productPrice = bundle.getInt("productPrice");
		productId = bundle.getInt("productId");
	}

	/**
	 * Receives AccountManager results; only alipay acts, turning the server's order info into a
	 * launch of the payer that matches the type.
	 */
	private AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {
		@Override
		public void payResult(boolean isSuccess, int currentBalance,
				String msg) {
		}

		@Override
		public void chargeResult(boolean isSuccess, int currentBalance,
				String msg) {

		}

		@Override
		public void balanceGot(boolean isSuccess, int currentBalance) {

		}
		
		@Override
		public void alipay(String result, String strOrderInfo,String strsign, String type) {
			if (!isPay) { // not this screen's charge (e.g. ChargeAlipayFormByUserActivity's)
				return;
			}

			// The order id is the text between "invoice=" and "&notify_url", and the 8 skips the
			// length of "invoice=": "...invoice=123&notify_url=..." gives 123, and it stays -1 if
			// either marker is missing. It becomes the request code of the MktPayment launch.
			if (type.equals("MO9")) {

				String uri = strOrderInfo;
				int orderId = -1;
				if (uri.indexOf("invoice=") != -1
						&& uri.indexOf("&notify_url") != -1) {
					int startIndex = uri.indexOf("invoice=");
					int endIndex = uri.indexOf("&notify_url");
					orderId = Integer.parseInt(uri.substring(startIndex + 8,
							endIndex));
				}

				startMO9Service(uri, orderId);
			} else if (type.equals("AP")) {

				// The signature is URL-encoded, wrapped in quotes and followed by the sign type,
				// giving orderInfo&sign="..."&sign_type="RSA".
				String alipay_info = strOrderInfo + "&sign=" + "\""
						+ URLEncoder.encode(strsign) + "\"" + "&"
						+ getSignType();
				startReAlipayChargeService(alipay_info);
			} else if (type.equals("UPOP")) {
				startUpompService(strOrderInfo);
			}
		}
	};

	/**
	 * Takes the secure payer's result string from msg.obj, cuts the status out of
	 * resultStatus={...}, reports success or failure to AccountManager, posts the result to the
	 * server and finishes every Activity in activities. Any exception while parsing is only
	 * logged, and then nothing is finished.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;

				// Holds the marker text at first only so its length, 14 characters, gives the
				// offset just past "resultStatus={".
				String tradeStatus = "resultStatus={";
				int imemoStart = strRet.indexOf("resultStatus=");
				imemoStart += tradeStatus.length();
				// The status ends at "};memo=" or, failing that, at "};result="; when neither is
				// present it defaults to "6001".
				int imemoEnd = strRet.indexOf("};memo=");
				if (imemoEnd == -1) {
					imemoEnd = strRet.indexOf("};result=");
				}

				if (imemoEnd != -1) {
					tradeStatus = strRet.substring(imemoStart, imemoEnd);
				} else {
					tradeStatus = "6001";
				}

				String retVal = "";
				String result = "";
				// In this branch result is the text between "result={" and "retVal={", and retVal
				// is sent as "0".
				if (strRet.indexOf("retVal={") != -1) { // 判断是否是用银行卡支付宝充值失败则返回此字段
					result = strRet.substring(
							strRet.indexOf("result={") + 8,
							strRet.indexOf("retVal={"));
					result = URLEncoder.encode(result);
					retVal = "0";
					accountManager.isPaySuccess(false, "");

				}else{
					// 9000 is the only status that means paid (6001 is a user cancel).
					accountManager.isPaySuccess("9000".equals(tradeStatus), retVal);
					// Otherwise result runs from just after "result={" to one character before the
					// end, which drops the closing brace.
					result = strRet.substring(
							strRet.indexOf("result={") + 8, strRet.length() - 1);
					result = URLEncoder.encode(result);
				}
				accountChargeResponse(tradeStatus, result, retVal);

				// Includes this screen, so the whole charge flow closes once the result has been
				// posted.
				for (Activity activity : activities) {
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Reports a payment outcome to the payment server as a GET whose reply is ignored; spType
	 * names the pay type, mHandler URL-encodes result before calling, and onActivityResult passes
	 * its values as they are.
	 */
	public void accountChargeResponse(String tradeStatus, String result,
			String retVal) {

		// 服务器端充值回传
		String requestType = "accountChargeResponse";

		String requestUrl = EGameConstants.PAY_URL + "method="
				+ requestType + "&mac=" + accountManager.getMac() + "&userId="
				+ userId + "&batchId="
				+ EGameUtils.getFactoryBatchId(mContext) + "&payType=" + spType
				+ "&result=" + result + "&tradeStatus=" + tradeStatus
				+ "&retVal=" + retVal;

		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				requestUrl);
		// request with cache disabled
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			public void textLoaded(String text) {
			}

		});

	}

	/**
	 * For "AP" it stops when detectMobile_sp returns false. Otherwise it sets isPay and asks
	 * AccountManager to charge productPrice for the order, and the reply arrives through
	 * chargeCallback.alipay.
	 */
	public void goToPay() {
		boolean isInstallAlipay = true;
		if (spType.equals("AP")) {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			isInstallAlipay = mspHelper.detectMobile_sp();
		}
		if (isInstallAlipay) {
			isPay = true;
			// productPrice is passed twice, once as the charge amount and once as the product
			// price.
			accountManager.accountCharge(productPrice,spType,orderSerial, productName, productDesc, productPrice,productId);
		}
	}

	/**
	 * Removes chargeCallback before leaving, then launches MktPayment with the order info; orderId
	 * is the request code, which onActivityResult reports back as the result value.
	 */
	private void startMO9Service(String uri, int orderId) {
		accountManager.removeAccountChargeCallback(chargeCallback);
		MktPluginSetting pluginSetting = new MktPluginSetting(uri);
		Intent intent = new Intent();
		intent.setClass(AccountPayByCardActivity.this, MktPayment.class);
		intent.putExtra("mokredit_android", pluginSetting);
		startActivityForResult(intent,orderId);
	}

	/**
	 * Calls the payer only when detectMobile_sp returns true, handing it mHandler, which expects
	 * the result string in msg.obj; when pay returns true, a "paying" dialog replaces any earlier
	 * one.
	 */
	private void startReAlipayChargeService(String alipay_info) {
		// 检测安全支付服务是否安装
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {

			// 如果安全支付服务已经安装。调用安全支付服务
			try {

				MobileSecurePayer msp = new MobileSecurePayer();
				boolean bRet = msp.pay(alipay_info, mHandler,
						AlixId.RQF_PAY, this);
				if (bRet) {
					// 显示“正在支付”进度条
					closeProgress();
					mProgress = BaseHelper.showProgress(this, null,
							"正在支付",
							false, true);
				}
			} catch (Exception e) {

				Toast.makeText(
						this,
						EGameUtils.findId(this, "remote_call_failed", "string"),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Hands the order info to StarUpompPay; the UPOP branch of onActivityResult reads the "xml"
	 * extra that comes back.
	 */
	public void startUpompService(String lanchPay) {
		try {
			StarUpompPay star = new StarUpompPay();
			star.start_upomp_pay(this, lanchPay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Branches on the spType of the payment in flight. For "MO9", resultCode 10 counts as paid and
	 * any other code as not paid, and both codes are reported to the server. Every path, any other
	 * spType included, then finishes everything in activities.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ("MO9".equals(spType)) {
			if (resultCode == 10) {
				accountManager.isPaySuccess(true, "");
			}else{
				accountManager.isPaySuccess(false, "");
			}
			accountChargeResponse(resultCode + "", requestCode + "", "");
		} else if ("UPOP".equals(spType)) {

			if (data != null) {
				byte[] xml = data.getExtras().getByteArray("xml");
				try {
					// 解析报文
					String Sxml = new String(xml, "utf-8");
					// Each field is the text between its opening and closing tag; a missing tag
					// makes substring throw, which lands in the catch and shows the parse-error
					// toast.
					String respCode = Sxml.substring(Sxml.indexOf("<respCode>")
							+ "<respCode>".length(), Sxml
							.indexOf("</respCode>"));
					String merchantId = Sxml.substring(Sxml
							.indexOf("<merchantId>")
							+ "<merchantId>".length(), Sxml
							.indexOf("</merchantId>"));
					String merchantOrderId = Sxml.substring(Sxml
							.indexOf("<merchantOrderId>")
							+ "<merchantOrderId>".length(), Sxml
							.indexOf("</merchantOrderId>"));
					Sxml.substring(Sxml
							.indexOf("<merchantOrderTime>")
							+ "<merchantOrderTime>".length(), Sxml
							.indexOf("</merchantOrderTime>"));
					if (!"0000".equals(respCode)) {
						respCode = "-1";
						accountManager.isPaySuccess(false, "");
					}else{
						accountManager.isPaySuccess(true, "");
					}
					// respCode "0000" is reported as is and any other code as "-1";
					// merchantOrderId goes in the result slot and merchantId in retVal.
					accountChargeResponse(respCode, merchantOrderId,
							merchantId);
				} catch (Exception e) {
					Toast.makeText(this, "银联支付返回解析出错",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e("charge: opup ", "data is null");
			}

		}
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	/**
	 * Appended after the signature in the "AP" order string.
	 */
	String getSignType() {
		return "sign_type=" + "\"RSA\"";
	}

	/**
	 * Back finishes the screen and records "Cancel" when no charge was requested; other keys
	 * return false without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseHelper.log("a", "onKeyDown back");
			this.finish();
			if (!isPay) {
				SharedPreferences accountInfo = getSharedPreferences(
						"egame_preference", MODE_PRIVATE);
				accountInfo.edit().putBoolean("Cancel", true).commit();
			}
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Makes a cancelled dialog act like the back key on the given activity.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Removes chargeCallback from AccountManager, then dismisses the payment progress dialog; a
	 * failed dismiss is only logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("ChargeAlipayFormByUserActivity", "onDestroy");
		accountManager.removeAccountChargeCallback(chargeCallback);
		try {
			if (mProgress != null)
				mProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses mProgress and clears it so a new one can be shown; with none showing it does
	 * nothing.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
