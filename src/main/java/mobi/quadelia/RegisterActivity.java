/*
 * Runs the account registration screen. Two text watchers keep isUserNameOK and isPassWordOK in
 * step with the input lengths, and the next-step button only calls the account manager's register
 * when both are true. A launch with quickReg set first asks the account manager for an account,
 * and its callback fills both fields with random text. The register result arrives in
 * manageCallback.bind, which either offers phone binding or, on cancel, logs in through
 * logonCallback. Failures pass through the handler to a prompt dialog, and the callbacks are
 * detached in onDestroy.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.PromptDialog;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private Button btn_next_step, btn_register_msg;
	private EditText editText_account, editText_password;
	private AccountManager mAccountManager;
	private Context mContext;
	private TextView textView_useName_hint , textView_password_hint;
	private String string_account, string_password;
	/**
	 * Written only by the two text watchers and read by registerAccount to decide whether
	 * registration may start.
	 */
	private boolean isUserNameOK = false, isPassWordOK = false;
	private String eMail;
	/**
	 * ERROR_CODE is 0 and serves as the Message.what value that sendMsg sets and the handler
	 * checks.
	 */
	private int FACE_DEFAULT = 1, SEX_DEFAULT = 1, ERROR_CODE = 0;
	private ProgressDialog progressDialog_Register;
	private ProgressDialog progressDialog_Login;
	private ProgressDialog progressQuickReg;
	/**
	 * Read again in onDestroy to decide whether the register-check callback must be cleared.
	 */
	private boolean quickRegister = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);
		// The layout is looked up by resource name, and it must be set before initWidget, because
		// findViewById finds nothing until the views are inflated.
		setContentView(EGameUtils.findId(this, "j7_register", "layout"));
		initWidget();
		mContext = this;
		J7Control.getIntence(mContext).isOrientation(this) ;
		//是否是快速注册,是则从服务器获取账号
		quickRegister = getIntent().getBooleanExtra("quickReg",false) ;
		// The callback is registered before getQuickRegisterUserName is called, so the result has
		// a listener when it arrives.
		if(quickRegister ){
			mAccountManager.setRegisterCheckCallback(new AccountManager.AccountRegisterCheckCallback() {
				
				@Override
				public void registerChecked(String userName) {
					//用户名获取成功
					if(progressQuickReg != null && progressQuickReg .isShowing()){
						progressQuickReg .dismiss() ;
					}
					// The userName argument is not used; each field gets 10 random characters
					// instead. Setting the text fires the watchers, and 10 bytes falls within 1–18
					// and 6–18, so both flags become true.
					SecureRandom r = new SecureRandom() ;
					StringBuffer quickUserName = randomChars(r, 10) ;
					StringBuffer quickPassword = randomChars(r, 10) ;
					editText_account.setText(quickUserName) ;
					editText_password.setText(quickPassword) ;
				}
			}) ;
			// Shown before the request so that registerChecked has a dialog to dismiss.
			progressQuickReg = ProgressDialog.show(this, "请稍候","正在申请账号...") ;
			mAccountManager.getQuickRegisterUserName() ;
		}
	}
