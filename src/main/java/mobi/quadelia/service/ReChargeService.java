/*
 * Takes recharge card details from each start intent and shows a short response message. onCreate
 * registers the charge callback with AccountManager and reads the user id once. onStartCommand
 * fills the card fields from the extras and shows the toast. The service stops itself only when
 * the callback reports a charge result, and onDestroy removes the callback.
 */
package mobi.quadelia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class ReChargeService extends Service {
    private Context mContext;
    private AccountManager accountManager;
    private String cardNum; //充值卡卡号
    private String cardPwd; //充值卡密码
    private String payCardType; //充值卡类型
    private int amount; // 充值卡面额
    private int userId; //用户ID

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        accountManager = AccountManager.getInstance(mContext);
        accountManager.setAccountChargeCallback(chargeCallback);
        // The user id is read once, at creation, so a change of user later in this service's life
        // is not picked up.
        userId = accountManager.getUserId();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry extras. A missing amount reads as 0 and missing strings as null.
        // Each start overwrites the previous card details. Not sticky: a killed process is not
        // restarted without its card intent.
        getReChargeInfo(intent);

        // The message text is a string resource found by name through EGameUtils.findId. The toast
        // can be shown directly because onStartCommand runs on the main thread.
        Toast.makeText(
                mContext,
                getString(EGameUtils.findId(mContext, "j7_charge_reponse",
                        "string")
                ), Toast.LENGTH_SHORT).show();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accountManager.removeAccountChargeCallback(chargeCallback);
    }

    private void getReChargeInfo(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Keys must match the ones the sender puts into the extras. A value stored under another
        // type reads as 0 or null.
        cardNum = bundle.getString("cardNum");
        cardPwd = bundle.getString("cardPwd");
        payCardType = bundle.getString("payCardType");
        amount = bundle.getInt("amount");
    }

    private void finishService() {
        stopSelf();
    }

    AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {
        @Override
        public void chargeResult(boolean result, int balance, String msg) {
            // Only a charge result stops this service. Pay, balance and other events are ignored.
            finishService();
        }

        @Override
        public void balanceGot(boolean result, int balance) {

        }

        @Override
        public void payResult(boolean result, int balance, String msg) {
        }

        @Override
        public void alipay(String msg, String orderInfo, String sign,
                String type) {
        }
    };

}
