/*
 * Shows a checkout screen for one order passed in the launching intent, fetches the user's balance
 * through the shared AccountManager and lets the user pay once the balance covers the price.
 * AccountManager results arrive in accountChargeCallback, which stores balance and outcome in
 * fields and forwards them through sendMsg to handler, where views and prompt dialogs are updated.
 * Every onResume starts a fresh balance query, and each answer recomputes isCanPay, which both
 * paytoGame and the handler read. Paying requires a charge password flag in preferences; the
 * entered password and the order details are handed to PayService, and payResult later reports
 * success or failure.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.service.PayService;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.CustomServiceBar;
import mobi.quadelia.widget.InitChargePassWordDialog;
import mobi.quadelia.widget.InputChargePwdDialog;
import mobi.quadelia.widget.PromptDialog;

/**
 * 支付页面
 */
public class CheckStandActivity extends Activity implements View.OnClickListener {
    /**
     * Screen height read in onCreate and passed to the CustomServiceBar.
     */
    public int ScreenHeight = 0;
    private Context mContext;
    private CustomServiceBar bar;
    private int productPrice;
    private String productName;
    private TextView textView_money;
    private TextView textView_lejuan;
    private TextView textView_account;
    private TextView textView_merchant;
    private TextView textView_pay_go;
    private Button btn_pay;// 支付按钮
    private Button btn_back;
    private Button btn_refresh;
    private Button btn_charge;//购买乐卷
    private AccountManager accountManager;
    /**
     * Last balance reported by AccountManager; it starts at 0 and keeps its old value when a
     * balance query fails, so checkCanPay then compares the stale figure.
     */
    private int user_balance;
    /**
     * Message codes for handler; they must stay distinct (9, 10, 11, 13, 14) because handleMessage
     * picks its branch by comparing msg.what.
     */
    private int PAY_SUCCESS = 13;
    private int PAY_FAIL = 14;

    private int BALANCE_GET_SUCCESS = 10;
    private int CHARGE_PROMPT = 9;
    private int CHARGE_ALIPAY_PROMPT = 11;

    private RelativeLayout layoutLessLejuan;
    private TextView tvPrompt;
    /**
     * Set by a successful payResult; while it is false, leaving the screen writes Cancel=true to
     * preferences.
     */
    private boolean paySuccessed = false;
    private String orderSerial;
    private String productDesc;

    private int productId;
    private ProgressDialog progressDialog;
    /**
     * True when user_balance is at least productPrice; it is recomputed on every balance answer
     * and decides both the pay button's visibility and whether paytoGame opens the password
     * dialog.
     */
    private boolean isCanPay =false;
	private InputChargePwdDialog inputChargePwdDialog;
	private SharedPreferences accountInfo;
	private InitChargePassWordDialog initChargePassWordDialog;
	/**
	 * GET_TYPE remembers which caller started the latest balance query; the three constants select
	 * how checkBalance locks the buttons and what feedback it shows.
	 */
	private int GET_TYPE=0;
	private int GET_BALANCE_FOR_RESUME=1;
	private int GET_BALANCE_FOR_REFRESH_BTN=2;
	private int GET_BALANCE_FOR_PAY=3;
	/**
	 * Set once a password has been submitted; nothing in this class clears it, so the pay button
	 * stays hidden after every later handler message or balance query.
	 */
	private boolean isPayProcessIng=false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        J7Control.getIntence(this).isOrientation(this);
        setContentView(EGameUtils.findId(this, "j7_checkstand", "layout"));
        mContext = this;
        ScreenHeight = EGameUtils.getScreenHeight(this);
        // The same preference file that isChargePwdSet reads and that the back paths write Cancel
        // into.
        accountInfo=getSharedPreferences("egame_preference", MODE_PRIVATE);
        // The dialog is shown at once and dismissed in balanceGot when the first balance answer
        // arrives.
        initProgressDialog(mContext);
        progressDialog.show();
        accountManager = AccountManager.getInstance(this);

