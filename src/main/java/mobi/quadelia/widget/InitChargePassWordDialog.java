/*
 * Collects a new charge password entered twice, checks it on the device, and submits it through
 * AccountManager. onCreate inflates the layout and wires the widgets in initWidget. The confirm
 * button runs checkInputPwd and either toasts the first rule that failed or calls
 * accountChargePWD. The outcome comes back asynchronously to manageCallback, which is registered
 * during initWidget. That callback informs the optional OnChargePwdSetResultListener, shows a long
 * toast and dismisses the dialog, and it is unregistered both there and in onStop.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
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
import mobi.quadelia.util.EGameUtils;

public class InitChargePassWordDialog extends Dialog {

    private TextView textView_title;
    private TextView txt_chargepwd_init;
    private EditText editText_login_new_pw;// 新密码
    private EditText editText_login_confirm_pw;// 确认密码
    private CheckBox checkBox_show;

    private Context mContext;
    private AccountManager accountManager;
    private TextView textView_newPwd;
    private TextView textView_confirmPwd;
    private Button btn_confirm;
    private Button btn_cancel;

    /**
     * Result codes returned by checkInputPwd and compared with == in the confirm handler; they
     * only need to be distinct, with 10 meaning every check passed.
     */
    private int ERROR_CODE_NEW_PWD_NULL = 0;
    private int ERROR_CODE_NEW_PWD_LESS = 1;
    private int ERROR_CODE_CONFIRM_PWD_NULL = 2;
    private int ERROR_CODE_CONFIRM_PWD_LESS = 3;
    private int ERROR_CODE_PWD_UNEQUAL = 4;
    private int ERROR_CODE_PWD_CORRECT = 10;
    private OnChargePwdSetResultListener onChargePwdSetResultListener;

    public InitChargePassWordDialog(Context context) {
        // The dialog style and each layout, view and string below are looked up by name and
        // resource type through EGameUtils.findId.
        super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EGameUtils.findId(mContext, "j7_modify_login_password", "layout"));
        initWidget();
    }

    private void initWidget() {
        // The same AccountManager instance later receives manageCallback and the submit call, so
        // it is fetched before either is used.
        accountManager = AccountManager.getInstance(mContext);
        txt_chargepwd_init = (TextView) findViewById(EGameUtils.findId(mContext, "txt_chargepwd_notice", "id"));
        // The notice text is made visible for this initial-setup use of the layout.
        txt_chargepwd_init.setVisibility(View.VISIBLE);
        textView_title = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_title", "id"));
        textView_title.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_init_charge_password", "string")));
        // The layout's old-password label and field serve here as the new-password entry, and its
        // new-password label and field serve as the confirmation entry. The string lookups relabel
        // them to match.
        textView_newPwd = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_modify_login_old_pw", "id"));
        textView_newPwd.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_new_password_blank", "string")));
        textView_confirmPwd = (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_modify_login_new_pw", "id"));
        textView_confirmPwd.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_confirm_password", "string")));
        editText_login_confirm_pw = (EditText) findViewById(EGameUtils.findId(mContext, "j7_edit_login_new_pw", "id"));
        editText_login_confirm_pw.setHint(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_hint_inpud_pwd", "string")));
        editText_login_new_pw = (EditText) findViewById(EGameUtils.findId(mContext, "j7_edit_login_old_pw", "id"));
        editText_login_new_pw.setHint(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_hint_inpud_pwd", "string")));
        checkBox_show = (CheckBox) findViewById(EGameUtils.findId(mContext, "j7_checkbox_pw_show", "id"));
        btn_confirm = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_confirm_dialog", "id"));
        btn_cancel = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_cancel_dialog", "id"));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing rule is reported, so the user corrects one problem per
                // press.
                int result = checkInputPwd();
                if (result == ERROR_CODE_NEW_PWD_NULL) {
                    showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_new_pwd_null", "string")));
                } else if (result == ERROR_CODE_NEW_PWD_LESS) {
                    showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_new_pwd_less", "string")));
                } else if (result == ERROR_CODE_CONFIRM_PWD_NULL) {
                    showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_confirm_pwd_null", "string")));
                } else if (result == ERROR_CODE_CONFIRM_PWD_LESS) {
                    showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_confirm_pwd_less", "string")));
                } else if (result == ERROR_CODE_PWD_UNEQUAL) {
                    showPromptDetail(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_pwd_unequal", "string")));
                } else if (result == ERROR_CODE_PWD_CORRECT) {
                    // After validation the confirmation text equals the new password, so either
                    // could be sent. The dialog stays open until chargePWDSetted answers.
                    accountManager.accountChargePWD(getConfrimPassWord());
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Registered before the confirm button can be pressed, so the result of accountChargePWD
        // reaches this dialog.
        accountManager.setAccountManageCallback(manageCallback);

        // Both fields switch between plain and masked display together. The checkbox label changes
        // to describe the next action: hide when shown, show when hidden.
        checkBox_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkBox_show.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_hide_pwd", "string")));
                    //显示密码
                    editText_login_new_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editText_login_confirm_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    checkBox_show.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_prompt_pwd", "string")));
                    //隐藏密码
                    editText_login_new_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText_login_confirm_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

            }
        });
    }

    /**
     * Only chargePWDSetted does any work; the other account events are ignored by this dialog.
     */
    AccountManager.AccountManageCallback manageCallback = new AccountManager.AccountManageCallback() {
        @Override
        public void edit(boolean isSuc, String errorReason) {

        }

        @Override
        public void bind(boolean isSuc, String errorReason) {

        }

        @Override
        public void pwdChanged(boolean isSuc, String errorReason) {

        }

        @Override
        public void phoneNumberGot(String phonenumber) {

        }

        @Override
        public void chargePWDSetted(boolean isSuc, String errorReason) {
            // Unregisters before anything else so this dialog reacts to a single result. The
            // listener is notified before the toast and the dismiss.
            accountManager.removeAccountManageCallback(manageCallback);
            if (isSuc) {
                if (null != onChargePwdSetResultListener) {
                    onChargePwdSetResultListener.OnChargePwdSet(true);
                }
                // Uses the resource-id overload of makeText, so Toast resolves the string itself.
                Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_pay_pwd_set_ok", "string"), Toast.LENGTH_LONG).show();
            } else {
                if (null != onChargePwdSetResultListener) {
                    onChargePwdSetResultListener.OnChargePwdSet(false);
                }
                Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_pay_pwd_set_fail", "string"), Toast.LENGTH_LONG).show();
            }
            // Runs on both success and failure, so a failed attempt also closes the dialog.
            dismiss();
        }
    };

    private String getNewPassWord() {
        return editText_login_new_pw.getText().toString();
    }

    private String getConfrimPassWord() {
        return editText_login_confirm_pw.getText().toString();
    }

    /**
     * Optional; when it is unset, the result is shown only as a toast.
     */
    public void setChargePwdSetResultListener(OnChargePwdSetResultListener onChargePwdSetResultListener) {
        this.onChargePwdSetResultListener = onChargePwdSetResultListener;
    }

    /**
     * 输入密码校验
     */
    private int checkInputPwd() {
        // Checks run in order and stop at the first failure. For example, new "abc" gives
        // NEW_PWD_LESS without looking at the confirmation. New "abcdef" with an empty
        // confirmation gives CONFIRM_PWD_NULL. "abcdef" against "abcdeg" passes both length checks
        // and gives PWD_UNEQUAL. An empty field is tested before its length, so it gets its own
        // code. There is no upper length limit here.
        String newPWD = getNewPassWord();
        String newConfirmPWD = getConfrimPassWord();
        if (newPWD.equals("")) { //未输入密码
            return ERROR_CODE_NEW_PWD_NULL;
        } else if (newPWD.length() < 6) { //输入密码不到6
            return ERROR_CODE_NEW_PWD_LESS;
        } else if (newConfirmPWD.equals("")) { //未确认输入密码
            return ERROR_CODE_CONFIRM_PWD_NULL;
        } else if (newConfirmPWD.length() < 6) { //确认输入密码不到6
            return ERROR_CODE_CONFIRM_PWD_LESS;
        } else if (!newPWD.equals(newConfirmPWD)) { //新密码和确认密码不匹配
            return ERROR_CODE_PWD_UNEQUAL;
        }
        return ERROR_CODE_PWD_CORRECT;
    }

    private void showPromptDetail(String string) {
        Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Also unregisters here because the dialog can close through cancel before any result
        // arrives.
        accountManager.removeAccountManageCallback(manageCallback);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives only the success flag; the error reason reported by AccountManager is not passed
     * on.
     */
    public interface OnChargePwdSetResultListener {
        public void OnChargePwdSet(boolean success);
    }
}
