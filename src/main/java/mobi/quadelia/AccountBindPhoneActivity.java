/*
 * Binds a phone number to the current account: the user types a number and a code, asks for an SMS
 * code, then submits both to AccountManager. Afterwards the screen leaves in one of three ways,
 * chosen by the enterBindType extra. Two text watchers keep isUserNameOK and isVerifyOK up to
 * date, and getVerify and registerAccount read these flags before calling the manager. Results
 * come back through the bind, verify and logon callback objects, which are registered just before
 * each request and removed in onDestroy. Verify-code errors travel through sendMsg to handler for
 * display, while a 60-second TimeCount locks the request button.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.PromptDialog;

public class AccountBindPhoneActivity extends Activity implements View.OnClickListener {

	private String eMail;
	/**
	 * Values of enterBindType read from the intent; chargeBindType switches on them, and an absent
	 * extra falls back to ENTER_ACCOUNT_CENTER (0).
	 */
	private final int ENTER_ACCOUNT_CENTER = 0;
	private final int ENTER_PAY = 1;
	private final int ENTER_GAME = 2;

	private Context mContext;
	/**
	 * Set by the text watchers when their field holds 1 to 18 bytes; they gate the requests, and
	 * the phone pattern is checked separately in getVerify.
	 */
	private boolean isUserNameOK = false;
	private boolean isVerifyOK = false;

	private ProgressDialog progressDialog_Register;
	private ProgressDialog progressDialog_Login;
	/**
	 * Kept as a field so onDestroy can cancel a countdown that is still running.
	 */
	private TimeCount time;
	private AccountManager mAccountManager;
	private Button btn_register_msg, btn_next_step, btn_get_verify;
	private EditText phone_account_input, phone_verify_input;
	private String string_phoneAccount, string_phoneVerify;
	
	private String orderSerial;
	private String productName;
	private String productDesc;
	private int productPrice;
	private int productId;
	private int enterBindType = 0;
	private Button btn_return;
	private int user_balance;
	/**
	 * What codes for handler; both branches of handleMessage show the same prompt dialog with the
	 * message text.
	 */
	private int ERROR_CODE = 0;
	private int ERROR_VERIFY_CODE = 1;
	private int BTN_WIDTH = 150;

	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(EGameUtils.findId(this, "j7_phone_bind", "layout"));
		enterBindType = getIntent().getIntExtra("enterBindType",0); 
		mContext = this;
		mAccountManager = AccountManager.getInstance(this);

		J7Control.getIntence(mContext).isOrientation(this);

		if (enterBindType == ENTER_PAY) {
			getMerchantInfo();
		}
		// initWidget must run after setContentView, since it looks up its views in that layout.
		initWidget();
	
	}

	private void getPhoneAccount() {
		string_phoneAccount = phone_account_input.getText().toString();
	}

	private void getVerifyNumber() {
		string_phoneVerify = phone_verify_input.getText().toString();
	}
	
	private void getMerchantInfo(){
		Intent intent = getIntent();
		// Because enterBindType was itself read from the extras, reaching here with value 1 means
		// getExtras returned a bundle.
		Bundle bundle = intent.getExtras();
		orderSerial = bundle.getString("orderSerial");
		productName = bundle.getString("productName");
		productDesc = bundle.getString("productDesc");
		// Missing int keys read as 0 and missing strings as null, and gotoPay forwards them as
		// they are.
		productPrice = bundle.getInt("productPrice");
		productId = bundle.getInt("productId");
	
	}
	
	

	/**
	 * Decides where the screen goes after a successful bind or a back press. For example,
	 * enterBindType 2 runs gotoLogin, and the screen only closes when that login succeeds. A value
	 * outside 0 to 2 does nothing, so the screen stays open.
	 */
	private void chargeBindType() {

		switch (enterBindType) {
		case ENTER_ACCOUNT_CENTER:
			finish();
			break;
		case ENTER_PAY:
			gotoPay();
			break;
		case ENTER_GAME:
			gotoLogin();
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by resource name on each click, so these names must match the ones
		// wired up in initWidget.
		if (v.getId() == (EGameUtils.findId(mContext, "j7_btn_back", "id"))) {
			chargeBindType();
		} else if (v.getId() == (EGameUtils.findId(mContext,
				"j7_btn_phone_register", "id"))) {
		} else if (v.getId() == (EGameUtils.findId(mContext,
				"j7_btn_next_step", "id"))) {
			registerAccount();
		} else if (v.getId() == (EGameUtils.findId(mContext,
				"j7_btn_get_verify", "id"))) {
			getVerify();
		}
	}

	/**
	 * Only phoneBind does anything; it receives the outcome of the bindPhone request sent by
	 * gotoBindAccount.
	 */
	AccountManager.AccountBindCallback bindCallback = new AccountManager.AccountBindCallback() {

		@Override
		public void manualAccountBind(boolean bind, String infoMsg) {
		}

		@Override
		public void accountBind(boolean flag, String result, boolean needVerify) {
		}

		@Override
		public void phoneBind(boolean bind, String result, boolean needVerify) {
			// The dialog here is the one gotoBindAccount creates just before calling bindPhone.
			if (progressDialog_Register.isShowing()
					&& progressDialog_Register != null) {
				progressDialog_Register.dismiss();
			}
			// On success the exit path is the same as a back press, so a bind started from the pay
			// flow goes on to the card payment screen.
			if (bind) {
				Toast.makeText(mContext,getResources().getString(EGameUtils.findId(mContext,"j7_bind_success","string")), Toast.LENGTH_SHORT).show();
				
				chargeBindType();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}

		}

	};
	/**
	 * Only a failed getVerifyCode is acted on. Its text goes through sendMsg so handler shows it
	 * in a PromptDialog. Success needs no action, since getVerify has already started the
	 * countdown.
	 */
	AccountManager.PhoneVerifyCallback verifyCallback = new AccountManager.PhoneVerifyCallback() {

		@Override
		public void getVerifyCode(boolean flag, String result) {
			if (!flag) {
				sendMsg(ERROR_VERIFY_CODE,result);
			}
		}

		@Override
		public void findPhoneNumber(boolean flag, String result) {
		
		}

		@Override
		public void updatePwd(boolean flag, String result) {
			
		}
	};
	
	/**
	 * Reads the current text of both inputs, then shows a progress dialog that phoneBind
	 * dismisses. The callback is set before bindPhone so the result has a receiver; the request
	 * carries an empty map of extra parameters.
	 */
	private void gotoBindAccount() {
		getPhoneAccount();
		getVerifyNumber();
		progressDialog_Register = ProgressDialog.show(
				this,
				getResources().getString(EGameUtils.findId(
                        mContext, "j7_binding", "string")),
				getResources().getString(EGameUtils.findId(
                        mContext, "j7_waiting", "string")));
		mAccountManager.setAccountBindCallback(bindCallback);
		mAccountManager.bindPhone(string_phoneAccount, string_phoneVerify,
				new HashMap<String, Object>());

	}

	/**
	 * Used only on the ENTER_GAME path: the screen closes only after a successful login, and on
	 * failure it stays open with a toast.
	 */
	AccountManager.AccountLogonCallback logonCallback = new AccountManager.AccountLogonCallback() {

		@Override
		public void logout(boolean flag) {

		}

		@Override
		public void login(boolean flag, String result) {
			if (progressDialog_Login.isShowing() && progressDialog_Login != null) {
				progressDialog_Login.dismiss();
			}

			if (flag) {
				Toast.makeText(
						mContext,
						EGameUtils.findId(mContext, "j7_login_success",
								"string"), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(
						mContext,
						EGameUtils.findId(mContext, "j7_login_fail", "string"),
						Toast.LENGTH_SHORT).show();

			}

		}

		@Override
		public void middlewareLogin(boolean flag, String result) {

		}

	};

	/**
	 * Logs in again with the user name and password the manager already holds, not with anything
	 * typed on this screen.
	 */
	private void gotoLogin() {
		progressDialog_Login = ProgressDialog.show(
				this,
				getResources().getString(EGameUtils.findId(
                        mContext, "j7_logining", "string")),
				getResources().getString(EGameUtils.findId(
                        mContext, "j7_waiting", "string")));

		mAccountManager.setAccountLogonCallback(logonCallback);
		mAccountManager.login(mAccountManager.getUserName(),
				mAccountManager.getPWD());

	}

	/**
	 * Passes on the order extras read by getMerchantInfo and closes this screen, so going back
	 * from payment does not return here.
	 */
	private void gotoPay() {
		Intent intent = new Intent(this, AccountPayByCardActivity.class);
		intent.putExtra("productId", productId);
		intent.putExtra("orderSerial", orderSerial);
		intent.putExtra("productName", productName);
		intent.putExtra("productDesc", productDesc);
		intent.putExtra("productPrice",productPrice);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three callbacks this screen set, and cancels any running countdown so
		// its onTick and onFinish no longer change the button.
		super.onDestroy();
		mAccountManager.removeAccountLogonCallback(logonCallback);
		mAccountManager.removeAccountBindCallback(bindCallback);
		mAccountManager.removePhoneVerifyCallback(verifyCallback);
		if (time != null) {
			time.cancel();
		}
	}

	/**
	 * Reads only the length flags set by the watchers, and each of the four combinations gives one
	 * outcome. For example, a filled number with an empty code falls into the third branch.
	 */
	private void registerAccount() {
		if (isVerifyOK && isUserNameOK) {// 用户名密码输入正确
			gotoBindAccount();
		} else if (isVerifyOK && !isUserNameOK) {// 用户名密码输入错误
			Toast.makeText(this,
					EGameUtils.findId(mContext,
							"j7_phone_user_input_incorrect", "string"),
					Toast.LENGTH_SHORT).show();
		} else if (!isVerifyOK && isUserNameOK) {// 用户名密码输入错误
			Toast.makeText(this,
					EGameUtils.findId(mContext,
							"j7_phone_pwd_input_incorrect", "string"),
					Toast.LENGTH_SHORT).show();
		} else {// 用户名密码输入错误
			Toast.makeText(this,
					EGameUtils.findId(mContext,
							"j7_phone_all_input_incorrect", "string"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both the length flag and the pattern must pass before a code is requested. For example,
	 * 13812345678 passes and starts the countdown, while 12345 fails the pattern and only shows
	 * the input toast.
	 */
	private void getVerify() {
		getPhoneAccount();
		if (isUserNameOK) {
			if (checkPhoneNumber(string_phoneAccount)) {
				Toast.makeText(
						this,
						EGameUtils.findId(mContext, "j7_wait_verify", "string"),
						Toast.LENGTH_SHORT).show();
				// 60000 ms in total, ticking every 1000 ms, gives the 60-second lock on the
				// button.
				time = new TimeCount(60000, 1000);
				time.start();
				mAccountManager.setPhoneVerifyCallback(verifyCallback);
				mAccountManager.sendPhoneNumber(string_phoneAccount, true, "");
				
			} else {
				Toast.makeText(this,
						EGameUtils.findId(mContext, "j7_phone_user_input_incorrect", "string"),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this,
					EGameUtils.findId(mContext,
							"j7_phone_user_input_incorrect", "string"),
					Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * With matches() the whole string must fit one alternative: 11 digits that start with 13; or
	 * with 15 followed by 0, 1, 2, 5, 6, 8 or 9; or with 18 followed by any digit but 4. So
	 * 15312345678 fails, because 3 is not in the 15 set.
	 */
	public static boolean checkPhoneNumber(String phoneNumber){
        /**
         * 判断字符串是否符合手机号码格式
         * @return 如果是符合的号码
         */
          String regExp = "^13[0-9]{1}[0-9]{8}$|15[0125689]{1}[0-9]{8}$|18[0-35-9]{1}[0-9]{8}$";                                                               
          Pattern p = Pattern.compile(regExp);
          Matcher m = p.matcher(phoneNumber);      
          return m.matches();
    }

	private void initWidget() {
		mContext = this;
		eMail = getResources().getString(
				EGameUtils.findId(mContext, "j7_user_email", "string"));
		MarqueeTextView tvTitle = (MarqueeTextView) findViewById(EGameUtils
				.findId(mContext, "j7_catalog_name", "id"));

		tvTitle.setText(mContext.getResources().getString(
				EGameUtils.findId(mContext, "j7_phone_bind", "string")));

		btn_register_msg = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_phone_register", "id"));
		btn_next_step = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_next_step", "id"));
		btn_get_verify = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_get_verify", "id"));
		phone_account_input = (EditText) findViewById(EGameUtils.findId(
				mContext, "j7_phone_account_input", "id"));

		phone_verify_input = (EditText) findViewById(EGameUtils.findId(
				mContext, "j7_phone_verify_input", "id"));
		
		btn_return = (Button) findViewById(EGameUtils.findId(
                mContext, "j7_btn_back", "id"));

		btn_next_step.setOnClickListener(this);
		btn_get_verify.setOnClickListener(this);
		btn_register_msg.setOnClickListener(this);
		
		btn_return.setOnClickListener(this);
		
		
		
		// Length is counted in bytes of the default charset, not in characters. Eleven ASCII
		// digits give 11 bytes and set the flag, while an empty field or 19 bytes clears it.
		phone_account_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int lenth = s.toString().getBytes().length;
				if (lenth < 1) {
					if (isUserNameOK)
						isUserNameOK = false;
				} else {
					if (lenth <= 18 && lenth >= 1) {
						if (!isUserNameOK)
							isUserNameOK = true;
					} else {
						isUserNameOK = false;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		phone_verify_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Applies the same byte-length rule as the phone field, here to the verify code.
				int lenth = s.toString().getBytes().length;
				if (lenth < 1) {
					if (isVerifyOK)
						isVerifyOK = false;
				} else {
					if (lenth <= 18 && lenth >= 1) {
						if (!isVerifyOK)
							isVerifyOK = true;
					} else {
						isVerifyOK = false;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}


	/**
	 * Built on the thread that constructs the activity, so messages from sendMsg are handled on
	 * that thread's looper, whichever thread sends them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			super.handleMessage(message);

			if (message.what == ERROR_CODE) {
				new PromptDialog(mContext,mContext.getResources().getString(EGameUtils.findId(mContext,"j7_prompt","string")), message.getData().getString("msg")).show();				
				
			}else if (message.what == ERROR_VERIFY_CODE) {
				new PromptDialog(mContext,mContext.getResources().getString(EGameUtils.findId(mContext,"j7_prompt","string")), message.getData().getString("msg")).show();
			}

		}
	};
	
	/**
	 * 发送提示信息到 handler
	 */
	private void sendMsg(int what, String msg) {
		// Stores the text under the key msg, which handleMessage reads back.
		Message message = new Message();
		message.what = what;
		Bundle data = new Bundle();
		data.putCharSequence("msg", msg);
		message.setData(data);
		handler.sendMessage(message);
	}
	/**
	 * 定义一个倒计时的内部类
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Once the 60 seconds have passed, restores the normal colour and label and makes the
			// button usable again.
			btn_get_verify.setTextColor(mContext.getResources().getColor(
					EGameUtils.findId(mContext, "j7_color_white", "color")));
			btn_get_verify.setText(mContext.getResources().getString(
					EGameUtils.findId(mContext, "j7_get_verify", "string")));
			btn_get_verify.setClickable(true);
			btn_get_verify.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Disabling the button on every tick keeps it locked for the whole countdown.
			btn_get_verify.setClickable(false);
			btn_get_verify.setEnabled(false);
			btn_get_verify.setTextColor(mContext.getResources().getColor(
					EGameUtils.findId(mContext, "j7_color_gray", "color")));
			// Shows whole seconds left by integer division; for example, 42500 ms shows 42秒.
			btn_get_verify.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	/***
	 * 获取返回键按妞
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back takes the same path as the back button, which closes the screen itself.
			chargeBindType();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