        // Registered before onResume starts the first balance query; onDestroy removes it again.
        accountManager.setAccountChargeCallback(accountChargeCallback);
        // Joins the shared activity list that the pay result dialogs receive; onDestroy removes
        // this instance.
        AccountPayByCardActivity.activities.add(this);
        // Must run before setWidgetDisplay, which shows the productName and productPrice read
        // here.
        getMerchantInfo();
        initWidget();
        setWidgetDisplay();

    }

    /**
     * Builds a cancelable dialog whose title and message both come from the j7_checkstand_title
     * string.
     */
    private void initProgressDialog(Context mContext) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle(EGameUtils.findId(CheckStandActivity.this,
                "j7_checkstand_title", "string"));
        progressDialog.setMessage(mContext.getResources().getString(
                EGameUtils.findId(CheckStandActivity.this,
                        "j7_checkstand_title", "string")));
        progressDialog.setCancelable(true);
    }

    /**
     * 查询余额，type 决定查询期间的界面状态
     */
    private void checkBalance(int type) {
    	GET_TYPE=type;
    	// Resume locks both buttons and shows the progress dialog, refresh locks them and shows a
    	// toast, and pay locks them silently.
    	if(GET_TYPE==GET_BALANCE_FOR_RESUME){
    		btn_pay.setEnabled(false);
        	btn_refresh.setEnabled(false);
    		progressDialog.show();
    	}else if(GET_TYPE==GET_BALANCE_FOR_REFRESH_BTN){
    		btn_pay.setEnabled(false);
        	btn_refresh.setEnabled(false);
    		 Toast.makeText(
                     mContext,
                     EGameUtils.findId(CheckStandActivity.this,
                             "j7_refresh_balance", "string"), Toast.LENGTH_SHORT).show();
    	}
    	else if(GET_TYPE==GET_BALANCE_FOR_PAY){
        	btn_refresh.setEnabled(false);
         	btn_pay.setEnabled(false);
    	}
    	// A payment already in flight keeps the pay button hidden whatever the type.
    	if(isPayProcessIng){
    		btn_pay.setVisibility(View.INVISIBLE);
    	}
        // Placeholder until the BALANCE_GET_SUCCESS message writes the new figure.
        textView_lejuan.setText("------");// 等待获取余额
        // The answer arrives in accountChargeCallback.balanceGot, which re-enables both buttons.
        accountManager.getAccountBalance();
	}
    protected void onResume() {
        // Runs after onCreate and again whenever the screen returns, for example from
        // AccountPayByCardActivity, so the balance is re-queried each time.
        checkBalance(GET_BALANCE_FOR_RESUME);
        super.onResume();
    }

    protected void onStart() {
    	// Prompts on every start while isPayPwd is not 1; the dialog's result is ignored, so
    	// onClick reads the flag again before paying.
    	if(!isChargePwdSet()){
    		showSetChargePwdDialog();
    	}
        super.onStart();
    }

    private void getMerchantInfo() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras; int keys absent from them read as 0.
        orderSerial = bundle.getString("orderSerial");
        productName = bundle.getString("productName");
        productDesc = bundle.getString("productDesc");
        productPrice = bundle.getInt("productPrice");
        productId=bundle.getInt("productId");
    }
    private void setWidgetDisplay(){
        textView_account.setText(accountManager.getUserName());
        // j7_amount_lejuan is a format string filled with productPrice.
        textView_money.setText(String.format(mContext.getResources().getString(EGameUtils.findId(this, "j7_amount_lejuan","string")),productPrice));
        textView_merchant.setText(productName);
    }
    private void initWidget() {

        LinearLayout root = (LinearLayout) findViewById(EGameUtils.findId(this,"j7_root", "id"));
        bar = new CustomServiceBar(mContext, ScreenHeight);
        // Appends the service bar to the root layout; onStop and the back key close its window.
        root.addView(bar.getBarView());
        layoutLessLejuan = (RelativeLayout) findViewById(EGameUtils.findId(this,
                "j7_layout_less_lejuan", "id"));

        ((TextView) findViewById(EGameUtils.findId(this,
                "j7_catalog_name", "id")))
                .setText(getString(EGameUtils
                        .findId(CheckStandActivity.this,
                                "j7_checkstand", "string")));

        textView_account =  (TextView) findViewById(EGameUtils
                .findId(CheckStandActivity.this,
                        "j7_txt_account_detail", "id"));
        textView_lejuan =  (TextView) findViewById(EGameUtils
                .findId(CheckStandActivity.this,
                        "j7_txt_lejuan_detail", "id"));
        textView_money =  (TextView) findViewById(EGameUtils
                .findId(CheckStandActivity.this,
                        "j7_txt_money_detail", "id"));
        textView_merchant =  (TextView) findViewById(EGameUtils
                .findId(CheckStandActivity.this,
                        "j7_txt_merchant_detail", "id"));
        textView_pay_go =  (TextView) findViewById(EGameUtils
                .findId(CheckStandActivity.this,
                        "j7_txt_pay_going", "id"));
        btn_pay = (Button) findViewById(EGameUtils.findId(this,"j7_btn_pay", "id"));
        btn_refresh = (Button) findViewById(EGameUtils.findId(this,"j7_btn_refresh", "id"));
        btn_charge = (Button) findViewById(EGameUtils.findId(this,"j7_signoff", "id"));
        btn_charge.setText(getResources().getString(EGameUtils.findId(this, "j7_charge_btn","string")));
        btn_charge.setPadding(14,0,14,0);
        // Hidden at start; a click on it still opens AccountPayByCardActivity.
        btn_charge.setVisibility(View.GONE);
        btn_charge.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
        btn_back = (Button) findViewById(EGameUtils.findId(this,"j7_btn_back", "id"));
        btn_back.setOnClickListener(this);
        btn_pay.setOnClickListener(this);
        tvPrompt=(TextView) findViewById(EGameUtils.findId(this,"j7_txt_promt", "id"));
        String stringPrompt=getString(EGameUtils.findId(this,"j7_lejuan_insufficient", "string"));
        String stringToCharge=getString(EGameUtils.findId(this,"j7_lejuan_charge", "string"));
        // Text shown inside layoutLessLejuan when the balance is too low: the insufficiency
        // message followed by the charge hint.
        String allString=stringPrompt+stringToCharge;
        tvPrompt.setText(allString);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == EGameUtils.findId(this,"j7_btn_back", "id")) {
            // Leaving without a successful payment records Cancel=true; onKeyDown applies the same
            // rule to the hardware back key.
            if(paySuccessed == false){
                SharedPreferences alipaySharedPreferences = getSharedPreferences("egame_preference", MODE_PRIVATE);
                alipaySharedPreferences.edit().putBoolean("Cancel", true).commit();
            }
            finish();
        } else if (id == EGameUtils.findId(this,"j7_btn_pay", "id")) {
        	// Without a charge password the pay button opens the setup dialog instead of paying.
        	if(!isChargePwdSet()){
        		showSetChargePwdDialog();
        	}else{
        		paytoGame();
        	}
        } else if (id == EGameUtils.findId(this,"j7_btn_refresh", "id")) {
           checkBalance(GET_BALANCE_FOR_REFRESH_BTN);
        }else if(id==EGameUtils.findId(this,"j7_signoff", "id")){
        	
        	// On return, onResume queries the balance again.
        	Intent intent=new Intent(this,AccountPayByCardActivity.class);
        	startActivity(intent);
        }
    }
    private boolean isChargePwdSet(){
    	// Only the value 1 counts as set; an absent key reads as 0.
    	return accountInfo.getInt("isPayPwd", 0)==1;
    }
    private void showSetChargePwdDialog(){
    	initChargePassWordDialog=new InitChargePassWordDialog(CheckStandActivity.this);
    	initChargePassWordDialog.setChargePwdSetResultListener(new InitChargePassWordDialog.OnChargePwdSetResultListener() {
			@Override
			public void OnChargePwdSet(boolean isSuccess) {
				
			}
		});
    	initChargePassWordDialog.show();
    }

    /**
     * Receives AccountManager results and hands UI work to handler through sendMsg; balanceGot
     * also toggles the buttons and dismisses the progress dialog itself.
     */
    AccountManager.AccountChargeCallback accountChargeCallback = new AccountManager.AccountChargeCallback() {
        @Override
        public void payResult(boolean success, int money, String message) {
            if (success) {
                user_balance = money;
                paySuccessed = success;
                // The remaining balance travels as a string and the PAY_SUCCESS branch writes it
                // into textView_lejuan.
                sendMsg(PAY_SUCCESS, user_balance + "");
            } else {
                sendMsg(PAY_FAIL, message);
            }
        }

        @Override
        public void chargeResult(boolean success, int money, String message) {
            // 阿里支付start
            if(message.equals("AliPay")){
            }else if(message.equals("MO9")){
            }else if(message.equals("UPOP")){
            }
            // 阿里支付end
            else {
                sendMsg(CHARGE_PROMPT, message);
            }
        }

        /**
         * 获取余额
         */
        @Override
        public void balanceGot(boolean success, int balance) {
        	
        	if(progressDialog != null && progressDialog.isShowing()){
        		progressDialog.dismiss();
        	}
            btn_pay.setEnabled(true);
            btn_refresh.setEnabled(true);
            if (success) {
                user_balance = balance;
            } else {
                Toast.makeText(mContext,
                        EGameUtils.findId(CheckStandActivity.this,
                                "j7_get_balance_fail", "string"), Toast.LENGTH_SHORT).show();
            }
            // Runs on success and failure alike; after a failed first query user_balance is still
            // 0, so with price 100 the check 0 < 100 makes isCanPay false.
            checkCanPay(user_balance, productPrice);
            // Posted even after a failed query, so the handler always refreshes the balance text
            // and the button visibility.
            sendMsg(BALANCE_GET_SUCCESS, user_balance + "");
        }

		@Override
		public void alipay(String msg, String orderInfo,
				String sign, String type) {
			
		}
    };

    @Override
    protected void onStop() {
        // Closes the service bar window when the screen leaves the foreground.
        if (bar.isServiceShow()) {
            bar.dismissWindow();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so later AccountManager results no longer reach this activity.
        this.accountManager.removeAccountChargeCallback(accountChargeCallback);
        AccountPayByCardActivity.activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press closes an open service bar; only a later press leaves the
            // screen.
            if (bar.isServiceShow()) {
                bar.dismissWindow();
            } else {

                if(paySuccessed == false){
                    SharedPreferences alipaySharedPreferences = getSharedPreferences("egame_preference", MODE_PRIVATE);
                    alipaySharedPreferences.edit().putBoolean("Cancel", true).commit();
                }
                finish();
            }
            // Back is always consumed here; any other key returns false.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Created during activity construction without a Looper argument, so it runs on the main
     * thread; each branch is chosen by msg.what and reads its text from the msg key written by
     * sendMsg.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == CHARGE_PROMPT) {
                new PromptDialog(mContext, mContext.getResources().getString(
                        EGameUtils.findId(CheckStandActivity.this, "j7_prompt",
                                "string")), msg.getData().getString("msg"))
                        .show();
            } else if (msg.what == PAY_FAIL) {

                // The failure and success dialogs receive the shared activity list and the value
                // 1.
                new PromptDialog(mContext, mContext.getResources().getString(
                        EGameUtils.findId(CheckStandActivity.this, "j7_prompt",
                                "string")), msg.getData().getString("msg"),
                        AccountPayByCardActivity.activities, 1).show();

            } else if (msg.what == PAY_SUCCESS) {
                new PromptDialog(mContext, mContext.getResources().getString(
                        EGameUtils.findId(CheckStandActivity.this, "j7_prompt",
                                "string")), mContext.getResources().getString(
                        EGameUtils.findId(CheckStandActivity.this,
                                "j7_pay_go", "string")),
                        AccountPayByCardActivity.activities, 1).show();

                textView_lejuan.setText(msg.getData().getString("msg"));
            } else if (msg.what == BALANCE_GET_SUCCESS) {
                textView_lejuan.setText(msg.getData().getString("msg"));
                // Example: a balance of 120 against a price of 100 makes isCanPay true, which
                // shows the pay button and hides the low-balance layout; a balance of 80 does the
                // opposite.
                if(isCanPay ){
                    btn_pay.setVisibility(View.VISIBLE);
                    layoutLessLejuan.setVisibility(View.GONE);
                }else{
                    btn_pay.setVisibility(View.GONE);
                    layoutLessLejuan.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == CHARGE_ALIPAY_PROMPT){
                new PromptDialog(mContext, mContext.getResources().getString(
                        EGameUtils.findId(CheckStandActivity.this, "j7_prompt",
                                "string")), msg.getData().getString("msg"))
                        .show();
            }
            // Runs after every branch, so a started payment keeps the pay button hidden even after
            // BALANCE_GET_SUCCESS made it visible.
            if(isPayProcessIng){
            	btn_pay.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void paytoGame() {
        // isCanPay reflects the latest balance answer; a click before any answer sees false.
        if (isCanPay ) {
        	// A second click while a payment is running only repeats the processing toast.
        	if(isPayProcessIng){
        		Toast.makeText(mContext, EGameUtils.findId(CheckStandActivity.this,"j7_pay_request_processing", "string"), Toast.LENGTH_SHORT).show();
        	}else{
        		inputChargePwdDialog=new InputChargePwdDialog(mContext);
        		inputChargePwdDialog.setOnGetPwdResultListener(new InputChargePwdDialog.OnGetPwdResultListener() {
					@Override
					public void getChargePwd(String pwd) {
						// Set before the service starts so that checkBalance and the handler keep
						// the pay button hidden from now on.
						isPayProcessIng=true;
						startPayToGameService(pwd);
						btn_pay.setVisibility(View.GONE);
						Toast.makeText(mContext, EGameUtils.findId(CheckStandActivity.this,"j7_pay_request_processing", "string"), Toast.LENGTH_SHORT).show();
					}
				});
        		inputChargePwdDialog.show();
        	}
        } else {
        	// A low balance triggers a silent re-query; the buttons are enabled again when
        	// balanceGot reports.
        	checkBalance(GET_BALANCE_FOR_PAY);
            Toast toast = Toast.makeText(mContext, EGameUtils.findId(
                    CheckStandActivity.this, "j7_balance_not_enough_prompt",
                    "string"), Toast.LENGTH_SHORT);
            toast.show();
        }

    }
    /**
     * Passes the order details read in getMerchantInfo, plus the entered password, to PayService
     * as extras.
     */
    private void startPayToGameService(String pwd){
    	Intent intent=new Intent(this,PayService.class);
    	Bundle bundle=new Bundle();
    	bundle.putString("orderSerial", orderSerial);
        bundle.putString("productName", productName);
        bundle.putString("productDesc", productDesc);
        bundle.putInt("productId", productId);
        bundle.putInt("productPrice", productPrice);
        bundle.putString("chargePwd", pwd);
        intent.putExtras(bundle);
        startService(intent);
    }
    /**
     * 判断乐卷余额是否足够付费
     */
    private void checkCanPay(int balance,int price){
        // Equal values allow payment: a balance of 100 against a price of 100 gives true.
        if(balance < price){
            isCanPay = false;
        }else{
            isCanPay = true;
        }
    }
    /**
     * Takes a pooled message from handler and stores the text under the key msg, which every
     * handleMessage branch reads.
     */
    private void sendMsg(int sign, String msg) {
        Message message = handler.obtainMessage();
        message.what = sign;
        Bundle result = new Bundle();
        result.putCharSequence("msg", msg);
        message.setData(result);
        message.sendToTarget();
    }

}
