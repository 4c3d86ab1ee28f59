/*
 * Asks for a user name, sends it to the server through AccountManager.findPhoneNumber and, on
 * success, opens UpdatePwdActivity with the phone number bound to that account. A text watcher
 * keeps isUserNameOK in step with the input length, and findPhone refuses to send while that flag
 * is false. The reply comes back through verifyCallback, which closes the loading dialog and posts
 * to handler; handler then shows an error prompt, or reads the phone number from AccountManager
 * and starts the next screen. The callback is registered only when a request is sent and is
 * removed in onDestroy.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;
import mobi.quadelia.widget.PromptDialog;

/**
 * 找回手机，向服务器发送验证验证码的请求
 */
public class FindPhoneNumberActivity extends Activity implements View.OnClickListener{
	
	private Context mContext;
	/**发送验证码的loading窗口*/
	private ProgressDialog progressDialog_findPhoneNumber = null;
	
	private Button btn_return;
	private Button btn_next_step;
	private EditText account_reset_input;
	private TextView account_reset_hint;
	private String userNameString = "";
	/**
	 * True when the input is 1 to 18 bytes long; a name prefilled from the intent also starts it
	 * as true.
	 */
	private boolean isUserNameOK = false;
	
	/**
	 * Message codes for handler: 0 for a failed lookup and 1 for success.
	 */
	private int ERROR_CODE = 0;
	private int SUCCESS = 1;
	
	/**
	 * The name captured at the moment of sending; it is forwarded to UpdatePwdActivity.
	 */
	private String string_userName;
	
