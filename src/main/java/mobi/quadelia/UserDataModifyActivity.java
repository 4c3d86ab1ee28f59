/*
 * Lets a signed-in user view and edit their nickname, sex and face icon, and opens the dialogs for
 * the login and payment passwords. onCreate runs initData before initWidget. initData loads the
 * account fields from AccountManager and the "egame_preference" SharedPreferences and registers
 * manageCallback. initWidget binds the views and fills them from those fields. Edits stay in
 * fields until confirm, when modifyUserData stores the photo URL locally and calls accountEdit.
 * The result comes back through manageCallback.edit, which closes the progress dialog and finishes
 * on success. Which payment-password button is visible is switched only through handler messages.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.InitChargePassWordDialog;
import mobi.quadelia.widget.ModifyLoginPassWordDialog;
import mobi.quadelia.widget.SelectFaceIconDialog;

/**
 * 用户数据修改
 */
public class UserDataModifyActivity extends Activity implements View.OnClickListener {
	// UI
	private Context mContext;
	/**
	 * Created by modifyUserData when the edit request is sent and dismissed by manageCallback.edit
	 * when the result arrives.
	 */
	private ProgressDialog progressDialog_DataModify;
	private TextView txt_title;
	private TextView txt_account_detail;
	private Button btn_return; // 返回
	private Button btn_confirm; // 确定修改
	private Button btn_modify_login_pw; // 修改登陆密码
	private Button btn_init_pay_pw; // 设置支付密码
	private Button btn_modify_pay_pw; // 修改支付密码
	private Button btn_change_face;// 更换头像
	private ImageView img_face; // 头像
	private RadioButton radioButton_male;// 性别男
	private RadioButton radioButton_female;// 性别女
	private EditText editNickName;// 用户昵称
	private RadioGroup radioGroup;
	private SelectFaceIconDialog selectFaceIconDialog;
	private Dialog dialogModifyLoginPw;

	private String userName; // 用户名
	private String eMail; // 用户邮箱
	/**
	 * The locally stored "photoUrl" preference wins over the account manager's URL. A face chosen
	 * in the dialog replaces it, and it is sent to accountEdit on confirm.
	 */
	private String uesrFaceUrl; // 用户头像地址
	/**
	 * Face id from AccountManager.getPhoto, replaced by the img_id the face dialog reports.
	 */
	private int userFace;
	/**
	 * Uses 1 for male and 2 for female, as setSexRadioButton and the radio listener map them.
	 */
	private int userSex; // 用户性别
	private String userNickName; // 用户昵称

	private int SIZE = 8;

	/**
	 * Used as Message.what values that handler reads to swap the two payment-password buttons.
	 */
	private final int SHOW_INIT_PAY_PW = 9;	//显示设置支付密码按钮
	private final int SHOW_SET_PAY_PW = 10;	//显示修改支付密码按钮

