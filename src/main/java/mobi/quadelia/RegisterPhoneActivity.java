/*
 * Registers an account by binding a phone number, SMS code and password through the account
 * manager, then logs in with the credentials the manager returns and closes once login succeeds.
 * Text watchers on the three inputs keep three boolean flags current, and the next-step button
 * starts binding only when all three are set. Requesting a code checks the number against a
 * pattern, starts a sixty-second countdown on the code button and registers the verify callback.
 * The bind callback chains into login, onDestroy removes all three callbacks and cancels the
 * timer, and code-request failures reach a prompt dialog through a Handler.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.PromptDialog;

public class RegisterPhoneActivity extends Activity implements
		View.OnClickListener {

	private Button btn_register_msg;
	private Button btn_next_step;//完成
	private Button btn_get_verify;//获取验证码

	private Context mContext;
	// 账号数据管理系统
	private AccountManager mAccountManager;
	private ProgressDialog progressDialog_Register;
	private ProgressDialog progressDialog_Login;

	private EditText phone_account_input;
	private EditText phone_verify_input;
	private EditText editText_password;
	private TextView textView_password_hint;
	// 手机号码
	private String string_phoneAccount;
	// 手机验证码
	private String string_phoneVerify;
	// 密码
	private String string_password;

	/**
	 * These flags are the only gate for the "next step" button. The text watchers set them as the
	 * user types; a length outside the checked range clears the flag.
	 */
	private boolean isUserNameOK = false;
	private boolean isPassWordOK = false;
	private boolean isVerifyOK = false;

	/**
	 * Holds the most recent countdown so onDestroy can cancel it; each code request replaces it
	 * with a new timer.
	 */
	private TimeCount time;

	private String FACE_DEFAULT = "1";
	private String SEX_DEFAULT = "1";
	private String eMail;

	/**
	 * Message codes for the handler; both values lead to the same prompt dialog, and the shown
	 * code sends only ERROR_VERIFY_CODE.
	 */
	private int ERROR_CODE = 0;
	private int ERROR_VERIFY_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(this, "j7_register_phone", "layout"));
		// initWidget assigns mContext and the account manager, so it must run before anything that
		// reads them, including the orientation call on the next line.
		initWidget();
		J7Control.getIntence(mContext).isOrientation(this);
		mContext = this;
	}

	// 获取手机号码
	private void getPhoneAccount() {
		string_phoneAccount = phone_account_input.getText().toString();
	}

	// 获取验证码
	private void getVerifyNumber() {
		string_phoneVerify = phone_verify_input.getText().toString();
	}

	// 获取密码
	private void getPassword() {
		string_password = editText_password.getText().toString();
	}

	@Override
	public void onClick(View v) {
		// 返回登陆界面
		if (v.getId() == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			finish();
			return;
		}
		else if (v.getId() == EGameUtils.findId(mContext,
				"j7_btn_phone_register", "id")) {
			return;
		}
		// 手机账号绑定信息
		else if (v.getId() == EGameUtils.findId(mContext, "j7_btn_next_step",
				"id")) {
			// Binding starts only if the text-watcher flags allow it; registerAccount otherwise
			// explains which field is wrong.
			registerAccount();
		} else if (v
				.getId() == EGameUtils.findId(mContext, "j7_btn_get_verify", "id")) {
			getVerify();
		}
	}

	// 执行绑定操作
	private void gotoRegister() {
		// 手机用户名
		getPhoneAccount();
		// 短信验证码
		getVerifyNumber();
		// 密码
		getPassword();

		// 显示绑定中对话框
		progressDialog_Register = ProgressDialog.show(
				this,
				getResources().getString(
						EGameUtils.findId(mContext, "j7_registering", "string")),
				getResources().getString(
						EGameUtils.findId(mContext, "j7_waiting", "string")));

		// 设置回调接口
		mAccountManager.setAccountBindCallback(bindCallback);
		// 默认的注册信息
		Map<String, String> map = new HashMap<String, String>();
		// The nickname is the localized guest string, the password comes from the input, and email
		// comes from the string resource read in initWidget, while photo and sex use the fixed
		// default "1" values.
		map.put("nickName", // 用户昵称
				mContext.getResources().getString(
						EGameUtils.findId(mContext, "j7_guest", "string")));
		map.put("pwd", // 用户密码
				string_password);
		map.put("email", eMail);// 用户Email
		map.put("photo", FACE_DEFAULT);// 头像
		map.put("sex", SEX_DEFAULT);// 性别
		// 调用手机绑定的接口
		mAccountManager
				.bindPhone(string_phoneAccount, string_phoneVerify, map);

	}

	/**
	 * Logs in with the user name and password read back from the account manager, not from the
	 * inputs; it is only called from the bind callback after a successful bind.
	 */
	private void gotoLogin() {
		// 显示登录中对话框
		progressDialog_Login = ProgressDialog.show(
				this,
				getResources().getString(
						EGameUtils.findId(mContext, "j7_logining", "string")),
				getResources().getString(
						EGameUtils.findId(mContext, "j7_waiting", "string")));
		// 设置回调接口
		mAccountManager.setAccountLogonCallback(logonCallback);
		// 执行登录操作
		mAccountManager.login(mAccountManager.getUserName(), mAccountManager.getPWD());
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the callback registrations made in gotoLogin, gotoRegister and getVerify, and
		// cancels the countdown so its ticks stop updating the button.
		mAccountManager.removeAccountLogonCallback(logonCallback);
		mAccountManager.removeAccountBindCallback(bindCallback);
		mAccountManager.removePhoneVerifyCallback(verifyCallback);
		if (time != null) {
			time.cancel();
		}
	}

	// 账号绑定
	AccountManager.AccountBindCallback bindCallback = new AccountManager.AccountBindCallback() {

		@Override
		public void phoneBind(boolean isSuccess, String msg, boolean isRepeate) {
			// The dialog shown by gotoRegister is dismissed before either outcome is reported.
			if (progressDialog_Register != null
					&& progressDialog_Register.isShowing()) {
				progressDialog_Register.dismiss();
			}
			//绑定成功
			if (isSuccess) {
				Toast.makeText(
						mContext,
						getResources().getString(
								EGameUtils.findId(mContext,
										"j7_register_success", "string")),
						Toast.LENGTH_SHORT).show();
				// A successful bind goes straight on to login, whose callback closes this screen.
				gotoLogin();
			} else {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void manualAccountBind(boolean isSuccess, String msg) {
		}

		@Override
		public void accountBind(boolean isSuccess, String msg, boolean showDialog) {

		}

	};

	// 账号登陆
	AccountManager.AccountLogonCallback logonCallback = new AccountManager.AccountLogonCallback() {
		@Override
		public void logout(boolean isSuccess) {
		}

		@Override
		public void login(boolean isSuccess, String msg) {
			// 登录中关闭
			if (progressDialog_Login != null
					&& progressDialog_Login.isShowing()) {
				progressDialog_Login.dismiss();
			}

			// 登录成功，关闭
			if (isSuccess) {
				// Passes a resource id, so the int overload of makeText looks up the string
				// itself.
				Toast.makeText(
						mContext,
						EGameUtils.findId(mContext, "j7_login_success",
								"string"), Toast.LENGTH_SHORT).show();
				RegisterPhoneActivity.this.finish();
			} else {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void middlewareLogin(boolean isSuccess, String msg) {

		}
	};

	/**
	 * With all three flags set it starts binding, and the chain below then finds every flag true
	 * and shows nothing. Otherwise only the first unset flag, checked in the order phone, code,
	 * password, gets a toast.
	 */
	private void registerAccount() {
		if (isPassWordOK && isUserNameOK && isVerifyOK) {
			gotoRegister();
		}
		if (!isUserNameOK) {
			Toast.makeText(
					this,
					EGameUtils.findId(mContext, "j7_phone_user_input_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if (!isVerifyOK) {
			Toast.makeText(
					this,
					EGameUtils.findId(mContext, "j7_phone_pwd_input_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if (!isPassWordOK) {
			Toast.makeText(
					this,
					EGameUtils.findId(mContext, "j7_pwd_input_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		}

	}

	private void getVerify() {
		// 获取手机号码
		getPhoneAccount();
		// The flag only means the phone field holds 1 to 18 bytes; the pattern check below decides
		// whether it is a valid number.
		if (!isUserNameOK) {
			Toast.makeText(
					this,
					EGameUtils.findId(mContext, "j7_phone_user_input_incorrect",
							"string"), Toast.LENGTH_SHORT).show();
		} else if(checkPhoneNumber(string_phoneAccount)){
			// 显示短信倒计时
			Toast.makeText(this, EGameUtils.findId(mContext, "j7_wait_verify",
					"string"), Toast.LENGTH_SHORT)
					.show();
			// Runs 60,000 ms in total and ticks every 1,000 ms, so the button counts down for
			// about sixty seconds before it is enabled again.
			time = new RegisterPhoneActivity.TimeCount(1000 * 60, 1000);// 构造CountDownTimer对象
			time.start();

			// 设置回调接口
			mAccountManager.setPhoneVerifyCallback(verifyCallback);
			mAccountManager.sendPhoneNumber(string_phoneAccount, false, "");
		}else{
			Toast.makeText(this, EGameUtils.findId(mContext, "j7_phone_user_input_incorrect",
					"string"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 验证手机号格式
	public static boolean checkPhoneNumber(String phoneNumber) {
		// matches() must cover the whole string, so only 11-digit numbers pass. For example,
		// 13812345678 matches the first branch, 15312345678 fails because 3 is not in the 15 set,
		// and 18412345678 fails because 4 is excluded after 18.
		String regExp = "^13[0-9]{1}[0-9]{8}$|15[0125689]{1}[0-9]{8}$|18[0-35-9]{1}[0-9]{8}$";  
		 Pattern p = Pattern.compile(regExp);  
		   Matcher m = p.matcher(phoneNumber);  
		   return m.matches();  
	}

	private void initWidget() {
		mContext = this;
		eMail = getResources().getString(
				EGameUtils.findId(mContext, "j7_user_email", "string"));
		// Every request and callback in this screen goes through this manager instance.
		mAccountManager = AccountManager.getInstance(this);

		// 密码文本框输入长度提示
		textView_password_hint = (TextView) findViewById(EGameUtils.findId(
				mContext, "j7_text_pwdinput_hint", "id"));

		btn_register_msg = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_phone_register", "id"));
		btn_next_step = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_next_step", "id"));
		btn_get_verify = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_get_verify", "id"));

		phone_account_input = (EditText) findViewById(EGameUtils.findId(
				mContext, "j7_phone_account_input", "id"));
		phone_verify_input = (EditText) findViewById(EGameUtils.findId(mContext,
				"j7_phone_verify_input", "id"));

		editText_password = (EditText) findViewById(EGameUtils.findId(mContext,
				"j7_pwd_input", "id"));

		// All three buttons send their clicks to onClick, which tells them apart by resource id.
		btn_next_step.setOnClickListener(this);
		btn_get_verify.setOnClickListener(this);
		btn_register_msg.setOnClickListener(this);

		phone_account_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The count is in bytes of the default charset, so a multi-byte character counts
				// more than once. For example, 1 to 18 bytes sets the flag, and 0 or over 18
				// clears it.
				int charCount = s.toString().getBytes().length;
				if (charCount < 1) {
					if (isUserNameOK) {
						isUserNameOK = false;
					}
				} else if (charCount <= 18 && charCount >= 1) {
					if (!isUserNameOK) {
						isUserNameOK = true;
					}
				} else {
					isUserNameOK = false;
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

		// 验证码监听器
		phone_verify_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty code sets the flag and clearing the field unsets it; there is no
				// upper length limit.
				int charCount = s.toString().getBytes().length;

				if (charCount <= 0) {
					if (isVerifyOK) {
						isVerifyOK = false;
					}
				} else if (charCount > 0) {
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

		editText_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// For example, 4 bytes shows 6 - 4 = 2 more needed, and 10 bytes shows 18 - 10 = 8
				// more allowed. Above 18 bytes the flag is cleared and the hint stays.
				int charCount = s.toString().getBytes().length;
				int needCount = 0;
				if (charCount < 6) {
					if (isPassWordOK) {
						isPassWordOK = false;
					}
					if (charCount == 0) {
						// An empty password shows the general hint instead of a count of
						// characters still needed.
						textView_password_hint.setText(EGameUtils.findId(
								mContext, "j7_pwdinput_hint", "string"));
					} else {
						needCount = 6 - charCount;
						textView_password_hint
								.setText(String
										.format(getResources()
												.getString(
														EGameUtils
																.findId(mContext,
																		"j7_user_input_need",
																		"string")),
												needCount));
					}
				} else if (charCount <= 18 && charCount >= 6) {
					if (!isPassWordOK) {
						isPassWordOK = true;
					}
					needCount = 18 - charCount;
					textView_password_hint
							.setText(String
									.format(getResources()
											.getString(
													EGameUtils.findId(mContext,
															"j7_user_input_can",
															"string")),
											needCount));

				} else {
					isPassWordOK = false;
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
	 * 取验证码按钮的显示倒计时
	 * 
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Each tick disables the code button, turns its text grey and shows the whole seconds left
		 * followed by a unit suffix; integer division means 59,999 ms shows 59. On finish the
		 * button gets back its white text, its original label and its clickable, enabled state.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		// 计时完毕时触发
		@Override
		public void onFinish() {
			// 按钮恢复颜色
			btn_get_verify
					.setTextColor(mContext.getResources().getColor(
							EGameUtils.findId(mContext, "j7_color_white",
									"color")));
			// Replaces the seconds count that onTick wrote with the label from resources.
			btn_get_verify
					.setText(mContext.getResources()
							.getString(
									EGameUtils.findId(mContext, "j7_get_verify",
											"string")));
			// 按钮可以点击
			btn_get_verify.setClickable(true);
			// 按钮恢复可用
			btn_get_verify.setEnabled(true);
		}

		// 计时过程显示
		@Override
		public void onTick(long millisUntilFinished) {
			// 禁止按钮点击
			btn_get_verify.setClickable(false);
			// 按钮不可用
			btn_get_verify.setEnabled(false);
			// 按钮变为灰色
			btn_get_verify
					.setTextColor(mContext.getResources().getColor(
							EGameUtils.findId(mContext, "j7_color_gray",
									"color")));
			// 剩余时间显示
			btn_get_verify
					.setText(millisUntilFinished / 1000 + "\u79d2");
		}
	}

	// 短信验证码
	AccountManager.PhoneVerifyCallback verifyCallback = new AccountManager.PhoneVerifyCallback() {

		@Override
		public void findPhoneNumber(boolean isSuccess, String msg) {

		}

		@Override
		public void updatePwd(boolean isSuccess, String msg) {

		}

		@Override
		public void getVerifyCode(boolean isSuccess, String msg) {
			// Only failures are reported here; the countdown was already started when the code was
			// requested.
			if (!isSuccess) {

				// Posting through the handler shows the dialog on the thread that created the
				// activity, whichever thread delivers this callback.
				sendMsg(ERROR_VERIFY_CODE, msg);
			}
		}

	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both branches build a prompt titled with the j7_prompt string and show the text that
			// sendMsg stored under the "msg" key.
			if (msg.what == ERROR_CODE) {
				PromptDialog b = new PromptDialog(mContext, mContext.getResources()
						.getString(
								EGameUtils.findId(mContext, "j7_prompt",
										"string")), msg.getData().getString(
						"msg"));
				b.show();

			} else if (msg.what == ERROR_VERIFY_CODE) {
				PromptDialog b = new PromptDialog(mContext, mContext.getResources()
						.getString(
								EGameUtils.findId(mContext, "j7_prompt",
										"string")), msg.getData().getString(
						"msg"));
				b.show();
			}
		}

	};

	private void sendMsg(int type, String msg) {
		Message message = new Message();
		message.what = type;
		Bundle bundle = new Bundle();
		// The value is a String, so handleMessage can read it back with getString under the same
		// key.
		bundle.putCharSequence("msg", msg);
		message.setData(bundle);
		handler.sendMessage(message);

	}
}