	private AccountManager mAccountManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(EGameUtils.findId(this, "j7_find_phone_number", "layout"));
		J7Control.getIntence(mContext).isOrientation(this);
		getUserInfo();
		initWidget();
		
	}
	public void getUserInfo(){
		Intent intent = getIntent();
	    Bundle bundle = intent.getExtras();
	    // The launching intent must carry extras; initWidget uses this name to prefill the input.
	    userNameString = bundle.getString("userNameString");
	}
	private void initWidget() {
		mAccountManager = AccountManager.getInstance(this);
		((MarqueeTextView) findViewById(EGameUtils.findId(this, "j7_catalog_name", "id")))
		.setText(getResources().getString(EGameUtils.findId(this, "j7_phone_bind_user", "string")));
		btn_return = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));
	    btn_next_step = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_next_step", "id"));
	    account_reset_input = (EditText) findViewById(EGameUtils.findId(mContext, "j7_account_reset_input", "id"));
	    // A non-empty name from the intent is taken as valid without the length check.
	    if(!"".equals(this.userNameString)){
	    	account_reset_input.setText(this.userNameString);
	    	isUserNameOK = true;
	    }
        account_reset_hint = (TextView) findViewById(EGameUtils.findId(mContext, "j7_account_reset_hint", "id"));
        btn_return.setOnClickListener(this);
        btn_next_step.setOnClickListener(this);
        account_reset_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Length is counted in bytes of the default charset, so a multibyte character uses
                // more than one of the 18 allowed.
                int size= s.toString().getBytes().length;
                //用户名长度最小为1位且最大为18位
                if(size<1 || size>18){
                	//小于最小长度
                    if(size<1){
                    	//如果用户名合法则变为不合法
                        if(isUserNameOK){
                            isUserNameOK = false;
                        }
                        int needCount = 1 - size;
                        //如果输入为空
                        if (size==0){
                        	// Empty input shows the generic hint.
                        	account_reset_hint.setText(EGameUtils.findId(mContext, "j7_userinput_hint", "string"));
                    	}else{
                    		//输入不为空则提示用户需要输入的字符数
                    		account_reset_hint.setText(String.format(getResources().getString(EGameUtils.findId(mContext,
                                			"j7_user_input_need", "string")), needCount));
                    	}
                    }else if(isUserNameOK){
                        // Over 18 bytes marks the name invalid but leaves the previous hint text
                        // in place.
                        isUserNameOK = false;
                    }
                }else if(size<=18 && size>=1){
                	if(!isUserNameOK){
                        	isUserNameOK = true;
                        	}
                	// Example: "abc" is 3 bytes, so the hint reports 15 more allowed.
                	int remainCount = 18 - size;
                		account_reset_hint.setText(String.format(getResources().getString(EGameUtils.findId(mContext,
                        		"j7_user_input_can", "string")), remainCount));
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
	 * Builds a message that carries the server text under the key msg and queues it on handler.
	 */
	private void sendMsg(int what, String prompt) {
        Message m = new Message();
        m.what = what;
        Bundle b = new Bundle();
        b.putCharSequence("msg", prompt);
        m.setData(b);
        handler.sendMessage(m);
    }
	/**
	 * Created on the main thread, so dialogs and startActivity run there.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ERROR_CODE) {
                new PromptDialog(
                        mContext,
                        mContext.getResources().getString(
                                EGameUtils.findId(mContext,"j7_prompt", "string")), msg
                                .getData().getString("msg")).show();
            } else if (msg.what == SUCCESS) {
            	// Any exception here, such as one from a missing phone number or one shorter than
            	// 4 characters, is only logged.
            	try{
            		
	            	//手机号
            		String phonString = mAccountManager.getFindPhoneNumber();
					
					Intent intent = new Intent(FindPhoneNumberActivity.this, UpdatePwdActivity.class);
					intent.putExtra("phoneNumber", phonString);
					// Masks the number for display by keeping the first three and the last four
					// characters, so 12345678901 becomes 123****8901; the full number goes under
					// phoneNumber.
					intent.putExtra("phoneNumberString", phonString.substring(0,3)+"****"+
							phonString.substring(phonString.length()-4,phonString.length()));
					intent.putExtra("userName", string_userName);
					startActivity(intent);
            	}catch(Exception ex){
            		ex.printStackTrace();
            	}
            }
            
        }
    };

    private void getUserName() {
    	string_userName = account_reset_input.getText().toString();
    }
    
    
	@Override
	public void onClick(View v) {
		int id = v.getId();

        if (id == EGameUtils.findId(mContext, "j7_btn_back", "id")) {
            finish();
        } else if (id == EGameUtils.findId(mContext, "j7_btn_next_step", "id")) {
        	findPhone();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        mAccountManager.removePhoneVerifyCallback(verifyCallback);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Fetches the shared AccountManager again and closes the screen if a user is already
        // logged in.
        mAccountManager = AccountManager.getInstance(this);
        if (mAccountManager.isLogined()) {
	            	finish();
	      }
    }
	
	private void findPhone() {
		// Captures the current text before validation, so the request and the next screen use the
		// same name.
		getUserName();
        if(!isUserNameOK){
            Toast.makeText(this, EGameUtils.findId(mContext, "j7_user_input_incorrect", "string"), Toast.LENGTH_SHORT).show();
            return;
        }
        goToFindPhone();
    }
    
	 private void goToFindPhone(){
	        
	    	// The loading dialog stays up until findPhoneNumber in verifyCallback dismisses it.
	    	progressDialog_findPhoneNumber = ProgressDialog.show(FindPhoneNumberActivity.this, getResources().getString(EGameUtils.findId(mContext, 
	    			"j7_find_phone_number", "string")),getResources().getString(EGameUtils.findId(mContext, "j7_waiting", "string")));
	    	// Registers the callback before sending, so the reply can reach it.
	    	mAccountManager.setPhoneVerifyCallback(verifyCallback);
	        mAccountManager.findPhoneNumber(string_userName);
	    }
	 
	 /**
	  * Only findPhoneNumber acts; the other two phone-verify results are ignored on this screen.
	  */
	 AccountManager.PhoneVerifyCallback verifyCallback = new AccountManager.PhoneVerifyCallback() {

		@Override
		public void getVerifyCode(boolean success, String msg) {
		}
		@Override
		public void updatePwd(boolean success, String msg) {
			
		}
		@Override
		public void findPhoneNumber(boolean success, String msg) {
			if(progressDialog_findPhoneNumber!=null&&progressDialog_findPhoneNumber.isShowing())
				progressDialog_findPhoneNumber.dismiss();
			if (success) {
                sendMsg(SUCCESS, msg);
            } else {
                sendMsg(ERROR_CODE, msg);
            }
		}
	 };
	 
	
	
}