	private AccountManager accountManager;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private InitChargePassWordDialog initChargePassWordDialog;
    /**
     * Read from the preference in initData and used once in initWidget to pick which
     * payment-password button to show.
     */
    private boolean isChargePwdSet = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断横竖屏
        J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_user_data_modify", "layout"));
		mContext = this;
		// initData must come first, because initWidget reads userName, uesrFaceUrl, userSex and
		// userNickName, which getAccout fills.
		initData();
		initWidget();
	}

	private void initWidget() {
		btn_return = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));
		radioGroup = (RadioGroup) findViewById(EGameUtils.findId(mContext,
				"j7_radiogroup", "id"));
		txt_title = (TextView) findViewById(EGameUtils.findId(mContext, "j7_catalog_name",
				"id"));
		txt_title.setText(mContext.getResources().getString(
				EGameUtils.findId(mContext, "j7_data_modify", "string")));
		btn_change_face = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_change_face", "id"));
		btn_confirm = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_confirm",
				"id"));
		btn_modify_login_pw = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_modify_login_pw", "id"));
		btn_modify_pay_pw = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_modify_pay_pw", "id"));
		txt_account_detail = (TextView) findViewById(EGameUtils.findId(mContext,
				"j7_txt_account_detail", "id"));
		img_face = (ImageView) findViewById(EGameUtils.findId(mContext, "j7_face",
				"id"));
		radioButton_male = (RadioButton) findViewById(EGameUtils.findId(mContext,
				"j7_radiomale", "id"));
		radioButton_female = (RadioButton) findViewById(EGameUtils.findId(mContext,
				"j7_radiofemale", "id"));
		editNickName = (EditText) findViewById(EGameUtils.findId(mContext,
				"j7_edit_nickname", "id"));
		btn_init_pay_pw = (Button) findViewById(EGameUtils.findId(mContext,
				"j7_btn_init_pay_pw", "id"));

			// loadDrawable returns a cached drawable at once, or null. The callback later sets the
			// loaded image, or the placeholder if loading gave null.
			Drawable cachedImage = asyncImageLoader.loadDrawable(uesrFaceUrl,
					mContext, true, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {
								img_face.setImageDrawable(imageDrawable);
							} else {
								img_face.setImageResource(EGameUtils
										.findId(mContext,
												"j7_holderimage_small",
												"drawable"));
							}
						}
					});
			// A null return means no cached image yet, so the placeholder shows until the callback
			// replaces it.
			if (cachedImage == null) {
				img_face.setImageResource(EGameUtils.findId(mContext,
						"j7_holderimage_small", "drawable"));
			} else {
				img_face.setImageDrawable(cachedImage);
			}

		btn_change_face.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		btn_modify_login_pw.setOnClickListener(this);
		btn_modify_pay_pw.setOnClickListener(this);
		btn_init_pay_pw.setOnClickListener(this);

        //根据本地保存的状态判断用户是否设置过支付密码
        if(isChargePwdSet){
            sendMsg(SHOW_SET_PAY_PW);
        }else{
            sendMsg(SHOW_INIT_PAY_PW);
        }
			
		// A null or empty nickname leaves the edit box with whatever the layout gives it.
		if (userNickName != null && userNickName.length() > 0) {
			editNickName.setText(userNickName);
		}
		btn_return.setOnClickListener(this);
		// Keeps userSex in step with the radio choice so confirm sends it. Any other checked id
		// leaves userSex unchanged.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == EGameUtils.findId(mContext,
								"j7_radiomale", "id")) {
							userSex = 1;
						} else if (checkedId == EGameUtils.findId(mContext,
								"j7_radiofemale", "id")) {
							userSex = 2;
						}
					}
				});
		txt_account_detail.setText(userName);
		setSexRadioButton(userSex);
	}

	private void initData() {
		// The callback is registered before any request is made and is removed again in onStop and
		// onDestroy.
		accountManager = AccountManager.getInstance(mContext);
		accountManager.setAccountManageCallback(manageCallback);
		getAccout();
		// The email comes from a string resource, not from the account, and is passed as is to
		// accountEdit.
		eMail = getResources().getString(
				EGameUtils.findId(mContext, "j7_user_email",
						"string"));
        isChargePwdSet = isChargePwdSet();
	}
	
	@Override
	public void onClick(View v) {
		// Ids are resolved by resource name at runtime through EGameUtils.findId and compared with
		// the clicked view's id.
		int id = v.getId();
		if (id == EGameUtils.findId(mContext, "j7_btn_modify_login_pw",
				"id")) {
			// The login-password button passes 0 and the payment-password button passes 1 to the
			// same dialog class.
			dialogModifyLoginPw = new ModifyLoginPassWordDialog(mContext, 0);
			dialogModifyLoginPw.show();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_back",
				"id")) {// 返回
			finish();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_change_face",
				"id")) {// 更换头像
			selectFaceIconDialog = new SelectFaceIconDialog(mContext);
			selectFaceIconDialog
					.setOnResultListener(new SelectFaceIconDialog.OnResultListener() {
						@Override
						public void onResultChanged(final String img_url,
								int sex, int img_id) {
							// Loads the chosen icon the same way as initWidget: cached image or
							// placeholder now, callback result later.
							Drawable cachedImage = asyncImageLoader
									.loadDrawable(
											img_url,
											mContext,
											true,
											new AsyncImageLoader.ImageCallback() {

												@Override
												public void imageLoaded(
														Drawable imageDrawable,
														String imageUrl) {
													if (imageDrawable != null) {
														img_face.setImageDrawable(imageDrawable);
													} else {
														img_face.setImageResource(EGameUtils
																.findId(mContext,
																		"j7_holderimage_small",
																		"drawable"));
													}
												}
											});
							if (cachedImage == null) {
								img_face.setImageResource(EGameUtils.findId(
										mContext, "j7_holderimage_small",
										"drawable"));
							} else {
								img_face.setImageDrawable(cachedImage);
							}
							// The dialog's result also sets the sex. All these fields are only
							// kept in memory, so leaving without confirm drops the change.
							setSexRadioButton(sex);
							userFace = img_id;
							userSex = sex;
							uesrFaceUrl = img_url;
						}
					});
			selectFaceIconDialog.show();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_confirm",
				"id")) {
			modifyUserData();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_modify_pay_pw",
				"id")) {
			dialogModifyLoginPw = new ModifyLoginPassWordDialog(mContext, 1);
			dialogModifyLoginPw.show();
		} else if (id == EGameUtils.findId(mContext, "j7_btn_init_pay_pw",
				"id")) {
			showInitChargePwdDialog();
		}
	}

	/**
	 * 设置性别单选按钮
	 * 
	 * @param sex 1 男，2 女
	 */
	private void setSexRadioButton(int sex) {
		// Values other than 1 or 2, such as 0, leave both buttons as they are.
		if (sex == 1) {
			radioButton_male.setChecked(true);
			radioButton_female.setChecked(false);
		} else if (sex == 2) {
			radioButton_female.setChecked(true);
			radioButton_male.setChecked(false);
		}
	}
	
	private void getAccout() {
		userName = accountManager.getUserName();
		userFace = accountManager.getPhoto();
		SharedPreferences sharedPreferences = getSharedPreferences(
				"egame_preference",
				Context.MODE_PRIVATE);
		// An absent key yields "", which triggers the fallback to the account manager's URL below.
		uesrFaceUrl = sharedPreferences.getString(
				"photoUrl", "");
		if(uesrFaceUrl.equals("")){
			uesrFaceUrl = accountManager.getPhotoUrlString();
		}
		userSex = accountManager.getSex();
		userNickName = accountManager.getNickName();
	}
	
	private void modifyUserData() {
		// The nickname is read from the edit box at confirm time. An empty string is sent as is.
		userNickName = editNickName.getText().toString();
		final SharedPreferences accountInfo = getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
		// The URL is written locally before the request, with a synchronous commit. getAccout
		// therefore reads it next time even if the edit fails.
		accountInfo.edit().putString("photoUrl", uesrFaceUrl).commit();
		accountManager.accountEdit(userNickName, eMail, userFace, uesrFaceUrl, userSex);
		// Cancelable lets the user close the dialog while waiting. edit then finds it not showing
		// and skips dismiss.
		progressDialog_DataModify = ProgressDialog.show(
				this,
				getResources().getString(
						EGameUtils.findId(mContext, "j7_modifying",
								"string")),
				getResources().getString(
						EGameUtils.findId(mContext, "j7_waiting",
								"string")));
		progressDialog_DataModify.setCancelable(true);
	}

	/**
	 * Only edit acts on its result. The other callbacks are empty here.
	 */
	AccountManager.AccountManageCallback manageCallback = new AccountManager.AccountManageCallback() {
		
		@Override
		public void pwdChanged(boolean isSuccess, String notice) {
		}
		
		@Override
		public void phoneNumberGot(String phoneNumber) {
		}
		
		@Override
		public void edit(boolean isSuccess, String notice) {
			if (null != progressDialog_DataModify && progressDialog_DataModify.isShowing()) {
				progressDialog_DataModify.dismiss();
			}
			if (isSuccess) {
				Toast.makeText(
						mContext,
						EGameUtils.findId(mContext, "j7_modify_ok", "string"),
						Toast.LENGTH_SHORT).show();
				// Success closes the screen. Failure keeps it open and shows the notice text from
				// the result.
				finish();
			} else {
				Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void chargePWDSetted(boolean isSuccess, String notice) {
			
		}
		@Override
		public void bind(boolean isSuccess,String notice) {
		}
	};

    /**
     * 是否设置过支付密码
     */
    private boolean isChargePwdSet() {
        SharedPreferences accountInfo = getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
        // Only a stored value of 1 counts as set. A missing key defaults to 0, which means not
        // set.
        if(accountInfo.getInt("isPayPwd", 0)==1)
            return true;
        else
            return false;
    }

    /**
	 * 支付密码初始化
	 */
	private void showInitChargePwdDialog() {
		initChargePassWordDialog = new InitChargePassWordDialog(this);
		initChargePassWordDialog.setChargePwdSetResultListener(new InitChargePassWordDialog.OnChargePwdSetResultListener() {
			@Override
			public void OnChargePwdSet(boolean isSet) {
				// Only the buttons change here. The isPayPwd preference is not written by this
				// screen.
				if(isSet){
					sendMsg(SHOW_SET_PAY_PW);
				}else{
					sendMsg(SHOW_INIT_PAY_PW);
				}
			}
		});
		initChargePassWordDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// After this removal, an edit result that arrives while the activity is stopped is not
		// delivered here.
		accountManager.removeAccountManageCallback(manageCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		accountManager.removeAccountManageCallback(manageCallback);
	}

    /**发送消息
     * @param flag 消息类型
     */
    private void sendMsg(int flag) {
        // obtainMessage sets this handler as the target, so sendToTarget queues the message on the
        // handler's looper.
        Message msg = handler.obtainMessage();
        msg.what = flag;
        msg.sendToTarget();
    }

    /**
     * Created with no explicit looper while the activity is built on the main thread, so messages
     * are handled on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any other what value is ignored.
            if (msg.what == SHOW_INIT_PAY_PW){	//显示设置支付密码按钮
                btn_modify_pay_pw.setVisibility(View.GONE);
                btn_init_pay_pw.setVisibility(View.VISIBLE);
            }else if (msg.what == SHOW_SET_PAY_PW){	//显示修改支付密码按钮
                btn_init_pay_pw.setVisibility(View.GONE);
                btn_modify_pay_pw.setVisibility(View.VISIBLE);
            }
        }
    };

}