//获取的用户名为10个随机26个位字母加随机的0-9
	private static String[] USER_NAME_STRING = new String[]{"1","2","3","4","5","6","7","8","9","0",
		"q","w","e","r","t","y","u","i","o","p",
		"a","s","d","f","g","h","j","k","l",
		"z","x","c","v","b","n","m"
	};

	/**
	 * USER_NAME_STRING holds 36 entries (10 digits and 26 letters), so nextInt(36) picks an index
	 * from 0 to 35 and count picks give a string of count characters, with repeats allowed.
	 */
	private static StringBuffer randomChars(SecureRandom r, int count) {
		int length = USER_NAME_STRING.length ;
		StringBuffer sb = new StringBuffer() ;
		for(int i =0 ;i<count;i++){
			sb.append( USER_NAME_STRING[r.nextInt(length)]) ;
		}
		return sb ;
	}

	private void getAccount() {
		string_account = editText_account.getText().toString();
	}

	private void getPassword() {
		string_password = editText_password.getText().toString();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids are resolved by resource name on each click and compared with the clicked view's id;
		// the phone-register id matches but does nothing.
		if (id == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			finish();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_phone_register", "id")) {
			// 手机注册按钮不做处理
		} else if (id == EGameUtils.findId(mContext, "j7_btn_next_step", "id")) {
			registerAccount();
		}
	}

	private void gotoRegister() {
		getAccount();
		getPassword();
		// This dialog stays up until manageCallback.bind dismisses it.
		progressDialog_Register = ProgressDialog.show(this,
				getResources().getString(EGameUtils.findId(mContext, "j7_registering", "string")),
				getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
		// The manage callback is attached just before the request so that the register result is
		// delivered to bind.
		mAccountManager.setAccountManageCallback(manageCallback);
		// The e-mail comes from a string resource, and face and sex are both the default 1.
		mAccountManager.accountRegister(string_account, mAccountManager.getNickName(), string_password, eMail, FACE_DEFAULT,SEX_DEFAULT);
	}

	AccountManager.AccountManageCallback manageCallback = new AccountManager.AccountManageCallback() {

		@Override
		public void pwdChanged(boolean bln, String msg) {
		}

		@Override
		public void phoneNumberGot(String msg) {
		}

		@Override
		public void edit(boolean bln, String msg) {
		}

		@Override
		public void chargePWDSetted(boolean bln, String msg) {
		}

		@Override
		public void bind(boolean success, String obj) {
			// The register dialog is closed first, whatever the outcome.
			if (progressDialog_Register.isShowing() && progressDialog_Register != null) {
				progressDialog_Register.dismiss();
			}
			if (success) {
				isToBind();
			} else {
				// 提示失败
				       Toast.makeText(
						mContext,
						getResources().getString(
								EGameUtils.findId(mContext, "j7_register_error", "string")), Toast.LENGTH_SHORT).show();
				// The server's message text goes to the handler, which shows it in a PromptDialog
				// after the toast.
				sendMsg(ERROR_CODE, obj);
			}
		}
	};

	/**
	 * 发送执行错误通知所在的界面以提示用户
	 */
	private void sendMsg(int error, String msg) {
		// The handler is created on the main thread with the activity, so handleMessage runs there
		// even when this is called from another thread.
		Message m = new Message();
		m.what = error;
		Bundle data = new Bundle();
		data.putCharSequence("msg", msg);
		m.setData(data);
		handler.sendMessage(m);
	}

	/**
	 * 提示是否绑定，取消则登录
	 */
	private void isToBind() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_register_to_bind_phone", "string")));
		builder.setTitle(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_promt", "string")));
		// Not cancelable, so the user has to pick one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_confirm", "string")),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								Intent intent = new Intent(RegisterActivity.this, AccountBindPhoneActivity.class);
								intent.putExtra("enterBindType", 2);
								startActivity(intent);
								// Finishing here removes the register screen, so going back from
								// the bind screen does not return to it.
								finish();
							}
						});
		builder.setNegativeButton(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_msg_btn_cancel", "string")),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								// Declining the phone binding leads straight to a login.
								gotoLogin();
							}
						});
		builder.create().show();
	}

	/**
	 * 登录
	 */
	private void gotoLogin() {
		progressDialog_Login = ProgressDialog.show(this,
				getResources().getString(EGameUtils.findId(mContext, "j7_logining", "string")),
				getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
		mAccountManager.setAccountLogonCallback(logonCallback);
		// The credentials come from the account manager, not from the text fields on this screen.
		mAccountManager.login(mAccountManager.getUserName(), mAccountManager.getPWD());
	}

	AccountManager.AccountLogonCallback logonCallback = new AccountManager.AccountLogonCallback() {

		@Override
		public void logout(boolean success) {
		}

		@Override
		public void login(boolean loginflag, String msg) {
			if (progressDialog_Login.isShowing() && progressDialog_Login != null) {
				progressDialog_Login.dismiss();
			}
			if (loginflag) {
				// This uses the makeText overload that takes a string resource id, so the id
				// resolved by findId is shown as text.
				Toast.makeText(
						mContext,
						EGameUtils.findId(mContext, "j7_login_success", "string"),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_login_fail", "string"),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void middlewareLogin(boolean success, String msg) {
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing both callbacks stops the account manager from calling back into an activity
		// that has been destroyed.
		mAccountManager.removeAccountLogonCallback(logonCallback);
		mAccountManager.removeAccountManageCallback(manageCallback);
		if (quickRegister) {
			mAccountManager.setRegisterCheckCallback(null);
		}
	}

	/**
	 * 确定注册
	 */
	private void registerAccount() {
		// Each mix of the two flags gets its own toast. For example, a valid name with a 3-byte
		// password shows the password-incorrect message.
		if (isPassWordOK && isUserNameOK) {
			gotoRegister();
		} else if (isPassWordOK && isUserNameOK == false) {
			Toast.makeText(this, EGameUtils.findId(mContext, "j7_user_input_incorrect", "string"), Toast.LENGTH_SHORT).show();
		} else if (isPassWordOK == false && isUserNameOK) {
			Toast.makeText(this, EGameUtils.findId(mContext, "j7_pwd_input_incorrect", "string"), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, EGameUtils.findId(mContext, "j7_all_input_incorrect", "string"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 控件初始化
	 */
	private void initWidget() {
		mContext = this;
		eMail = getResources().getString(EGameUtils.findId(mContext, "j7_user_email", "string"));
		mAccountManager = AccountManager.getInstance(this);
		textView_useName_hint = (TextView) findViewById(EGameUtils.findId(mContext, "j7_text_userinput_hint", "id"));
		textView_password_hint = (TextView) findViewById(EGameUtils.findId(mContext, "j7_text_pwdinput_hint", "id"));
		btn_register_msg = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_phone_register", "id"));
		btn_next_step = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_next_step", "id"));
		editText_account = (EditText) findViewById(EGameUtils.findId(mContext, "j7_account_input", "id"));
		editText_password = (EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id"));
		btn_next_step.setOnClickListener(this);
		btn_register_msg.setOnClickListener(this);
		editText_account.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length is measured in bytes of the default charset, which is UTF-8 on Android.
				// So "abc" counts 3 and leaves 15, while a Chinese character counts 3, which means
				// six of them reach the 18 limit.
				int byteCount = s.toString().getBytes().length;
				// A byte count below 1 can only be 0, so an empty name clears the flag and shows
				// the default hint.
				if (byteCount < 1) {
					if (isUserNameOK == true) {
						isUserNameOK = false;
					}
					String string = null;
					int needCount = 1 - byteCount;
					if (byteCount == 0) {
						textView_useName_hint.setText(EGameUtils.findId(mContext, "j7_userinput_hint", "string"));
					} else {
						string = getResources().getString(EGameUtils.findId(mContext, "j7_user_input_need", "string"));
						
						textView_useName_hint.setText(String.format(string, needCount));
					}

				} else if (byteCount <= 18 && byteCount >= 1) {
					if (isUserNameOK == false) {
						isUserNameOK = true;
					}
					int remainCount = 18 - byteCount;
					String string = getResources().getString(EGameUtils.findId(mContext, "j7_user_input_can", "string"));
					textView_useName_hint.setText(String.format(string, remainCount));

				} else {
					// Above 18 bytes the flag is cleared, but the hint keeps its previous text.
					isUserNameOK = false;
				}
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

		
			public void afterTextChanged(Editable s) {
			}
		});

		editText_password.addTextChangedListener(new TextWatcher() {

			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int byteCount = s.toString().getBytes().length;

				// Passwords need 6 to 18 bytes. For example, "abcd" has 4 bytes and the hint asks
				// for 2 more, while "abcdefgh" has 8 and shows 10 remaining.
				if (byteCount < 6) {
					if (isPassWordOK == true) {
						isPassWordOK = false;
					}

					String string = null;
					if (byteCount == 0) {
						textView_password_hint.setText(EGameUtils.findId(mContext, "j7_pwdinput_hint", "string"));
					} else {
						int needCount = 6 - byteCount;
						string = getResources().getString(EGameUtils.findId(mContext, "j7_user_input_need", "string"));
						textView_password_hint.setText(String.format(string, needCount));
					}

				} else if (byteCount <= 18 && byteCount >= 6) {
					if (isPassWordOK == false) {
						isPassWordOK = true;
					}

					int remainCount = 18 - byteCount;
					String string = getResources().getString(EGameUtils.findId(mContext, "j7_user_input_can", "string"));
					textView_password_hint.setText(String.format(string, remainCount));
				} else {
					isPassWordOK = false;
				}
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * 显示错误提示对话框
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Only ERROR_CODE messages are handled, and the dialog text is read from the "msg" key
			// that sendMsg put in the bundle.
			if (msg.what == ERROR_CODE) {
				new PromptDialog(mContext, mContext.getResources().getString(
						EGameUtils.findId(mContext, "j7_prompt", "string")), msg
						.getData().getString("msg")).show();
			}
		};
	};

}
