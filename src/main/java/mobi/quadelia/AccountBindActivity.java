/*
 * Lets a player bind an account, either by typing a name and password or by an automatic bind, and
 * offers a customer service popup that can open the phone dialer. Button clicks validate the input
 * and post coded messages through sendMsg to the handler. The handler asks AccountManager to bind
 * and shows a progress dialog. AccountManager reports back through accountBindCallback, which
 * dismisses that dialog and posts either a login message, passed on to J7GameCenter.doBindLogin,
 * or an error shown in a PromptDialog. The account and pwd fields carry the submitted credentials
 * from onClick to bindUserAccount.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.MyAutoCompleteTextView;
import mobi.quadelia.widget.PromptDialog;

public class AccountBindActivity extends Activity implements
		View.OnClickListener, View.OnFocusChangeListener {

	public Button btn_back;
	public Button btn_bind;
	public Button btn_bind_auto;
	private EditText accountEditText;
	private EditText pwdEditText;
	private ImageView accountEditTextCancel;
	private ImageView pwdEditTextCancel;
	private J7GameCenter instance;// SDK主控类对象
	private ProgressDialog loginDialog = null;
	private TextView findPwd;
	public Context mContext;

	private PopupWindow popupWindow_Service;
	private Button btn_close;
	private Button btn_detail;
	/**
	 * Message codes carried in Message.what between sendMsg and the handler; the four values must
	 * stay distinct, because handleMessage tells them apart only by these numbers.
	 */
	private int BIND_ACCOUNT = 1;
	private int BIND_ACCOUNT_LOGIN = 2;
	private int ERROR_CODE = 3;
	private int BIND_ACCOUNT_AUTO = 4;
	/**
	 * Height in pixels of the service popup. onCreate replaces it with the screen height minus
	 * 130, so 1920 gives 1790, and keeps 550 when the screen height is reported as 0.
	 */
	private int POPWINDOW_HEIGHT = 550;
	/**
	 * Credentials of the current bind attempt, set in onClick and read by bindUserAccount; the
	 * automatic bind sets both to empty strings.
	 */
	private String account = null;
	private String pwd = null;
	private AccountManager accountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(this, "j7_ac_account_bind", "layout"));
		mContext = this;

		instance = J7GameCenter.getInstance();// 获取SDK控制对象单例模式
		accountManager = AccountManager.getInstance(mContext);
		// Must run before initWidget, which builds the popup with POPWINDOW_HEIGHT.
		int screenHeight = EGameUtils.getScreenHeight(this);
		if (screenHeight != 0)
			POPWINDOW_HEIGHT = screenHeight - 130;
		J7Control.getIntence(mContext).isOrientation(this);

		initWidget();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with the removal in onStop, so bind results reach this screen only between onStart
		// and onStop.
		accountManager.setAccountBindCallback(accountBindCallback);
	}

	// 初始化组件
	private void initWidget() {
		MarqueeTextView tvTitle = (MarqueeTextView) findViewById(EGameUtils.findId(
				this, "j7_catalog_name", "id"));
		tvTitle.setText(getResources().getString(
				EGameUtils.findId(this, "j7_account_bind_name", "string")));
		btn_bind = (Button) findViewById(EGameUtils.findId(this, "j7_btn_bind", "id"));
		btn_bind_auto = (Button) findViewById(EGameUtils.findId(this, "j7_btn_bind_auto", "id"));
		btn_back = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back", "id"));
		accountEditText = ((EditText) findViewById(EGameUtils.findId(this, "j7_account_input",
				"id")));
		pwdEditText = ((EditText) findViewById(EGameUtils.findId(this, "j7_pwd_input", "id")));
		accountEditText.setOnFocusChangeListener(this);
		pwdEditText.setOnFocusChangeListener(this);

		accountEditTextCancel = (ImageView) findViewById(EGameUtils.findId(this,
				"j7_btn_cancel_edit_content3", "id"));
		accountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The account clear icon follows the text length whatever the focus, so text set
				// from code, such as a name picked from history, also shows it.
				if (s.length() == 0) {
					accountEditTextCancel.setVisibility(View.INVISIBLE);
				} else {
					accountEditTextCancel.setVisibility(View.VISIBLE);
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
		accountEditTextCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				accountEditText.setText("");

			}
		});

		pwdEditTextCancel = (ImageView) findViewById(EGameUtils.findId(this,
				"j7_btn_cancel_edit_content4", "id"));
		pwdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					pwdEditTextCancel.setVisibility(View.INVISIBLE);
				} else if (pwdEditText.findFocus() != null) {
					pwdEditTextCancel.setVisibility(View.VISIBLE);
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
		pwdEditTextCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdEditText.setText("");

			}
		});

		accountEditText.setText(account);
		pwdEditText.setText(pwd);

		CheckBox remeber_pwd = (CheckBox) findViewById(EGameUtils.findId(mContext,
				"j7_remember_pwd", "id"));
		remeber_pwd
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the password as plain text; unchecked masks it again.
						if (isChecked) {
							EditText pwdEdit = (EditText) findViewById(EGameUtils.findId(
									mContext, "j7_pwd_input", "id"));
							pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
						} else {
							EditText pwdEdit = (EditText) findViewById(EGameUtils.findId(
									mContext, "j7_pwd_input", "id"));
							pwdEdit.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}

					}
				});
		findPwd = (TextView) findViewById(EGameUtils.findId(mContext, "j7_find_pwd", "id"));
		findPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		findPwd.setOnClickListener(this);
		btn_bind.setOnClickListener(this);
		btn_bind_auto.setOnClickListener(this);
		btn_back.setOnClickListener(this);

		ArrayAdapter<String> aaUser = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				accountManager.getBindUserNameHistorys());
		// Same view as accountEditText, looked up again as the autocomplete subclass so the
		// history of bound user names can be attached as suggestions.
		MyAutoCompleteTextView accountEdit = (MyAutoCompleteTextView) findViewById(EGameUtils.findId(
				this, "j7_account_input", "id"));
		accountEdit.setAdapter(aaUser);

		accountEdit
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {
						EditText pwdEdit = (EditText) findViewById(EGameUtils.findId(
								mContext, "j7_pwd_input", "id"));
						// Picking a name from the history fills in the password stored for that
						// name.
						String pwd = accountManager.getHistoryPWD(String.valueOf(parent
								.getItemAtPosition(position)));
						pwdEdit.setText(pwd);
					}
				});

		getPopupWindow();
	}
	
	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			finish();

		} else if (id == EGameUtils.findId(mContext, "j7_btn_bind", "id")) {
			EditText accountEdit = (EditText) findViewById(EGameUtils.findId(mContext,
					"j7_account_input", "id"));
			EditText pwdEdit = (EditText) findViewById(EGameUtils.findId(mContext,
					"j7_pwd_input", "id"));
			account = accountEdit.getText().toString();
			pwd = pwdEdit.getText().toString();
			// A field counts as empty when it has no text or ends with its hint string resource.
			// The account is checked before the password, so only the first failing field produces
			// an error prompt.
			if ((account.length() == 0)
					|| account.endsWith(getResources().getString(
							EGameUtils.findId(mContext, "j7_account_input_account",
									"string")))) {
				sendMsg(ERROR_CODE, "请输入账号!");
			} else if ((pwd.length() == 0)
					|| pwd.endsWith(getResources().getString(
							EGameUtils.findId(mContext, "j7_account_input_pwd", "string")))) {
				sendMsg(ERROR_CODE, "密码不能为空!");
			} else {

				sendMsg(BIND_ACCOUNT, "");
			}

		} else if (id == EGameUtils.findId(mContext, "j7_btn_bind_auto", "id")) { // 自动绑定按钮
			// The automatic bind ignores the typed fields and sends empty credentials with the
			// mark "auto".
			account = "";
			pwd = "";
			sendMsg(BIND_ACCOUNT_AUTO, "");

		} else if (id == EGameUtils.findId(mContext, "j7_find_pwd", "id")) { // 找回密码
			// Shows the customer service popup at the bottom of the window that holds the
			// j7_layout1 container.
			popupWindow_Service.showAtLocation(
					(LinearLayout) findViewById(EGameUtils.findId(mContext, "j7_layout1",
							"id")), Gravity.BOTTOM, 0, 0);
			popupWindow_Service.update();
		}

	}

	private void getPopupWindow() {
		// At the single call from initWidget the field is still null, so the window is built here;
		// a later call would only dismiss the existing window.
		if (null != popupWindow_Service) {
			popupWindow_Service.dismiss();
			return;
		} else {
			initServicePopWindow();
		}
	}

	// 客服popupWindow
	// 点取消按钮，窗口消失
	private void initServicePopWindow() {
		View view = LayoutInflater.from(this).inflate(
				EGameUtils.findId(mContext, "j7_customservice_dialog", "layout"), null);
		// The popup is full width, and its height comes from POPWINDOW_HEIGHT as set in onCreate.
		popupWindow_Service = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, POPWINDOW_HEIGHT);
		popupWindow_Service.setAnimationStyle(EGameUtils.findId(mContext,
				"j7_popup_service_Animation", "style"));
		btn_close = (Button) view.findViewById(EGameUtils.findId(mContext, "j7_btn_close",
				"id"));
		btn_close.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				popupWindow_Service.dismiss();
			}
		});
		btn_detail = (Button) view.findViewById(EGameUtils.findId(mContext,
				"j7_btn_detail_custom_service", "id"));
		btn_detail
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						String telNumb = getResources().getString(
								EGameUtils.findId(mContext, "j7_service_phone_number",
										"string"));
						// ACTION_DIAL opens the dialer with the service number filled in; the user
						// still has to place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + telNumb));
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (popupWindow_Service != null && popupWindow_Service.isShowing()) {
			popupWindow_Service.dismiss();
		}
		// Registered again in onStart.
		accountManager.removeAccountBindCallback(accountBindCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		accountManager.removeAccountBindCallback(accountBindCallback);
	}

	private void sendMsg(int what, String error) {
		// Every action goes through the handler, which is created on the main thread when the
		// activity is constructed. Dialogs therefore run on that thread even when the bind
		// callback calls sendMsg. The text is stored under the key "msg" and is read only for
		// ERROR_CODE.
		Message message = new Message();
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putCharSequence("msg", error);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Each message first hands this activity to the SDK controller, then acts on its code.
			instance.setActivity(AccountBindActivity.this);

			if (msg.what == BIND_ACCOUNT) { // 输入绑定
				// An empty mark selects the bind with the typed credentials. The progress dialog
				// stays open until manualAccountBind dismisses it or the user cancels it.
				bindUserAccount("");
				loginDialog = ProgressDialog.show(
						AccountBindActivity.this,
						getResources().getString(
								EGameUtils.findId(mContext, "j7_account_bind", "string")),
						getResources().getString(
								EGameUtils.findId(mContext, "j7_waiting", "string")));

				loginDialog.setCancelable(true);

			} else if (msg.what == BIND_ACCOUNT_AUTO) { // 自动绑定

				bindUserAccount("auto");
				loginDialog = ProgressDialog.show(
						AccountBindActivity.this,
						getResources().getString(
								EGameUtils.findId(mContext, "j7_account_bind_auto", "string")),
						getResources().getString(
								EGameUtils.findId(mContext, "j7_waiting", "string")));
				loginDialog.setCancelable(true);

			} else if (msg.what == ERROR_CODE) {

				PromptDialog dialog1 = new PromptDialog(
						mContext,
						mContext.getResources().getString(
								EGameUtils.findId(mContext, "j7_prompt", "string")), msg
								.getData().getString("msg"));
				dialog1.show();
			} else if (msg.what == BIND_ACCOUNT_LOGIN) {

				// A successful bind moves on to the SDK's login flow.
				instance.doBindLogin(AccountBindActivity.this);
			}
		}
	};

	// 绑定账号
	public void bindUserAccount(String mark) {
		accountManager.bindAccount(account, pwd, mark);
	}
	/**
	 * Only manualAccountBind does anything; the other two callbacks are empty on this screen.
	 */
	AccountManager.AccountBindCallback accountBindCallback = new AccountManager.AccountBindCallback() {
		@Override
		public void accountBind(boolean success, String content, boolean isBind) {
		}

		@Override
		public void manualAccountBind(boolean isSuccess, String state) {
			// Closes the progress dialog the handler opened last, then posts the result; on
			// failure the state text becomes the prompt message.
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}

			if (isSuccess) {
				// 绑定成功
				sendMsg(BIND_ACCOUNT_LOGIN, "");
			} else {
				// 绑定失败
				sendMsg(ERROR_CODE, state);
			}
		}

		@Override
		public void phoneBind(boolean success, String content, boolean isGoLogin) {
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		// Any focus event hides the account clear icon, except when the account field itself gains
		// focus and holds text; then the icon is shown. For example, moving focus from account to
		// password hides the account icon, and shows the password icon if the password has text.
		if ((id == EGameUtils.findId(mContext, "j7_account_input", "id")) && hasFocus) {
			if (!accountEditText.getText().toString().equals(""))
				accountEditTextCancel.setVisibility(View.VISIBLE);
		} else {
			accountEditTextCancel.setVisibility(View.INVISIBLE);
		}
		// The same rule applies to the password clear icon and the password field.
		if ((id == EGameUtils.findId(mContext, "j7_pwd_input", "id")) && hasFocus) {
			if (!pwdEditText.getText().toString().equals(""))
				pwdEditTextCancel.setVisibility(View.VISIBLE);
		} else {
			pwdEditTextCancel.setVisibility(View.INVISIBLE);
		}
	}
}
