/*
 * Lets a user whose account name and phone number arrive in the launching intent request a
 * verification code and set a new password, then logs in with it. Text watchers keep three flags
 * current as the user types. The next-step button checks those flags and that both passwords match
 * before calling AccountManager.updatePwd. Results come back through verifyCallback and are posted
 * to handler, where a success starts a login with the new password through logonCallback. The
 * get-code button starts a 60-second countdown that keeps it disabled until the countdown ends.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.PromptDialog;

public class UpdatePwdActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	private ProgressDialog progressDialog_updatePwd = null;
	private ProgressDialog progressDialog_Login = null;
	private Button btn_next_step;
	private Button btn_get_verify;
	private Button btn_return;
	private TextView phone_account_text;
	private TextView account_text;
	private EditText phone_verify_input;
	private EditText update_pwd_input;
	private EditText replace_write_pwd_input;
	private TextView update_pwd_hint;
	private TextView replace_write_pwd_hint;
	
	/**
	 * Each flag is set only by a text watcher below and read by updatePwd; each starts false, so
	 * an untouched field fails validation.
	 */
	private boolean isVerifyOK = false;
	private boolean isUpdatePwdOk = false;
	private boolean isReplacePwdOk = false;

	/**
	 * Snapshots of the three inputs, filled by the getters just before validation;
	 * string_updatePwd is used again later as the login password.
	 */
	private String string_phoneVerify;
	private String string_updatePwd;
	private String string_replacePwd;

	private String userName = "";
	/**
	 * phoneNumber is sent to the server, while phoneNumberString is only shown on screen.
	 */
	private String phoneNumber = "";
	private String phoneNumberString = "";
	private AccountManager mAccountManager;
	/**
	 * Holds the latest countdown, so onDestroy can cancel it.
	 */
	private TimeCount time;
	/**
	 * Message codes for handler, compared against msg.what in handleMessage.
	 */
	private int ERROR_CODE = 0;
	private int ERROR_VERIFY_CODE = 1;
	private int UPDATE_SUCCESS = 2;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(EGameUtils.findId(this, "j7_update_pwd", "layout"));
		J7Control.getIntence(mContext).isOrientation(this);
		
		// Must run before initWidget, which shows userName and phoneNumberString.
		getUserInfo();

		initWidget();
	}
	
	/**
	 * The launching intent must carry extras; any missing key leaves the matching field null.
	 */
	public void getUserInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		userName = bundle.getString("userName");
		phoneNumber = bundle.getString("phoneNumber");
		phoneNumberString = bundle.getString("phoneNumberString");
	}

	/**
	 * Looks views up by resource name through EGameUtils.findId, then wires the buttons to onClick
	 * and attaches one watcher per input.
	 */
	private void initWidget() {

		mAccountManager = AccountManager.getInstance(this);
		
		MarqueeTextView textv = (MarqueeTextView) this.findViewById(EGameUtils.findId(this, "j7_catalog_name", "id"));
		textv.setText(getResources().getString(EGameUtils.findId(this, "j7_update_pwd_catalog", "string")));

		btn_next_step = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_next_step", "id"));
		btn_get_verify = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_get_verify", "id"));
		btn_return = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));

		phone_account_text = (TextView) findViewById(EGameUtils.findId(mContext, "j7_phone_account_text", "id"));
		account_text = (TextView) findViewById(EGameUtils.findId(mContext, "j7_account_text", "id"));

		phone_account_text.setText(phoneNumberString);
		account_text.setText(userName);

		update_pwd_hint = (TextView) findViewById(EGameUtils.findId(mContext, "j7_update_pwd_hint", "id"));
		replace_write_pwd_hint = (TextView) findViewById(EGameUtils.findId(mContext, "j7_replace_write_pwd_hint", "id"));

		phone_verify_input = (EditText) findViewById(EGameUtils.findId(mContext, "j7_phone_verify_input", "id"));
		update_pwd_input = (EditText) findViewById(EGameUtils.findId(mContext, "j7_update_pwd_input", "id"));
		replace_write_pwd_input = (EditText) findViewById(EGameUtils.findId(mContext, "j7_replace_write_pwd_input", "id"));

		btn_next_step.setOnClickListener(this);
		btn_get_verify.setOnClickListener(this);
		btn_return.setOnClickListener(this);

		phone_verify_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Length is counted in bytes of the platform default charset, so a character that
				// encodes to several bytes counts several times; any non-empty code is accepted
				// here.
				int sLen = s.toString().getBytes().length;

				if (sLen <= 0) {
					if (isVerifyOK) {
						isVerifyOK = false;
					}
				} else if (sLen > 0) {
					if (!isVerifyOK) {
						isVerifyOK = true;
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

		// Accepts 6 to 18 bytes and updates the hint. For example, 4 bytes shows a hint built from
		// need = 2; 10 bytes shows one built from remain = 8.
		update_pwd_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				int sLen = s.toString().getBytes().length;

				if (sLen < 6) {
					if (isUpdatePwdOk) {
						isUpdatePwdOk = false;
					}

					if (sLen == 0) {
						update_pwd_hint.setText(EGameUtils.findId(mContext,
								"j7_pwdinput_hint", "string"));
					} else {
						int need = 6 - sLen;
						update_pwd_hint.setText(String.format(getResources()
								.getString(
										EGameUtils.findId(mContext,
												"j7_user_input_need", "string")),
								need));
					}

				} else if (sLen <= 18 && sLen >= 6) {
					if (!isUpdatePwdOk) {
						isUpdatePwdOk = true;
					}

					// At exactly 18 bytes remain is 0.
					int remain = 18 - sLen;
					update_pwd_hint.setText(String.format(getResources()
							.getString(
									EGameUtils.findId(mContext,
											"j7_user_input_can", "string")),
							remain));
				} else {
					// Above 18 bytes the flag is cleared but the hint keeps its last text.
					isUpdatePwdOk = false;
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

		// Applies the same 6-to-18-byte rule and hints to the repeated password; equality with the
		// first password is checked only in updatePwd.
		replace_write_pwd_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int sLen = s.toString().getBytes().length;

				if (sLen < 6) {
					if (isReplacePwdOk) {
						isReplacePwdOk = false;
					}
					if (sLen == 0) {
						replace_write_pwd_hint.setText(EGameUtils.findId(
								mContext, "j7_pwdinput_hint", "string"));
					} else {
						int need = 6 - sLen;
						replace_write_pwd_hint
								.setText(String
										.format(getResources()
												.getString(
														EGameUtils
																.findId(mContext,
																		"j7_user_input_need",
																		"string")),
												need));
					}

				} else if (sLen <= 18 && sLen >= 6) {
					if (!isReplacePwdOk) {
						isReplacePwdOk = true;
					}
					int remain = 18 - sLen;
					replace_write_pwd_hint.setText(String.format(getResources()
							.getString(
									EGameUtils.findId(mContext,
											"j7_user_input_can", "string")),
							remain));
				} else {
					isReplacePwdOk = false;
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
	 * Drives the get-code button: it is disabled while ticking and re-enabled with its normal
	 * label when time runs out.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn_get_verify.setTextColor(mContext.getResources().getColor(EGameUtils.findId(mContext,"j7_color_white","color")));
			btn_get_verify.setText(mContext.getResources().getString(EGameUtils.findId(mContext,"j7_get_verify","string")));
			btn_get_verify.setClickable(true);
			btn_get_verify.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btn_get_verify.setClickable(false);
			btn_get_verify.setEnabled(false);
			btn_get_verify.setTextColor(mContext.getResources().getColor(EGameUtils.findId(mContext,"j7_color_gray","color")));
			// Whole seconds left, truncated; for example, 59400 ms shows 59.
			btn_get_verify.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Created during field initialisation, so it runs messages on the thread that constructed the
	 * activity, where dialogs and login can start. Both error codes show the server's text in a
	 * prompt dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ERROR_CODE) {
				new PromptDialog(
						mContext,
						mContext.getResources().getString(
								EGameUtils.findId(mContext, "j7_prompt",
										"string")), msg.getData()
								.getString("msg")).show();
			} else if (msg.what == ERROR_VERIFY_CODE) {
				new PromptDialog(
						mContext,
						mContext.getResources().getString(
								EGameUtils.findId(mContext, "j7_prompt",
										"string")), msg.getData()
								.getString("msg")).show();
			} else if (msg.what == UPDATE_SUCCESS) {
				gotoLogin();
			}
		}
	};

	/**
	 * The result text travels in the bundle under "msg", which handleMessage reads back.
	 */
	private void sendMsg(int flag,String s) {
		Message msg = new Message();
		msg.what = flag;
		Bundle bundle = new Bundle();
		bundle.putCharSequence("msg", s);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Compares the clicked view's id with ids looked up by name, matching the lookups in
	 * initWidget.
	 */
	public void onClick(View v) {
		if (v.getId() == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			finish();
		} else if (v.getId() == EGameUtils.findId(mContext,
				"j7_btn_next_step", "id")) {
			updatePwd();
		} else if (v.getId() == EGameUtils.findId(mContext,
				"j7_btn_get_verify", "id")) {
			getVerify();
		}
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Detaches this activity's callback from AccountManager and stops the countdown, so
		// neither touches this screen after it is destroyed.
		mAccountManager.removePhoneVerifyCallback(verifyCallback);
		if (time != null) {
			time.cancel();
		}
	}

	/**
	 * All three inputs are read first, so the strings are current before they are validated and
	 * sent.
	 */
	private void updatePwd() {
		getVerifyNumber();
		getUpdatePwd();
		getReplacePwd();
		// Checks run in a fixed order and only the first failure is toasted; for example, a 5-byte
		// new password reports the new-password error even when the repeat is also wrong.
		if (!isVerifyOK) {
			Toast.makeText(
					UpdatePwdActivity.this,
					EGameUtils.findId(mContext, "j7_phone_pwd_input_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if (!isUpdatePwdOk) {
			Toast.makeText(
					UpdatePwdActivity.this,
					EGameUtils.findId(mContext, "j7_update_pwd_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if (!isReplacePwdOk) {
			Toast.makeText(
					UpdatePwdActivity.this,
					EGameUtils.findId(mContext, "j7_replace_pwd_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if (!string_updatePwd.equals(string_replacePwd)) {
			Toast.makeText(UpdatePwdActivity.this,
					EGameUtils.findId(mContext, "j7_update_or_replace_pwd",
							"string"), Toast.LENGTH_SHORT).show();
		} else {
			gotoUpdatePwd();
		}
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until verifyCallback.updatePwd dismisses it.
	 */
	private void gotoUpdatePwd() {
		progressDialog_updatePwd = ProgressDialog.show(UpdatePwdActivity.this,
				getResources().getString(EGameUtils.findId(mContext, "j7_update_pwd_catalog", "string")),
				getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
		progressDialog_updatePwd.setCancelable(false);
		// Registers the callback before the request, so the result has a receiver.
		mAccountManager.setPhoneVerifyCallback(verifyCallback);
		mAccountManager.updatePwd(phoneNumber, userName, string_phoneVerify,
				string_updatePwd);
	}

	/**
	 * Reached only from handler on UPDATE_SUCCESS, and logs in with the password that was just
	 * set.
	 */
	private void gotoLogin() {
		progressDialog_Login = ProgressDialog.show(UpdatePwdActivity.this,
				getResources().getString(EGameUtils.findId(mContext, "j7_logining", "string")),
				getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
		mAccountManager.setAccountLogonCallback(logonCallback);
		mAccountManager.login(userName, string_updatePwd);
	}

	/**
	 * Shared by the code request and the password update; each answer comes back through its own
	 * method.
	 */
	AccountManager.PhoneVerifyCallback verifyCallback = new AccountManager.PhoneVerifyCallback() {

		@Override
		public void updatePwd(boolean success, String result) {
			// The dialog exists only if gotoUpdatePwd ran, hence the null check.
			if (progressDialog_updatePwd != null&& progressDialog_updatePwd.isShowing()) {
				progressDialog_updatePwd.dismiss();
			}
			if (success) {
				// The result is forwarded to handler instead of being acted on here.
				sendMsg(UPDATE_SUCCESS,result);
			} else {
				sendMsg(ERROR_CODE,result);
			}
		}

		@Override
		public void getVerifyCode(boolean success, String result) {
			// A successful code request needs no action, since the countdown is already running.
			if(!success){
				sendMsg(ERROR_VERIFY_CODE,result);
			}
		}

		@Override
		public void findPhoneNumber(boolean success, String result) {
		}

	};

	/**
	 * Handles the login started by gotoLogin: on success it toasts and closes this screen,
	 * otherwise it toasts the returned info and stays.
	 */
	AccountManager.AccountLogonCallback logonCallback = new AccountManager.AccountLogonCallback() {

		@Override
		public void middlewareLogin(boolean result, String info) {
		}

		@Override
		public void login(boolean result, String info) {
			if (progressDialog_Login.isShowing()
					&& progressDialog_Login != null) {
				progressDialog_Login.dismiss();
			}
			if (result) {
				Toast.makeText(
						UpdatePwdActivity.this,
						EGameUtils.findId(mContext, "j7_login_success",
								"string"), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(UpdatePwdActivity.this, info, Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void logout(boolean result) {
		}

	};

	/**
	 * The countdown starts before the request is sent, so the button is locked even if the request
	 * fails.
	 */
	private void getVerify() {
		Toast.makeText(this,
				EGameUtils.findId(mContext, "j7_wait_verify", "string"), Toast.LENGTH_SHORT)
				.show();
		// 60000 ms in total with a tick every 1000 ms, so about 60 ticks.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		time.start();
		mAccountManager.setPhoneVerifyCallback(verifyCallback);
		mAccountManager.sendPhoneNumber(phoneNumber, false, userName);
	}


	/**
	 * Returns true when the whole string matches one of three 11-digit forms: 13 then nine digits;
	 * 15 then one of 0, 1, 2, 5, 6, 8 or 9, then eight digits; or 18 then any digit but 4, then
	 * eight digits. For example, "13812345678" matches the first form.
	 */
	public static boolean checkPhoneNumber(String phone) {
		Pattern p = null;
		Matcher m = null;
		p = Pattern
				.compile("^13[0-9]{1}[0-9]{8}$|15[0125689]{1}[0-9]{8}$|18[0-35-9]{1}[0-9]{8}$");
		m = p.matcher(phone);
		return m.matches();
	}

	/**
	 * These three getters only copy the input text into fields, so updatePwd must call them before
	 * it validates.
	 */
	private void getVerifyNumber() {
		string_phoneVerify = phone_verify_input.getText().toString();
	}

	private void getUpdatePwd() {
		string_updatePwd = update_pwd_input.getText().toString();
	}

	private void getReplacePwd() {
		string_replacePwd = replace_write_pwd_input.getText().toString();
	}

}
