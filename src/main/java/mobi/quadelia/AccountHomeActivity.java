/*
 * Shows either an account page for a signed-in user or a sign-in form, chosen each time the screen
 * resumes from whether the account manager reports a login. Every button press goes through one
 * click handler that compares view ids looked up by name. Each match then starts another activity,
 * opens a dialog, or asks the manager to log in or fetch the balance. The manager answers through
 * two callback objects registered in setContent and removed in onStop and onDestroy. Results that
 * need a prompt are posted to a Handler, which shows dialogs or hides the security-question
 * button.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.MyAutoCompleteTextView;
import mobi.quadelia.widget.PromptDialog;
import mobi.quadelia.widget.SetPasswordHelpQuestionDialog;

/**
 * The activity is its own click and focus listener, so onClick and onFocusChange pick their action
 * by view id rather than by per-view listener objects.
 */
public class AccountHomeActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
	private PopupWindow popupWindow_Service;
	/**
	 * Counts handled back-key presses; in BIN_OUTPUT mode the first press only warns and a later
	 * press closes the screen.
	 */
	private int backTimes = 0;
	/**
	 * Last balance that balanceGot received with success; a failed fetch shows this value again,
	 * which is 0 until a fetch succeeds.
	 */
	private int user_balance;
	/**
	 * Progress dialog shown while manager.login is pending; logonCallback.login dismisses it when
	 * the result arrives.
	 */
	private ProgressDialog loginDialog = null;
	/**
	 * When true, a successful login, or one already present on resume, closes the activity instead
	 * of showing the account page.
	 */
	private boolean sdkLogin = false;
	private Context mContext;
	private Button btn_refresh;
	private Button btn_close;
	private Button btn_detail;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private String faceUrl;
	private ImageView img_face;
	/**
	 * Popup height in pixels; onCreate may replace it, and the popup takes whatever value it holds
	 * when it is first built.
	 */
	private int POPWINDOW_HEIGHT = 550;

	/**
	 * These three codes are message "what" values handled by the Handler below; they only need to
	 * differ from each other.
	 */
	private final int ERROR_CODE = 13;
	private final int CHARGE_PROMPT = 9;

	private final int DISMISS_PROTECT_BTN = 3;

	/**
	 * The last account and password submitted from the form, written back into the fields whenever
	 * the sign-in form is rebuilt.
	 */
	private String account = null;
	private String pwd = null;

	private AccountManager manager;
	private EditText accountEditText;
	private EditText pwdEditText;
	private ImageView accountEditTextCancel, pwdEditTextCancel;
	private TextView findPwd;
	/**
	 * Index chosen in the reset-type dialog: 0 opens the manual reset screen and 1 shows the
	 * service popup; both buttons set it back to 0 afterwards.
	 */
	private int findwdType = 0;

	TypedArray faceArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// The screen height sizes the service popup; 0 keeps the default of 550, and 800 gives
		// 800 - 130 = 670.
		int screenHeight = EGameUtils.getScreenHeight(this);
		if (screenHeight != 0) {
			POPWINDOW_HEIGHT = screenHeight - 130;
		}

		// Read only in onCreate, so the mode stays fixed for the life of this activity instance.
		sdkLogin = getIntent().getBooleanExtra("SDKLogin", false);
		J7Control.getIntence(mContext).isOrientation(this);
	}

	/**
	 * Rebuilding the layout here means a login or sign-off done in another screen while this one
	 * was paused shows on return.
	 */
	public void onResume() {
		super.onResume();
		mContext = this;
		setContent();
	}

	private void setContent() {
		// Callbacks are registered before the layout is chosen, so a login started from the form
		// reports back here; onStop removes them again.
		manager = AccountManager.getInstance(this);
		manager.setAccountLogonCallback(logonCallback);
		manager.setAccountChargeCallback(chargeCallback);
		if (manager.isLogined()) {
			if (!sdkLogin) {
				setupLogined();
			} else {
				// In SDK login mode an existing login needs no screen, so the activity closes at
				// once.
				finish();
			}
		} else {
			setupRegisterOrLogin();
		}
	}

	/**
	 * Fills the signed-in layout from the manager's account data and wires its buttons to onClick.
	 */
	private void setupLogined() {
		setContentView(EGameUtils.findId(mContext, "j7_ac_account_logined", "layout"));
		((MarqueeTextView) findViewById(EGameUtils.findId(mContext, "j7_catalog_name", "id")))
				.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_account_title", "string")));
		Button mSignoffButton = (Button) findViewById(EGameUtils.findId(mContext, "j7_signoff", "id"));
		TextView account = (TextView) findViewById(EGameUtils.findId(mContext, "j7_account", "id"));
		TextView nickname = (TextView) findViewById(EGameUtils.findId(mContext, "j7_nickname", "id"));
		MarqueeTextView nickNameDetail = (MarqueeTextView) findViewById(EGameUtils.findId(mContext,
				"j7_nickname_detail", "id"));
		MarqueeTextView nickNameDetail2 = (MarqueeTextView) findViewById(EGameUtils.findId(mContext,
				"j7_nickname_detail2", "id"));

		String user = getResources().getString(EGameUtils.findId(mContext, "j7_account", "string"));
		String nick = getResources().getString(EGameUtils.findId(mContext, "j7_account_nickname1", "string"));

		btn_refresh = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_refresh", "id"));
		btn_refresh.setOnClickListener(this);

		img_face = (ImageView) findViewById(EGameUtils.findId(mContext, "j7_photo", "id"));
		SharedPreferences accountInfo = getSharedPreferences("egame_preference", MODE_PRIVATE);
		// The avatar URL saved in preferences wins; the manager's URL is used only when none is
		// stored.
		faceUrl = accountInfo.getString("photoUrl", "");
		if (faceUrl.equals("")) faceUrl = manager.getPhotoUrlString();
		// A drawable returned at once is shown directly; a null result shows the placeholder until
		// the callback delivers an image, and a null image there also keeps the placeholder.
		Drawable drawable = asyncImageLoader.loadDrawable(faceUrl, mContext, true,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							img_face.setImageDrawable(imageDrawable);
						} else {
							img_face.setImageResource(EGameUtils.findId(mContext, "j7_holderimage_small", "drawable"));
						}
					}
				});
		if (drawable == null) {
			img_face.setImageResource(EGameUtils.findId(mContext, "j7_holderimage_small", "drawable"));
		} else {
			img_face.setImageDrawable(drawable);
		}
		Button btn_Question = (Button) findViewById(EGameUtils.findId(mContext, "j7_question", "id"));
		// A stored value of 1 means a security question is already set, so the button is hidden;
		// any other value, including the default 0, shows it.
		int ispwdProtected = accountInfo.getInt("isPWDProtection", 0);
		if (ispwdProtected == 1) {
			btn_Question.setVisibility(View.GONE);
		} else {
			btn_Question.setOnClickListener(this);
			btn_Question.setVisibility(View.VISIBLE);
		}
		// The sign-off button is made visible only when initFlag is 0; otherwise it keeps the
		// visibility from the layout.
		if (J7GameCenter.getInstance().initFlag == 0) {
			mSignoffButton.setVisibility(View.VISIBLE);
		}
		mSignoffButton.setOnClickListener(this);
		((Button) findViewById(EGameUtils.findId(mContext, "j7_signoff", "id"))).setOnClickListener(this);
		if (EGameConstants.isLiteSdk()) {
			findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id")).setVisibility(View.VISIBLE);
			((Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"))).setOnClickListener(this);
		}
		user += "  " + manager.getUserName();
		account.setText(user);
		// A negative balance leaves the layout's own balance text in place.
		if (manager.getAccountBalance() >= 0) {
			TextView balanceText = (TextView) findViewById(EGameUtils.findId(mContext, "j7_balance", "id"));
			balanceText.setText(String.format(getResources().getString(
					EGameUtils.findId(mContext, "j7_account_balance_format", "string")), manager.getAccountBalance()));
		}
		String nickName = manager.getNickName();
		// Without a nickname the nickname line says none is set and the alert asks for info;
		// otherwise both detail views show the nickname.
		if (nickName == null || nickName.length() == 0) {
			nick += "  " + getResources().getString(EGameUtils.findId(mContext, "j7_account_nickname_no", "string"));
			nickname.setText(nick);
			((TextView) findViewById(EGameUtils.findId(mContext, "j7_account_alert", "id"))).setText(EGameUtils
					.findId(mContext, "j7_account_info_add", "string"));
		} else {
			nickNameDetail.setText(nickName);
			nickNameDetail2.setText(nickName);
			((TextView) findViewById(EGameUtils.findId(mContext, "j7_account_alert", "id"))).setText(EGameUtils
					.findId(mContext, "j7_account_info_text", "string"));
		}

		((Button) findViewById(EGameUtils.findId(mContext, "j7_edit", "id"))).setOnClickListener(this);
		((Button) findViewById(EGameUtils.findId(mContext, "j7_charge", "id"))).setOnClickListener(this);

		Button phoneBindBtn = (Button) findViewById(EGameUtils.findId(mContext, "j7_phone_bind", "id"));

		// A phone number that is null, empty or the text "null" in any case counts as unbound, so
		// the bind button is shown.
		if (manager.getPhoneNumber() != null && !"".equals(manager.getPhoneNumber())
				&& !"null".equalsIgnoreCase(manager.getPhoneNumber())) {
			phoneBindBtn.setVisibility(View.GONE);
		} else {
			phoneBindBtn.setVisibility(View.VISIBLE);
			phoneBindBtn.setOnClickListener(this);
		}
	}

	/**
	 * Builds the sign-in form: inputs with clear icons, a show-password checkbox, reset, login and
	 * register links, and a dropdown of earlier user names.
	 */
	private void setupRegisterOrLogin() {
		mContext = this;
		setContentView(EGameUtils.findId(mContext, "j7_ac_account_login", "layout"));

		((MarqueeTextView) findViewById(EGameUtils.findId(mContext, "j7_catalog_name", "id")))
				.setText(getResources().getString(
						EGameUtils.findId(mContext, "j7_account_register_login", "string")));

		accountEditText = (EditText) findViewById(EGameUtils.findId(mContext, "j7_account_input", "id"));
		pwdEditText = (EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id"));
		accountEditTextCancel = (ImageView) findViewById(EGameUtils.findId(mContext, "j7_btn_cancel_edit_content1",
				"id"));
		accountEditText.setOnFocusChangeListener(this);
		pwdEditText.setOnFocusChangeListener(this);

		accountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon for the account field follows the text: hidden when empty, shown
				// as soon as anything is typed.
				if (s.length() == 0) {
					accountEditTextCancel.setVisibility(View.INVISIBLE);
				} else {
					accountEditTextCancel.setVisibility(View.VISIBLE);
				}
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

		pwdEditTextCancel = (ImageView) findViewById(EGameUtils.findId(mContext, "j7_btn_cancel_edit_content2", "id"));
		pwdEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unlike the account field, the password clear icon reappears on typing only while
				// the password field holds focus.
				if (s.length() == 0) {
					pwdEditTextCancel.setVisibility(View.INVISIBLE);
				} else if (pwdEditText.findFocus() != null) {
					pwdEditTextCancel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

		// Restores the last submitted values, so a failed login keeps what was typed after the
		// form is rebuilt.
		accountEditText.setText(account);
		pwdEditText.setText(pwd);

		mContext = this;
		TextView tv = ((TextView) findViewById(EGameUtils.findId(mContext, "j7_sdk_version", "id")));

		// The version line is shown only in the lite SDK; otherwise it is removed from the layout.
		if (EGameConstants.isLiteSdk()) {
			tv.setText(String.format(getString(EGameUtils.findId(mContext, "j7_version_display", "string")),
					getString(EGameUtils.findId(mContext, "j7_batch_id", "string")), "2.3.5"));
		} else {
			tv.setVisibility(View.GONE);
		}

		Button back = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));
		// With BIN_OUTPUT set to 1 the back button is hidden, and leaving goes through the back
		// key handled in onKeyDown.
		if (EGameConstants.BIN_OUTPUT == 1) {
			back.setVisibility(View.INVISIBLE);
		} else {
			back.setOnClickListener(this);
		}
		CheckBox remember_pwd = (CheckBox) findViewById(EGameUtils.findId(mContext, "j7_remember_pwd", "id"));
		// Checking the box shows the password as plain text, and unchecking it masks the password
		// again.
		remember_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					((EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id")))
							.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					((EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id")))
							.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		findPwd = (TextView) findViewById(EGameUtils.findId(mContext, "j7_find_pwd", "id"));
		findPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findPwd.setOnClickListener(this);

		Button login = (Button) findViewById(EGameUtils.findId(mContext, "j7_login", "id"));
		login.setOnClickListener(this);
		Button register = (Button) findViewById(EGameUtils.findId(mContext, "j7_register", "id"));
		register.setOnClickListener(this);

		TextView quickRegister = (TextView) findViewById(EGameUtils.findId(mContext, "j7_quick_register", "id"));
		quickRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		quickRegister.setOnClickListener(this);

		// The dropdown lists the user names the manager keeps in its history.
		ArrayAdapter<String> aaUser = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				manager.getUserNameHistorys());

		MyAutoCompleteTextView accountEdit = (MyAutoCompleteTextView) findViewById(EGameUtils.findId(mContext,
				"j7_account_input", "id"));
		accountEdit.setAdapter(aaUser);

		accountEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				EditText pwdEdit = (EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id"));
				// The position is in the filtered dropdown, so the name comes from the adapter.
				String pwd = manager.getHistoryPWD((String) parent.getItemAtPosition(position));
				pwdEdit.setText(pwd);
			}
		});
		// Builds the service popup on the first call; on later rebuilds it only dismisses the
		// existing one.
		getPopupWindow();
	}

	/**
	 * Asks how to recover a password: a manual reset screen, or the customer-service popup at the
	 * bottom of the form.
	 */
	public void chooseResetType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("请选择");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		final String[] items = { mContext.getResources().getString(
				EGameUtils.findId(mContext, "j7_update_pwd_manually", "string")),
				mContext.getResources().getString(EGameUtils.findId(mContext, "j7_reset_pwd_auto", "string")) };

		// The preselected index 0 matches the default of findwdType, so confirming without
		// touching the list takes the manual path.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				findwdType = which;
			}
		});

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (findwdType == 0) {
					Intent intent = new Intent(AccountHomeActivity.this, FindPhoneNumberActivity.class);
					if (!"".equals(accountEditText.getText()) && accountEditText != null) {
						// The typed account name is passed on, so the reset screen can start with
						// it.
						intent.putExtra("userNameString", accountEditText.getText().toString());
					} else {
						intent.putExtra("userNameString", "");
					}
					startActivity(intent);
				} else {
					// The popup slides up from the bottom, anchored to the form's root layout.
					popupWindow_Service.showAtLocation(
							(LinearLayout) findViewById(EGameUtils.findId(mContext, "j7_layout1", "id")),
							Gravity.BOTTOM, 0, 0);
					popupWindow_Service.update();
					findwdType = 0;
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				findwdType = 0;
			}
		});
		builder.create().show();
	}

	/**
	 * Confirms sign-off; on confirm the manager signs off and the activity closes, and cancel
	 * leaves everything unchanged.
	 */
	public void isSignoff() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("是否注销，退到登录界面");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				manager.signoff();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == EGameUtils.findId(mContext, "j7_signoff", "id")) {
			isSignoff();
		} else if (id == EGameUtils.findId(mContext, "j7_edit", "id")) {
			Intent intent = new Intent(this, UserDataModifyActivity.class);
			startActivity(intent);
		} else if (id == EGameUtils.findId(mContext, "j7_charge", "id")) {
			Intent intent = new Intent(this, AccountPayByCardActivity.class);

			startActivity(intent);

		} else if (id == EGameUtils.findId(mContext, "j7_phone_bind", "id")) {
			Intent intent = new Intent(this, AccountBindPhoneActivity.class);
			intent.putExtra("enterBindType", 0);
			startActivity(intent);
		} else if (id == EGameUtils.findId(mContext, "j7_question", "id")) {

			SetPasswordHelpQuestionDialog setPasswordHelpQuestionDialog = new SetPasswordHelpQuestionDialog(this);
			setPasswordHelpQuestionDialog
					.setOnPWDProtectionListener(new SetPasswordHelpQuestionDialog.OnPWDProtectionListener() {
						@Override
						public void getIsProtection(boolean isProtection) {
							if (isProtection) {
								// The protection result goes through the Handler, which hides the
								// question button.
								sendMsg(DISMISS_PROTECT_BTN, "");
							}
						}
					});
			setPasswordHelpQuestionDialog.show();
		} else if (id == EGameUtils.findId(mContext, "j7_login", "id")) {
			account = ((EditText) findViewById(EGameUtils.findId(mContext, "j7_account_input", "id"))).getText()
					.toString();
			pwd = ((EditText) findViewById(EGameUtils.findId(mContext, "j7_pwd_input", "id"))).getText().toString();
			TextView failText = (TextView) findViewById(EGameUtils.findId(mContext, "j7_login_fail", "id"));

			// Input that is empty or ends with the hint text counts as missing, so no login
			// request is sent.
			if (account.length() == 0
					|| account.endsWith(getResources().getString(
							EGameUtils.findId(mContext, "j7_account_input_account", "string")))) {
				sendMsg(ERROR_CODE, "请输入账号!");
			} else if (pwd.length() == 0
					|| pwd.endsWith(getResources().getString(
							EGameUtils.findId(mContext, "j7_account_input_pwd", "string")))) {
				sendMsg(ERROR_CODE, "密码不能为空!");
			} else {
				// The request is sent first and the dialog shown after; logonCallback dismisses it
				// and reports failure through the Handler.
				manager.login(account, pwd);
				loginDialog = ProgressDialog.show(
						this,
						getResources().getString(EGameUtils.findId(mContext, "j7_logining", "string")),
						getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
				// Cancelling only hides the dialog; the login goes on and its callback still runs.
				loginDialog.setCancelable(true);
				failText.setText("");
			}
		} else if (id == EGameUtils.findId(mContext, "j7_register", "id")) {
			Intent intent = new Intent(this, AccountRegisterActivity.class);
			startActivity(intent);
		} else if (id == EGameUtils.findId(mContext, "j7_find_pwd", "id")) {
			chooseResetType();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
			// The "Cancel" flag is stored only when nobody is logged in, before closing.
			if (!manager.isLogined()) {
				SharedPreferences accountInfo = getSharedPreferences("egame_preference", MODE_PRIVATE);
				accountInfo.edit().putBoolean("Cancel", true).commit();
			}
			finish();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_refresh", "id")) {
			// The button stays disabled until balanceGot re-enables it, and the balance shows
			// dashes meanwhile.
			btn_refresh.setEnabled(false);
			TextView balanceText = (TextView) findViewById(EGameUtils.findId(mContext, "j7_balance", "id"));
			balanceText.setText(String.format(getResources().getString(
					EGameUtils.findId(mContext, "j7_account_balance_format2", "string")), "----"));
			Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_refresh_balance", "string"), Toast.LENGTH_SHORT)
					.show();
			manager.getAccountBalance();
		} else if (id == EGameUtils.findId(mContext, "j7_quick_register", "id")) {
			Intent intent = new Intent(this, AccountRegisterActivity.class);
			intent.putExtra("quickReg", true);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (EGameConstants.BIN_OUTPUT == 1 && backTimes == 0) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(EGameUtils.findId(mContext, "j7_exit_alert", "string")),
						Toast.LENGTH_SHORT).show();
			} else {
				SharedPreferences accountInfo = getSharedPreferences("egame_preference", MODE_PRIVATE);
				accountInfo.edit().putBoolean("Cancel", true).commit();
				finish();
			}
			backTimes++;

			handled = true;
		}
		return handled;
	}

	/**
	 * 创建客服PopupWindow
	 */
	@SuppressWarnings("deprecation")
	private void initServicePopWindow() {
		// 获取自定义布局文件的视图
		View customView = LayoutInflater.from(this).inflate(
				EGameUtils.findId(mContext, "j7_customservice_dialog", "layout"), null);
		// 创建PopupWindow实例

		popupWindow_Service = new PopupWindow(customView, ViewGroup.LayoutParams.FILL_PARENT, POPWINDOW_HEIGHT);

		// The popup uses the layout width, the height computed in onCreate, and an animation style
		// found by name.
		popupWindow_Service.setAnimationStyle(EGameUtils.findId(mContext, "j7_popup_service_Animation", "style"));

		btn_close = (Button) customView.findViewById(EGameUtils.findId(mContext, "j7_btn_close", "id"));
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupWindow_Service.dismiss();
			}
		});

		btn_detail = (Button) customView.findViewById(EGameUtils.findId(mContext, "j7_btn_detail_custom_service", "id"));
		btn_detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = getResources().getString(
						EGameUtils.findId(mContext, "j7_service_phone_number", "string"));
				// The detail button opens the dialer with the service number from resources;
				// ACTION_DIAL only fills in the number and does not place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});

	}

	/**
	 * An existing popup is dismissed and reused rather than rebuilt, so its height and listeners
	 * come from the first build.
	 */
	private void getPopupWindow() {

		if (null != popupWindow_Service) {
			popupWindow_Service.dismiss();
		} else {
			initServicePopWindow();
		}

	}

	protected void onStop() {
		super.onStop();
		// The popup is dismissed when the screen stops, so it is not left showing over another
		// activity.
		if (popupWindow_Service != null && popupWindow_Service.isShowing()) {
			popupWindow_Service.dismiss();
		}
		// Removing the callbacks means manager results that arrive while this screen is hidden do
		// not touch its views; onResume registers them again.
		manager.removeAccountLogonCallback(logonCallback);
		manager.removeAccountChargeCallback(chargeCallback);
	}

	protected void onDestroy() {
		super.onDestroy();
		manager.removeAccountLogonCallback(logonCallback);
		manager.removeAccountChargeCallback(chargeCallback);
	}

	AccountManager.AccountLogonCallback logonCallback = new AccountManager.AccountLogonCallback() {
		@Override
		public void login(boolean success, String msg) {
			// The null and isShowing checks cover results that arrive when no login dialog was
			// opened or the user already cancelled it.
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			if (success) {
				// On success the signed-in page is built directly; in SDK login mode the activity
				// closes instead.
				if (!sdkLogin)
					setupLogined();
				else {
					finish();
				}
			} else {
				// The failure message from the manager is shown through the Handler as a prompt
				// dialog.
				sendMsg(ERROR_CODE, msg);
			}
		}

		@Override
		public void logout(boolean success) {

		}

		@Override
		public void middlewareLogin(boolean success, String msg) {

		}

	};

	/**
	 * Wraps a code and a prompt string into a Message, keyed "msg". The Handler was created when
	 * the activity was constructed, so it runs handleMessage on the thread that built the
	 * activity.
	 */
	private void sendMsg(int flag, String prompt) {
		Message msg = new Message();
		msg.what = flag;
		Bundle bundle = new Bundle();
		bundle.putCharSequence("msg", prompt);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {
		@Override
		public void chargeResult(boolean success, int balance, String msg) {
			// third-party payment channels report their own results
			if (!msg.equals("AliPay") && !msg.equals("MO9") && !msg.equals("UPOP")) {
				sendMsg(CHARGE_PROMPT, msg);
			}
		}

		@Override
		public void payResult(boolean success, int balance, String msg) {
		}

		@Override
		public void balanceGot(boolean success, int balance) {
			// Re-enables the refresh button that onClick disabled, whether or not the fetch
			// worked.
			if (btn_refresh != null) btn_refresh.setEnabled(true);
			if (success) {
				user_balance = balance;
			} else {
				Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_get_balance_fail", "string"), Toast.LENGTH_SHORT).show();
			}
			// The balance view exists only in the signed-in layout, so on the sign-in form the
			// lookup gives null and nothing is updated.
			TextView balanceText = (TextView) findViewById(EGameUtils.findId(mContext, "j7_balance", "id"));
			if (balanceText != null)
				balanceText.setText(String.format(getResources().getString(
						EGameUtils.findId(mContext, "j7_account_balance_format", "string")), user_balance));
		}

		@Override
		public void alipay(String msg, String orderInfo, String sign, String type) {

		}
	};

	/**
	 * Turns the codes from sendMsg into UI actions: a prompt dialog for errors and charge results,
	 * or hiding the security-question button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ERROR_CODE) {
				PromptDialog dlg = new PromptDialog(mContext, mContext.getResources().getString(
						EGameUtils.findId(mContext, "j7_prompt", "string")), msg.getData().getString("msg"));
				dlg.show();
			} else if (msg.what == CHARGE_PROMPT) {
				// This branch sets mContext back to the activity before building the dialog and
				// reading resources.
				PromptDialog dlg = new PromptDialog(mContext = AccountHomeActivity.this, mContext.getResources()
						.getString(EGameUtils.findId(mContext, "j7_prompt", "string")), msg.getData().getString("msg"));
				dlg.show();
			} else if (msg.what == DISMISS_PROTECT_BTN) {
				((Button) findViewById(EGameUtils.findId(mContext, "j7_question", "id"))).setVisibility(View.GONE);
			}
		}

	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (id == EGameUtils.findId(mContext, "j7_account_input", "id") && hasFocus) {
			if (!accountEditText.getText().toString().equals("")) {
				accountEditTextCancel.setVisibility(View.VISIBLE);
			}

		} else
			accountEditTextCancel.setVisibility(View.INVISIBLE);

		if (id == EGameUtils.findId(mContext, "j7_pwd_input", "id") && hasFocus) {
			if (!pwdEditText.getText().toString().equals("")) {
				pwdEditTextCancel.setVisibility(View.VISIBLE);
			}
		} else {
			pwdEditTextCancel.setVisibility(View.INVISIBLE);
		}
	}
}
