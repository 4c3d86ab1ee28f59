/*
 * Shows a dialog with a single field for the charge password and hands the entered text to a
 * caller-supplied listener. The confirm button checks the length on the device and shows a long
 * toast for an empty, too-short or too-long entry. A valid entry goes to
 * OnGetPwdResultListener.getChargePwd, after which the dialog dismisses; cancel only dismisses. A
 * checkbox switches the field between plain and masked display. Nothing is sent to a server here;
 * what happens to the password is up to the listener.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import mobi.quadelia.util.EGameUtils;

public class InputChargePwdDialog extends Dialog {

    private Button btn_confirm;
    private Button btn_cancel;
    private EditText editText_charge_Pwd;
    private CheckBox checkBox_pwd;
    private Context mContext;
    private OnGetPwdResultListener mOnGetPwdResultListener;

    public InputChargePwdDialog(Context context) {
        // The style, layout, views and strings are all resolved by name through EGameUtils.findId.
        super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EGameUtils.findId(mContext, "j7_input_chargepwd_dialog", "layout"));
        initWidget();
    }

    private void initWidget() {
        checkBox_pwd = (CheckBox) findViewById(EGameUtils.findId(mContext, "j7_checkbox_pwd", "id"));
        editText_charge_Pwd = (EditText) findViewById(EGameUtils.findId(mContext, "j7_edit_input_charge_pw", "id"));
        btn_confirm = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_confirm_dialog", "id"));
        btn_cancel = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_cancel_dialog", "id"));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accepted length is 6 to 18 characters inclusive. The empty check comes first
                // so an empty field gets its own message rather than the too-short one. For
                // example, 5 characters shows the input hint, 19 shows the over-length message,
                // and 6 or 18 pass.
                int pwsLength = getChargPwd().length();
                if (getChargPwd().equals("")) {
                    Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_pwd_null", "string"), Toast.LENGTH_LONG).show();
                } else if (pwsLength < 6) {
                    Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_hint_inpud_pwd", "string"), Toast.LENGTH_LONG).show();
                } else if (pwsLength > 18) {
                    Toast.makeText(mContext, EGameUtils.findId(mContext, "j7_hint_inpud_pwd_over", "string"), Toast.LENGTH_LONG).show();
                } else {
                    // setOnGetPwdResultListener must be called before a valid confirm, because the
                    // listener is used here without a null check. The listener runs before
                    // dismiss.
                    mOnGetPwdResultListener.getChargePwd(getChargPwd());
                    dismiss();
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        checkBox_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The label names the opposite action, and the int overload of setText
                    // resolves the string resource.
                    checkBox_pwd.setText(EGameUtils.findId(mContext, "j7_hide_pwd", "string"));
                    //显示密码
                    editText_charge_Pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    checkBox_pwd.setText(EGameUtils.findId(mContext, "j7_prompt_pwd", "string"));
                    //隐藏密码
                    editText_charge_Pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    /**
     * 获取输入的PWD
     */
    private String getChargPwd() {
        // Read fresh from the field on each call, so the validation in the confirm handler and the
        // value passed on see the same text.
        return editText_charge_Pwd.getText().toString();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Replaces any earlier listener; only the latest one receives the password.
     */
    public void setOnGetPwdResultListener(OnGetPwdResultListener onGetPwdResultListener) {
        this.mOnGetPwdResultListener = onGetPwdResultListener;
    }

    public interface OnGetPwdResultListener {
        public void getChargePwd(String pwd);
    }
}
