/*
 * Lets the user change either the login password (pwdTypw 0) or the payment password (pwdTypw 1)
 * from a dialog. A confirm click runs both text fields through local checks, then asks the
 * AccountManager singleton to make the change. When the request is accepted, a spinner stays up
 * until manageCallback reports back. The callback is registered at the end of initWidget and
 * removed in onStop, so only a created, not yet stopped dialog receives results. Success closes
 * the dialog; failure shows a toast and keeps it open.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

public class ModifyLoginPassWordDialog extends Dialog {
	private Context mContext;
	private CheckBox checkBox_show;
	private EditText editText_login_new_pw;
	private EditText editText_login_old_pw;
	private Button btn_cancel;
	private Button btn_confirm;
	private ProgressDialog progressDialog_PWModify;
	private AccountManager accountManager;
	private TextView txt_title;
	/**
	 * Picks both the title and the type passed to accountPWDChange: 0 for the login password, 1
	 * for the payment password; any other value leaves the layout's own title.
	 */
	private int pwdTypw;

	/**
	 * Result codes of checkInputPwd, each mapped to its own message in modifyPassword; 10 means
	 * every check passed.
	 */
	private int ERROR_CODE_OLD_PWD_NULL = 0;
	private int ERROR_CODE_OLD_PWD_LESS = 1;
	private int ERROR_CODE_NEW_PWD_NULL = 2;
	private int ERROR_CODE_NEW_PWD_LESS = 3;
	private int ERROR_CODE_PWD_EQUAL = 4;
	private int ERROR_CODE_PWD_CORRECT = 10;

	/**
	 * pwdChanged and chargePWDSetted are handled alike: hide the spinner, then either toast
	 * success and close the dialog, or toast the given reason and leave the dialog open so the
	 * user can edit and retry. The other callbacks do nothing here.
	 */
	AccountManager.AccountManageCallback manageCallback = new AccountManager.AccountManageCallback() {

		@Override
		public void pwdChanged(boolean isSucceed, String reason) {
			progressDialog_PWModify.dismiss();
			if (isSucceed) {
				Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_modify_ok", "string"), Toast.LENGTH_SHORT).show();
				ModifyLoginPassWordDialog.this.dismiss();
			} else {
				Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void bind(boolean isSucceed, String reason) {
		}

		@Override
		public void chargePWDSetted(boolean isSucceed, String reason) {
			progressDialog_PWModify.dismiss();
			if (isSucceed) {
				Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_modify_ok", "string"), Toast.LENGTH_SHORT).show();
				ModifyLoginPassWordDialog.this.dismiss();
			} else {
				Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void edit(boolean isSucceed, String reason) {

		}

		@Override
		public void phoneNumberGot(String phoneNumber) {

		}
	};

	public ModifyLoginPassWordDialog(Context context, int pwdTypw) {
		// The theme, like every layout, id and string in this class, is looked up by name through
		// EGameUtils.findId.
		super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
		mContext = context;
		this.pwdTypw = pwdTypw;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initWidget, because its findViewById calls search
		// this layout.
		setContentView(EGameUtils.findId(mContext, "j7_modify_login_password", "layout"));
		initWidget();
	}

	private void initWidget() {
		accountManager = AccountManager.getInstance(mContext);
		txt_title = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_title", "id"));
		if (pwdTypw == 0) {
			txt_title.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_modify_login_pw", "string")));
		} else if (pwdTypw == 1) {
			txt_title.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_modify_pay_pw", "string")));
		}
		editText_login_new_pw = (EditText) findViewById(EGameUtils.findId(mContext, "j7_edit_login_new_pw", "id"));
		editText_login_old_pw = (EditText) findViewById(EGameUtils.findId(mContext, "j7_edit_login_old_pw", "id"));
		// For a guest account, the stored password is filled into the old-password field so it
		// need not be typed; the payment password is never prefilled.
		if(accountManager.isGuest() && pwdTypw != 1){
			editText_login_old_pw.setText(accountManager.getPWD());
		}
		checkBox_show = (CheckBox) findViewById(EGameUtils.findId(mContext, "j7_checkbox_pw_show", "id"));
		btn_confirm = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_confirm_dialog", "id"));
		btn_cancel = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_cancel_dialog", "id"));
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyPassword();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Switches both fields together between plain and masked text and sets a matching label on
		// the box.
		checkBox_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkBox_show.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_hide_pwd", "string")));
					editText_login_new_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					editText_login_old_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					checkBox_show.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_prompt_pwd", "string")));
					editText_login_new_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					editText_login_old_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		progressDialog_PWModify = new ProgressDialog(mContext);
		// Cancelable so the back key can drop the spinner while the request is pending; cancelling
		// only hides it, and a later callback still arrives while manageCallback is registered.
		progressDialog_PWModify.setCancelable(true);
		progressDialog_PWModify.setTitle(EGameUtils.findId(mContext, "j7_modifying", "string"));
		progressDialog_PWModify.setMessage(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));

		// The spinner must exist before this registration, since both handling callbacks dismiss
		// it.
		accountManager.setAccountManageCallback(manageCallback);

	}

	private String getOldPassWord() {
		return editText_login_old_pw.getText().toString();
	}

	private String getNewPassWord() {
		return editText_login_new_pw.getText().toString();
	}

	/**
	 * Shows the message for the first failed check; the change request is sent only when every
	 * check passes.
	 */
	private void modifyPassword() {
		int result_input = checkInputPwd();
		if (result_input == ERROR_CODE_OLD_PWD_NULL) {
			showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_old_pwd_null", "string")));
		} else if (result_input == ERROR_CODE_OLD_PWD_LESS) {
			showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_old_pwd_less", "string")));
		} else if (result_input == ERROR_CODE_NEW_PWD_NULL) {
			showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_new_pwd_null", "string")));
		} else if (result_input == ERROR_CODE_NEW_PWD_LESS) {
			showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_new_pwd_less", "string")));
		} else if (result_input == ERROR_CODE_PWD_EQUAL) {
			showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_pwd_equal", "string")));
		} else if (result_input == ERROR_CODE_PWD_CORRECT) {
			// false means the request was refused at once, and the reason is read from getError.
			// Only the codes below have a message; any other code shows nothing. true means the
			// result comes later through manageCallback, so the spinner stays up until then.
			boolean result = accountManager.accountPWDChange(getOldPassWord(), getNewPassWord(), pwdTypw);
			if (!result) {
				int errorCode = accountManager.getError();
				if (errorCode == EGameConstants.ERROR_PWD_LIMIT_TIMES) {
					showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_error_code_pwd_limit_times", "string")));
				} else if (errorCode == EGameConstants.ERROR_PWD_NOT_EXIST) {
					showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_error_code_pwd_not_exist", "string")));
				} else if (errorCode == EGameConstants.ERROR_PWD_NOT_EQUAL) {
					showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_error_code_pwd_not_equal", "string")));
				}
			} else {
				progressDialog_PWModify.show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregisters the listener, so a result arriving after the dialog stops is not toasted or
		// acted on here.
		accountManager.removeAccountManageCallback(manageCallback);
	}

	private void showPromptDetail(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in a fixed order and the first failure wins, so an empty old password is reported
	 * even if the new one is also bad. Example: old "abc123" with new "abc12" passes the first
	 * three checks and returns ERROR_CODE_NEW_PWD_LESS; both "abc123" returns
	 * ERROR_CODE_PWD_EQUAL. Lengths count chars, including whitespace.
	 */
	private int checkInputPwd() {
		String oldPwd = getOldPassWord();
		String newPwd = getNewPassWord();
		if (oldPwd.equals("")) {
			return ERROR_CODE_OLD_PWD_NULL;
		} else if (oldPwd.length() < 6) {
			return ERROR_CODE_OLD_PWD_LESS;
		} else if (newPwd.equals("")) {
			return ERROR_CODE_NEW_PWD_NULL;
		} else if (newPwd.length() < 6) {
			return ERROR_CODE_NEW_PWD_LESS;
		} else if (oldPwd.equals(newPwd)) {
			return ERROR_CODE_PWD_EQUAL;
		}
		return ERROR_CODE_PWD_CORRECT;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a visible spinner, then still goes on to Dialog's default handling of
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressDialog_PWModify.isShowing()) {
				progressDialog_PWModify.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
