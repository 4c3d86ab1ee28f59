/*
 * Shows the charge amounts passed in the launching intent as a selectable list, followed by a row
 * for typing an amount and a row with the submit button. The list click listener, the adapter's
 * listeners and checkPayCardInfo share the selection state: amount, line, text and the validity
 * flags. A valid amount is multiplied by unit and sent to AccountManager.accountCharge. Its reply
 * reaches chargeCallback.alipay, which starts the MO9, AP or UPOP channel by type. Each channel's
 * result comes back through mHandler or onActivityResult and is reported to the server by
 * accountChargeResponse.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mokredit.payment.MktPayment;
import com.mokredit.payment.MktPluginSetting;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mobi.quadelia.alipay.AlixId;
import mobi.quadelia.alipay.BaseHelper;
import mobi.quadelia.alipay.MobileSecurePayHelper;
import mobi.quadelia.alipay.MobileSecurePayer;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.upomp.StarUpompPay;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.CustomServiceBar;
import mobi.quadelia.widget.MarqueeTextView;

public class ChargeAlipayFormByUserActivity extends Activity implements View.OnClickListener {

	private AccountManager accountManager;// 充值的管理类

	private Context mContext;

	private List<String> alipayList;

	private ListView alipayListView;

	private ProgressDialog mProgress = null;// 支付快加载

	private CustomServiceBar bar;

	/**
	 * Only the part before the first comma is kept; the code compares it with "AP", "MO9" and
	 * "UPOP".
	 */
	private String spType = "";// 获取流量卡信息(用户点击的是哪种支付方式)

	private int cardId;// 充值类型的信息

	private String alipayMoney;

	private String supportMoneyArray[];

	/**
	 * Multiplier that turns the entered amount into the integer sent to accountCharge, so "12.5"
	 * becomes 1250.
	 */
	private int unit = 100;

	private String cardName = "";// 充值的流量卡名字

	private final int ALIPAY_AMOUNT_LIST = 1;// 列表显示界面

	private final int AlIPAY_RECHARGE_AMOUNT = 2;// 用户提交充值

	private Button btn_return;

	private int userId;

	private MarqueeTextView tv_title;

	/**
	 * Passed to CustomServiceBar when the bar is built in initData.
	 */
	public int ScreenHeight = 0;// 获取分辨率工具

	private boolean isIllegality = false;// 记录用户输入的不合法

	/**
	 * Set by the input watcher when the integer part is over 99999, or over 500 for UPOP; the
	 * adapter reads it to show the limit label again when the row is rebuilt.
	 */
	private boolean isMoreMax = false;// 记录是否超过分账额度

	/**
	 * True once the typed-amount row's image is tapped, so later edits keep amount in step with
	 * the input; a plain row click clears it.
	 */
	private boolean isSetAmountValue = false;// 记录是否选中了手动输入项

	public String amount = "";// 记录充值的金额

	/**
	 * Integer amount of the selected row, 0 for the typed-amount row and -1 before any choice;
	 * getView uses it to mark the selected row again whenever rows are rebuilt.
	 */
	private int line = -1;// 记录用户选择的栏数

	/**
	 * Last input text that passed the checks; rejected edits are reverted to it, and it is
	 * restored into a rebuilt input row.
	 */
	private String text = "";// 暂时记录输入框里面的值

	/**
	 * Image views currently showing the checked picture; each new selection unchecks and empties
	 * them, so only one row stays checked.
	 */
	private List<ImageView> ImageViewList = new ArrayList<ImageView>();

	/**
	 * Both codes are posted through sendMsg, so the list build and the submit check run on a later
	 * turn of the main loop, not inside the caller.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ALIPAY_AMOUNT_LIST) {// 当获取到充值卡信息过后，就显示列表信息
				alipayListView.setVisibility(View.VISIBLE);
				// The item listener is installed before the adapter, so rows are clickable as soon
				// as they show.
				setAmountItemListener();
				alipayListView.setAdapter(new ChargeAlipayAdapter(mContext, alipayList));
			} else if (msg.what == AlIPAY_RECHARGE_AMOUNT) {// 用户提交充值信息

				checkPayCardInfo();

			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_charge_platform_alipay", "layout"));
		// Registers in the shared static list that startReAlipayChargeService and onActivityResult
		// finish; this activity is finished along with the others.
		AccountPayByCardActivity.activities.add(this);
		mContext = this;
		ScreenHeight = EGameUtils.getScreenHeight(this);

		// initData must run first, because getCardInfo writes to tv_title; accountManager is set
		// after getCardInfo, which works because the list message is only handled after onCreate
		// returns.
		initData();
		getCardInfo();
		accountManager = AccountManager.getInstance(mContext);
		userId = accountManager.getUserId();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered on every start and removed in onDestroy and just before the MO9 screen opens.
		accountManager.setAccountChargeCallback(chargeCallback);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		btn_return = (Button) this.findViewById(EGameUtils.findId(this, "j7_btn_back", "id"));
		btn_return.setOnClickListener(this);
		tv_title = (MarqueeTextView) this.findViewById(EGameUtils.findId(this, "j7_catalog_name", "id"));
		tv_title.setText(getString(EGameUtils.findId(this, "j7_charge_platform", "string")));

		alipayListView = (ListView) this.findViewById(EGameUtils.findId(this, "j7_listview_calipay", "id"));

		LinearLayout root = (LinearLayout) this.findViewById(EGameUtils.findId(this, "j7_root", "id"));
		bar = new CustomServiceBar(mContext, this.ScreenHeight);
		root.addView(bar.getBarView());
	}

	/**
	 * 获取传递过来的卡信息
	 */
	private void getCardInfo() {

		alipayList = new ArrayList<String>();
		Intent intent = getIntent();
		// The intent must carry extras with "spType"; for example "AP,xyz" is cut down to "AP".
		spType = intent.getExtras().getString("spType");
		if (spType.indexOf(",") != -1) {
			spType = spType.substring(0, spType.indexOf(","));
		}

		if (spType.equals("AP")) {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			mspHelper.detectMobile_sp();
		}
		cardId = intent.getExtras().getInt("cardId");
		cardName = intent.getExtras().getString("name");
		if (!"".equals(cardName)) {
			tv_title.setText(cardName);
		}

		// A comma list such as "10,30,50" gives the rows "10", "30", "50", then the "0" input row
		// and the "button" row added below.
		alipayMoney = intent.getExtras().getString("moneyType");

		// 首先将钱进行分割，放在数组中
		supportMoneyArray = alipayMoney.split(",");

		for (String moeny : supportMoneyArray) {

			alipayList.add(moeny);
		}
		// "0" and "button" act as markers that getView turns into the input row and the submit
		// row.
		alipayList.add("0");
		alipayList.add("button");
		sendMsg(ALIPAY_AMOUNT_LIST);

	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == EGameUtils.findId(this, "j7_btn_back", "id")) {
			finish();
		}
	}

	/**
	 * 为每行设置点击监听
	 */
	public void setAmountItemListener() {

		alipayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain row click leaves manual-entry mode and clears any earlier validity
				// failure before the new choice.
				isSetAmountValue = false;
				isIllegality = false;// 默认合法
				ViewHolder holder = new ViewHolder();

				if (ImageViewList.size() != 0) {
					for (ImageView iv : ImageViewList) {
						iv.setImageResource(EGameUtils.findId(parent.getContext(), "j7_multi_check_1", "drawable"));
					}
					ImageViewList = new ArrayList<ImageView>();
				}
				holder.textView = (TextView) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_radio1", "id"));

				holder.iView = (ImageView) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_image1", "id"));

				holder.iView.setImageResource(EGameUtils.findId(parent.getContext(), "j7_multi_check_2", "drawable"));

				// For a fixed row this is the list string, such as "30", that checkPayCardInfo
				// later validates and charges.
				amount = alipayList.get(position);
				String textViewText = holder.textView.getText().toString();
				line = Integer.parseInt(textViewText.substring(0, textViewText.indexOf("元")));

				ImageViewList.add(holder.iView);

			}
		});
	}

	/**
	 * 支付配置,开启服务
	 */
	private void startReAlipayChargeService(String alipay_info) {
		// Closes every tracked activity, this one included, before the Alipay payment starts.
		for (Activity activity : AccountPayByCardActivity.activities) {
			activity.finish();

		}

		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {
			try {
				MobileSecurePayer msp = new MobileSecurePayer();
				// The payment result is delivered to mHandler, which parses it and reports it to
				// the server.
				boolean bRet = msp.pay(alipay_info, mHandler, AlixId.RQF_PAY, this);
				if (bRet) {
					// show the progress bar to indicate that we have started
					// paying.
					closeProgress();
					mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);

				}
			} catch (Exception ex) {
				// remote call failed;
				Toast.makeText(this, EGameUtils.findId(this, "remote_call_failed", "string"), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * MO9支付开启服务
	 */
	private void startMO9Service(String uri, int orderId) {
		// Removed before leaving for the MO9 screen; the order id is passed as the request code
		// and returns as requestCode in onActivityResult.
		accountManager.removeAccountChargeCallback(chargeCallback);
		MktPluginSetting pluginSetting = new MktPluginSetting(uri);
		Intent intent = new Intent();
		intent.setClass(this, MktPayment.class);
		intent.putExtra("mokredit_android", pluginSetting);
		startActivityForResult(intent, orderId);
	}

	/**
	 * 开启银联的支付服务
	 * 
	 * @param lanchPay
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
	 * 检测用户充值卡信息
	 */
	private void checkPayCardInfo() {
		// Only AP needs an installed client; other types proceed as if installed.
		boolean isInstallAlipay = true;
		if (spType.equals("AP")) {
			// 检测支付包是否安装，才进行充值操作
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			isInstallAlipay = mspHelper.detectMobile_sp();
		}
		// 如果用户输入的是负数，或者是超过的最大值判断数
		if (!amount.equals("")) {
			Double dAmount = Double.parseDouble(amount);

			// Negative input such as "-5" becomes "0", which is then answered with the
			// enter-an-amount message.
			if (dAmount <= 0) {
				amount = "0";
			}
			// 判断用户输入的是不是120.3 ，而不是02 这样子的
			if (amount.indexOf(".") == -1) {
				// "02" is flagged as malformed; a lone "0" is caught by the amount check below,
				// which comes first.
				if (amount.toCharArray()[0] == '0') {
					isIllegality = true;
				}
			}
			// 判断用户输入的是不是以"."结尾
			if (amount.indexOf(".") != -1) {

				// "12." is flagged; so is "00.5", because its integer part is longer than one
				// character and starts with '0', while "0.5" passes.
				if (amount.indexOf(".") == amount.length() - 1) {
					isIllegality = true;
				}
				// 判断输入的是000120.21的
				if ((amount.substring(0, amount.indexOf(".")).length() > 1)) {
					if (amount.toCharArray()[0] == '0') {
						isIllegality = true;
					}
				}
			}
		}

		if (isInstallAlipay) {

			if (amount.equals("") || amount.equals("0")) {
				Toast.makeText(mContext, EGameUtils.findId(this, "j7_alipay_amount", "string"), Toast.LENGTH_SHORT).show();
			} else if (isIllegality) {
				Toast.makeText(mContext, EGameUtils.findId(this, "j7_Illegality_amount", "string"), Toast.LENGTH_SHORT).show();
			} else {
				// The "100000" value set by the input watcher for an over-limit amount stops here,
				// so no charge is sent; "99999.99" still passes.
				if (!(Double.parseDouble(amount) >= 100000)) {// 充值金额不能够超过分账额度

					int chargeAmount;
					// "12.5" gives 1250.0, and intValue drops any fraction toward zero; "30" takes
					// the integer branch and gives 3000.
					if (amount.indexOf(".") != -1) {
						Double d = Double.parseDouble(amount) * unit;
						chargeAmount = d.intValue();
					} else {
						chargeAmount = Integer.valueOf(amount) * unit;
					}

					// 银联单笔只能支付500元
					if ("UPOP".equals(spType) && chargeAmount > 500 * unit) {

					} else {
						// 用户记录最后一次充值数目
						recordLastChargeInfo(cardId, amount, spType);
						// The server's order reply arrives through chargeCallback.alipay, which
						// picks the payment channel.
						accountManager.accountCharge(chargeAmount, spType, null, null, null, 0, 0);

						Toast.makeText(mContext, getString(EGameUtils.findId(this, "j7_charge_reponse", "string")), Toast.LENGTH_SHORT).show();

					}
				}
			}
		}
	}

	/**
	 * 支付回调
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Closes every tracked activity, this one included, before the result is handled.
		for (Activity activity : AccountPayByCardActivity.activities) {
			activity.finish();

		}
		if ("MO9".equals(spType)) {
			// 这里的第二个参数是服务器请求的订单id
			if (resultCode == 10) {
				Toast.makeText(this, "充值成功", Toast.LENGTH_LONG).show();

			} else {// 充值失败
				Toast.makeText(this, "充值失败", Toast.LENGTH_LONG).show();
			}
			// Reports the raw result code as the trade status and the order id as the result.
			accountChargeResponse(resultCode + "", requestCode + "", "");

		} else if ("UPOP".equals(spType)) {
			if (data != null) {
				byte[] xml = data.getExtras().getByteArray("xml");
				try {
					String Sxml = new String(xml, "utf-8");
					// Each value is the text between its opening and closing tags; a missing tag
					// makes substring throw, which is caught below with a parse-error message.
					String respCode = Sxml.substring(Sxml.indexOf("<respCode>") + "<respCode>".length(), Sxml.indexOf("</respCode>"));
					String merchantId = Sxml.substring(Sxml.indexOf("<merchantId>") + "<merchantId>".length(), Sxml.indexOf("</merchantId>"));
					String merchantOrderId = Sxml.substring(Sxml.indexOf("<merchantOrderId>") + "<merchantOrderId>".length(),
							Sxml.indexOf("</merchantOrderId>"));
					String merchantOrderTime = Sxml.substring(Sxml.indexOf("<merchantOrderTime>") + "<merchantOrderTime>".length(),
							Sxml.indexOf("</merchantOrderTime>"));

					// Any response code other than "0000" is reported as "-1".
					if (!"0000".equals(respCode)) {
						respCode = -1 + "";
					}
					accountChargeResponse(respCode, merchantOrderId, merchantId);
				} catch (Exception e) {
					Toast.makeText(this, "银联支付返回解析出错", Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e("charge: opup ", "data is null");
			}
		}
	}

	/**
	 * 关闭支付对话款
	 */
	void closeProgress() {
		// Clears the field after dismissal, so a second call does nothing.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("ChargeAlipayFormByUserActivity", "onDestroy");
		accountManager.removeAccountChargeCallback(chargeCallback);
		// mProgress is not cleared here, since the activity is being destroyed.
		try {// 如果支付已经跳起来，但用户返回再次进入到游戏，就要直接关闭进度条
			if (mProgress != null) {
				mProgress.dismiss();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 发送信息
	 */
	private void sendMsg(int flag) {
		// The message goes to handler, so the work runs after the current callback returns.
		Message msg = handler.obtainMessage();
		msg.what = flag;
		msg.sendToTarget();
	}

	/**
	 * 通过ViewHolder得到子控件
	 */
	private final class ViewHolder {
		public TextView textView;
		public ImageView iView;
		public EditText editText;
		public Button button;
		public TextView textView1;

	}

	/**
	 * mAlipayAdapter，将数组和数据绑定
	 */

	private class ChargeAlipayAdapter extends BaseAdapter {// 支付宝充值适配器

		public ChargeAlipayAdapter(Context context, List<String> alipayList) {

			this.context = context;
			mInflater = LayoutInflater.from(context);
			mAlipayList = alipayList;

		}

		private LayoutInflater mInflater;

		private Context context;

		private List<String> mAlipayList;

		@Override
		public int getCount() {
			return mAlipayList.size();
		}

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
			ViewHolder holder = new ViewHolder();

			// convertView is not reused, so each call builds a new row and attaches new listeners,
			// and the selection state comes from the activity fields.
			View view = mInflater.inflate(EGameUtils.findId(parent.getContext(), "j7_alipay_list_cell", "layout"), null);
			// 根据自定义的Item布局加载布局

			holder.textView = (TextView) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_radio1", "id"));
			holder.iView = (ImageView) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_image1", "id"));
			holder.editText = (EditText) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_editText", "id"));
			holder.button = (Button) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_recharge_amount", "id"));
			holder.textView1 = (TextView) view.findViewById(EGameUtils.findId(parent.getContext(), "j7_max_money", "id"));

			view.setTag(holder);
			// The input row restores its last accepted text and over-limit label from text and
			// isMoreMax.
			if (mAlipayList.get(position).equals("0")) {// 说明，这里是手动输入项目，
				holder.textView.setVisibility(View.INVISIBLE);
				holder.editText.setVisibility(View.VISIBLE);
				if (!"".equals(text)) {
					if (isMoreMax) {
						holder.textView1.setVisibility(View.VISIBLE);

					}
					holder.editText.setText(text);
				}
				// 手动输入的图片，点击的处理
				holder.iView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						isIllegality = false;// 默认合法

						if (ImageViewList.size() != 0) {
							for (ImageView iv : ImageViewList) {
								iv.setImageResource(EGameUtils.findId(context, "j7_multi_check_1", "drawable"));
							}
							ImageViewList = new ArrayList<ImageView>();
						}
						line = 0;

						amount = text;

						isSetAmountValue = true;

						holder.iView.setImageResource(EGameUtils.findId(context, "j7_multi_check_2", "drawable"));

						ImageViewList.add(holder.iView);

					}
				});
				// 输入框的输入，变换
				holder.editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						// Every edit starts with the flags cleared and then checks them again from
						// scratch.
						isMoreMax = false;
						isIllegality = false;
						String sValue = s.toString() + "";
						boolean isStr = false;
						try {
							// Non-numeric text such as "abc" throws and is marked for rejection.
							Double d = Double.parseDouble(sValue);
							if (d < 0) {
								isStr = true;
							}
							// 不准许输入这样的"+","-"," "
							for (char c : sValue.toCharArray()) {
								// Double.parseDouble accepts "+5" and surrounding spaces, so these
								// characters are rejected separately.
								if (c == ' ' || c == '+' || c == '-') {
									isStr = true;
								}
							}

						} catch (Exception e) {
							isStr = true;
						}

						if (!"".equals(sValue)) {

							if (sValue.indexOf(".") != -1) {
								// 判断用户输入了几个点.
								int dian = 0;
								char[] cs = sValue.toCharArray();
								for (char c : cs) {
									if (c == '.') {
										dian++;
									}

								}
								// Reverting with setText(text) calls this watcher again with the
								// previous text, which then passes the checks.
								if (isStr) {
									holder.editText.setText(text);

								} else if (sValue.substring(sValue.indexOf(".") + 1).length() > 2) {
									holder.editText.setText(text);

								} else if (dian > 1) {
									holder.editText.setText(text);

								} else if (sValue.toCharArray()[0] == '.') {
									holder.editText.setText(text);

								} else {

									// Only the integer part is compared with the limits, so
									// "100000.5" sets isMoreMax through the 100000 before the
									// point.
									String value = sValue.substring(0, sValue.indexOf("."));
									if (Double.parseDouble(value) > 99999) {
										isMoreMax = true;
									}
									if ("UPOP".equals(spType) && Double.parseDouble(value) > 500) {
										isMoreMax = true;
									}

									text = sValue;

								}

							} else {
								if (isStr) {
									holder.editText.setText(text);

								} else {
									if (Double.parseDouble(sValue) > 99999) {
										isMoreMax = true;
									}

									if ("UPOP".equals(spType) && Double.parseDouble(sValue) > 500) {
										isMoreMax = true;
									}

									text = sValue;

								}
							}
						} else {
							// Clearing the input clears the remembered text as well.
							text = "";
						}

						// In typed-amount mode an over-limit input sets amount to "100000", which
						// the >= 100000 test in checkPayCardInfo refuses.
						if (isMoreMax) {
							holder.textView1.setVisibility(View.VISIBLE);
							if (isSetAmountValue) {
								amount = "100000";
							}

						} else {
							holder.textView1.setVisibility(View.INVISIBLE);
							if (isSetAmountValue) {
								amount = text;
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				holder.editText.requestFocus();// 获取焦点
				// The input field takes focus but the keyboard stays hidden until the user taps
				// it.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 默认隐藏输入法
			} else if (mAlipayList.get(position).equals("button")) {
				holder.textView.setVisibility(View.INVISIBLE);
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Submit goes through handler, which calls checkPayCardInfo with the
						// current amount.
						sendMsg(AlIPAY_RECHARGE_AMOUNT);
					}
				});

			} else {
				holder.textView.setText(mAlipayList.get(position) + "元");
			}
			// 记录选择
			if (!mAlipayList.get(position).equals("button") && Integer.parseInt(mAlipayList.get(position)) == line) {
				holder.iView.setImageResource(EGameUtils.findId(context, "j7_multi_check_2", "drawable"));
				ImageViewList.add(holder.iView);
			}
			return view;
		}

	}

	/**
	 * 向服务器回报充值结果
	 */

	public void accountChargeResponse(String tradeStatus, String result, String retVal) {
		// Builds a GET URL by joining the values directly; result comes already URL-encoded from
		// mHandler, while the other values are added as they are.
		String requestType = "accountChargeResponse";
		String requestUrl = EGameConstants.PAY_URL + "method=" + requestType + "&mac=" + accountManager.getMac() + "&userId=" + userId + "&batchId="
				+ EGameUtils.getFactoryBatchId(mContext) + "&payType=" + spType + "&result=" + result + "&tradeStatus=" + tradeStatus + "&retVal=" + retVal;
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
			}
		});

	}

	/**
	 * 解析支付宝返回的支付结果
	 */
	private Handler mHandler = new Handler() {
		// Parses text such as "resultStatus={9000};memo={...};result={...}": the status runs from
		// just after "resultStatus={" up to "};memo=" or "};result=", giving "9000".
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				String tradeStatus = "resultStatus={";
				int imemoStart = strRet.indexOf("resultStatus=");
				imemoStart += tradeStatus.length();
				int imemoEnd = strRet.indexOf("};memo=");

				if (imemoEnd == -1) {
					imemoEnd = strRet.indexOf("};result=");
				}
				if (imemoEnd != -1) {
					tradeStatus = strRet.substring(imemoStart, imemoEnd);
				} else {
					// When neither end marker is found, the status is reported as "6001".
					tradeStatus = "6001";
				}

				String result = "";
				String retVal = "";
				if (strRet.indexOf("retVal={") != -1) {
					// The result starts 8 characters after "result={", which skips that marker; it
					// ends before "retVal={" when that is present, otherwise before the last
					// character, and is URL-encoded for the query string.
					result = URLEncoder.encode(strRet.substring(strRet.indexOf("result={") + 8, strRet.indexOf("retVal={")));
					retVal = 0 + "";
				} else {
					result = URLEncoder.encode(strRet.substring(strRet.indexOf("result={") + 8, strRet.length() - 1));
				}

				accountChargeResponse(tradeStatus, result, retVal);
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Appended to the signed order string built in chargeCallback.alipay.
	 */
	String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * 监听返回钮的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; any other key returns false without going to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 用户点击返回的时候，关闭对话框
			BaseHelper.log("a", "onKeyDown back");
			this.finish();
			return true;
		}
		return false;

	}

	/**
	 * Only alipay acts; it receives the server's order for the chosen type and starts the matching
	 * channel.
	 */
	AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {
		@Override
		public void chargeResult(boolean success, int balance, String msg) {

		}

		@Override
		public void alipay(String msg, String orderInfo, String strsign, String type) {
			// 支付宝充值

			if (type.equals("MO9")) {
				String uri = orderInfo;
				int orderId = -1;// 充值成功后会用到的数值
				// From an order string such as "...invoice=123&notify_url=..." the id is 123,
				// because 8 is the length of "invoice="; without both markers the id stays -1.
				if (uri.indexOf("invoice=") != -1 && uri.indexOf("&notify_url") != -1) {
					// 过滤出里面的值
					orderId = Integer.parseInt(uri.substring(uri.indexOf("invoice=") + 8, uri.indexOf("&notify_url")));// 获取订单号

				}
				startMO9Service(uri, orderId);
			} else if (type.equals("AP")) {
				// Joins the order info, the URL-encoded signature in quotes, and the sign type
				// into the string passed to the Alipay client.
				String alipay_info = orderInfo + "&sign=" + "\"" + URLEncoder.encode(strsign) + "\"" + "&" + getSignType();
				startReAlipayChargeService(alipay_info);
			} else if (type.equals("UPOP")) {
				startUpompService(orderInfo);

			}

		}

		@Override
		public void balanceGot(boolean success, int balance) {

		}

		@Override
		public void payResult(boolean success, int balance, String msg) {

		}

	};

	/**
	 * 记录最后一次的充值数目
	 */
	private void recordLastChargeInfo(int cardId, String amount, String spType) {
		// Each value is written and committed in its own edit, so the four keys in
		// "egame_preference" are saved one after another.
		SharedPreferences accountInfo = mContext.getSharedPreferences("egame_preference", MODE_PRIVATE);
		accountInfo.edit().putBoolean("isLastChargeRecord", true).commit();
		accountInfo.edit().putInt("lastChargeCardId", cardId).commit();
		accountInfo.edit().putString("lastChargeAmount", amount).commit();
		accountInfo.edit().putString("lastChargeType", spType).commit();

	}

	/**
	 * Sends a back key press to the activity it wraps when a dialog is cancelled; in this activity
	 * that finishes it.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
