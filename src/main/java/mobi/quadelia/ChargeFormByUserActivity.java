/*
 * Collects a prepaid card number, password and amount, then submits a charge through
 * AccountManager. onCreate reads the card settings and merchant order data from intent extras,
 * looks up the widgets, then applies input formats and limits. That order matters, because
 * initWidgetInfo needs both the views and the card values. The chosen amount, its index and its
 * card type are shared by the picker dialog, the restore path in getCardInfo and the submit path.
 * The amount button's text is refreshed through a Handler message. checkPayCardInfo validates the
 * inputs before startReChargeService shows a progress dialog and calls accountCharge. The outcome
 * arrives through chargeCallback, which is registered in onCreate and removed in onDestroy.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.CustomServiceBar;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.MyEditText;
import mobi.quadelia.widget.PromptDialog;

public class ChargeFormByUserActivity extends Activity implements
		View.OnClickListener {

	private Button btnConfirm;
	private Button btnBack;

	private MyEditText etCardNo;
	private MyEditText etCardPwd;
	private ImageView imgCardIcon;
	private ProgressDialog payDialog = null;

	private String cardNo, cardPwd;
	// 商家参数
	private String productName, productDesc, orderSerial, payCardType;
	private int productPrice, productId;
	private final int SD_CARD_NO_LIMIT = 16;
	private final String SD_CARD_NO_FORMAT = "4444";
	/**
	 * EDIT_NO and EDIT_PWD are passed to setMaxSize to tell the number field from the password
	 * field; GET_AMOUNT is the Handler message code that refreshes the amount button.
	 */
	private int EDIT_NO = 0x000;
	private int EDIT_PWD = 0x001;
	private int GET_AMOUNT = 3;
	/**
	 * Multiplier applied to the chosen amount before charging; "30" becomes 3000.
	 */
	private int unit = 100;
	/**
	 * Index of the chosen amount, used as the pre-checked item in the picker; 0 checks the first
	 * entry before any choice.
	 */
	private int select = 0;

	private String cardNoFormat, cardPwdFormat, cardName, cardAmount, spType;
	private int cardId, cardImgIcon, cardNoLimit, cardPwdLimit;
	public Context mContext;
	private MarqueeTextView tvTitle;

	private Button btnSelectAmount;
	/**
	 * An empty string means no amount has been chosen, which checkPayCardInfo rejects.
	 */
	private String chargeAmount = "";
	private String supportMoneyType;
	/**
	 * Parallel arrays: entry i of the amounts pairs with entry i of the sp types, so spType needs
	 * at least as many entries as moneyType.
	 */
	private String[] supportMoneyArray;
	private String[] supportMoneySptype;
	private String hypen = ",";
	private AlertDialog.Builder builder;
	private AccountManager accountManager;

	private CustomServiceBar bar;
	public int ScreenHeight = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_charge_platform_2",
				"layout"));
		// Adds this activity to the shared list that chargeResult later hands to PromptDialog.
		AccountPayByCardActivity.activities.add(this);

		mContext = this;
		accountManager = AccountManager.getInstance(mContext);
		// Registered before any charge can start, so the result reaches this screen; removed in
		// onDestroy.
		accountManager.setAccountChargeCallback(chargeCallback);
		ScreenHeight = EGameUtils.getScreenHeight(this);
		getCardInfo();
		getMerchantInfo();
		initWidget();
		initWidgetInfo();
	}

	private void getCardInfo() {
		Intent StartIntent = this.getIntent();
		// The extras must exist and include moneyType and spType, since both are split below and
		// split on null throws.
		supportMoneyType = StartIntent.getExtras().getString("moneyType");

		spType = StartIntent.getExtras().getString("spType");
		cardName = StartIntent.getExtras().getString("name");
		cardImgIcon = StartIntent.getExtras().getInt("imgIcon");
		cardId = StartIntent.getExtras().getInt("cardId");
		cardNoFormat = StartIntent.getExtras().getString("cardNoFormat");
		cardPwdFormat = StartIntent.getExtras().getString("cardPwdFormat");
		cardNoLimit = StartIntent.getExtras().getInt("cardNoLimit");
		cardPwdLimit = StartIntent.getExtras().getInt("cardPwdLimit");

		// A moneyType of "10,30,50" gives the amounts "10", "30" and "50".
		supportMoneyArray = supportMoneyType.split(hypen);
		supportMoneySptype = spType.split(hypen);
		boolean isLastChargemode = StartIntent.getExtras().getBoolean(
				"isLastChargemode", false);
		// Restores the previous amount, and its card type and selection, only if that amount is
		// still in the supported list; otherwise the user picks one.
		if (isLastChargemode) {
			String lastChargeAmount = StartIntent.getExtras().getString("lastChargeAmount");

			// The loop does not break, so if the same amount is listed twice, the last match sets
			// the card type and selection.
			for (int i = 0; i < supportMoneyArray.length; i++) {
				if (supportMoneyArray[i].equals(lastChargeAmount)) {
					chargeAmount = lastChargeAmount;
					// This runs before initWidget, but the message is handled on the main thread
					// only after onCreate returns, when btnSelectAmount is already set.
					sendMsg(GET_AMOUNT, chargeAmount);
					payCardType = supportMoneySptype[i];
					select = i;
				}
			}
		}

	}

	private void getMerchantInfo() {
		Intent StartIntent = this.getIntent();
		Bundle bundle = StartIntent.getExtras();
		// Merchant values are passed unchanged to accountCharge.
		orderSerial = bundle.getString("orderSerial");
		productName = bundle.getString("productName");
		productDesc = bundle.getString("productDesc");
		productPrice = bundle.getInt("productPrice");
		productId = bundle.getInt("productId");
	}

	private void initWidgetInfo() {
		tvTitle.setText(cardName);
		imgCardIcon.setImageResource(cardImgIcon);
		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		// Card id 3 gets a fixed number format and SD_CARD_NO_LIMIT as an extra limit; other cards
		// use the format sent in the extras.
		if (cardId == 3) {
			etCardNo.setFormat(SD_CARD_NO_FORMAT);
			etCardNo.setMaxSize(cardNoLimit, EDIT_NO, SD_CARD_NO_LIMIT);
		} else {
			etCardNo.setFormat(cardNoFormat);
			etCardNo.setMaxSize(cardNoLimit, EDIT_NO);
		}
		etCardPwd.setFormat(cardPwdFormat);
		etCardPwd.setMaxSize(cardPwdLimit, EDIT_PWD);

		// The keyboard moves from the number field to the password field, and finishes on the
		// password.
		etCardNo.setIme(EditorInfo.IME_ACTION_NEXT);
		etCardPwd.setIme(EditorInfo.IME_ACTION_DONE);

		btnSelectAmount.setOnClickListener(this);
	}

	private void initWidget() {
		etCardNo = (MyEditText) findViewById(EGameUtils.findId(this,
				"j7_myedittext_1", "id"));
		etCardPwd = (MyEditText) findViewById(EGameUtils.findId(this,
				"j7_myedittext_2", "id"));
		btnConfirm = (Button) findViewById(EGameUtils.findId(this,
				"j7_btn_confirm_charge", "id"));
		btnSelectAmount = (Button) findViewById(EGameUtils.findId(this,
				"j7_btn_select_amounts", "id"));
		btnBack = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back",
				"id"));
		imgCardIcon = (ImageView) findViewById(EGameUtils.findId(this,
				"j7_img_card", "id"));

		tvTitle = (MarqueeTextView) findViewById(EGameUtils.findId(this,
				"j7_catalog_name", "id"));

		LinearLayout root = (LinearLayout) findViewById(EGameUtils.findId(this,
				"j7_root", "id"));
		bar = new CustomServiceBar(mContext, ScreenHeight);
		root.addView(bar.getBarView());
	}

	public void onClick(View v) {

		int id = v.getId();
		// Each click compares the view id with ids looked up by name.
		if (id == EGameUtils.findId(this, "j7_btn_back", "id")) {
			finish();
		} else if (id == EGameUtils.findId(this, "j7_btn_confirm_charge", "id")) {
			checkPayCardInfo();
		} else if (id == EGameUtils.findId(this, "j7_btn_select_amounts", "id")) {
			showSelectAmount(select);
		}
	}

	private void showSelectAmount(final int selectNum) {
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(EGameUtils.findId(this,
				"j7_chose_paycard_amount", "string")));
		// The picked index sets the amount, card type and selection together, then refreshes the
		// button through the Handler and closes the dialog.
		builder.setSingleChoiceItems(supportMoneyArray, selectNum,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						chargeAmount = supportMoneyArray[which];
						payCardType = supportMoneySptype[which];
						select = which;
						sendMsg(GET_AMOUNT, chargeAmount);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void sendMsg(int flag, String amount) {
		Message msg = handler.obtainMessage();
		msg.what = flag;
		Bundle bundle = new Bundle();
		bundle.putString("amount", amount);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_AMOUNT) {
				// The button shows the currency label string followed by the amount, e.g. the
				// label then "30".
				btnSelectAmount.setTextSize(40);
				btnSelectAmount.setText(getString(EGameUtils.findId(
						ChargeFormByUserActivity.this, "j7_yuan", "string"))
						+ chargeAmount);
			}
		}
	};
	/**
	 * Only chargeResult acts; the other callbacks are left empty on this screen.
	 */
	AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {
		@Override
		public void balanceGot(boolean flag, int balance) {

		}

		@Override
		public void alipay(String msg, String orderInfo, String sign,
				String type) {

		}

		@Override
		public void payResult(boolean flag, int balance, String result) {

		}

		@Override
		public void chargeResult(boolean flag, int balance, String result) {
			// The progress dialog may already be dismissed, since it is cancelable, so it is
			// closed only if still showing.
			if (null != payDialog) {
				if (payDialog.isShowing()) {
					payDialog.dismiss();
				}
			}
			// On success a PromptDialog gets the shared activity list and the method returns; on
			// failure the server's result text is shown as a toast.
			if (flag) {
				PromptDialog promptDialog = new PromptDialog(
						mContext,
						mContext.getResources().getString(
								EGameUtils.findId(mContext, "j7_prompt",
										"string")),
						mContext.getString(EGameUtils.findId(mContext,
								"j7_charge_waiting_1", "string")),
						AccountPayByCardActivity.activities, 0);
				promptDialog.show();
				return;
			}
			Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
		}
	};

	public void onDestroy() {
		super.onDestroy();
		accountManager.removeAccountChargeCallback(chargeCallback);
	}

	private void checkPayCardInfo() {
		// Checks run in order: amount chosen, number present, number format, password present,
		// password format. The first failure shows its toast, and nothing is submitted.
		if (chargeAmount.equals("")) {
			Toast.makeText(
					mContext,
					EGameUtils.findId(ChargeFormByUserActivity.this,
							"j7_pls_amount", "string"), Toast.LENGTH_SHORT)
					.show();
		} else if (etCardNo.getText().equals("")) {
			Toast.makeText(
					mContext,
					EGameUtils.findId(ChargeFormByUserActivity.this,
							"j7_chargecard_num_null", "string"),
					Toast.LENGTH_SHORT).show();
		} else if (!etCardNo.isInputMatch()) {
			// The message is filled with the card name and length limit; card id 3 uses another
			// message that also includes SD_CARD_NO_LIMIT.
			String toastString = String.format(getString(EGameUtils.findId(
					ChargeFormByUserActivity.this,
					"j7_warning_card_account_num_wrong", "string")), cardName,
					cardNoLimit);
			if (cardId == 3) {
				toastString = String.format(getString(EGameUtils.findId(
						ChargeFormByUserActivity.this,
						"j7_warning_card_account_num_wrong_1", "string")),
						cardName, cardNoLimit, SD_CARD_NO_LIMIT);
			}
			Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
		} else if (etCardPwd.getText().equals("")) {
			Toast.makeText(
					mContext,
					EGameUtils.findId(ChargeFormByUserActivity.this,
							"j7_chargecard_pwd_null", "string"),
					Toast.LENGTH_SHORT).show();
		} else if (!etCardPwd.isInputMatch()) {
			String toastString = String.format(getString(EGameUtils.findId(
					ChargeFormByUserActivity.this,
					"j7_warning_card_psd_num_wrong", "string")), cardName,
					cardPwdLimit);
			Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
		} else {
			startReChargeService();
		}
	}

	private void startReChargeService() {
		String cardNum = etCardNo.getText();
		String cardPwd = etCardPwd.getText();

		// chargeAmount comes from the moneyType list and must parse as an integer; "50" times unit
		// gives 5000.
		int amount = Integer.valueOf(chargeAmount).intValue() * unit;
		payDialog = ProgressDialog.show(ChargeFormByUserActivity.this, "",
				mContext.getString(EGameUtils.findId(mContext,
						"j7_submit_order_waiting", "string")));
		// The dialog can be cancelled by the user, while the charge request continues and
		// chargeResult still runs.
		payDialog.setCancelable(true);
		accountManager.accountCharge(amount, cardNum, cardPwd, payCardType,
				orderSerial, productName, productDesc, productPrice, productId);

	}

	/**
	 * Stores the last charge's flag, card id and amount in the private egame_preference file; the
	 * flag, id and amount are each committed by their own editor.
	 */
	private void recordLastChargeInfo(int id, String amount) {
		SharedPreferences appPrefs = mContext.getSharedPreferences(
				"egame_preference", Context.MODE_PRIVATE);
		appPrefs.edit().putBoolean("isLastChargeRecord", true).commit();

		appPrefs.edit().putInt("lastChargeCardId", id).commit();
		appPrefs.edit().putString("lastChargeAmount", amount).commit();
		appPrefs.edit().putString("lastChargeType", "");
	}
}
