/*
 * Sends one payment request for each start and stops itself when the payment result arrives.
 * onStartCommand copies the order and product values from the intent extras into fields and passes
 * them to AccountManager.accountPay. The result comes back only through the charge callback, which
 * is registered in onCreate and removed in onDestroy. Its payResult method calls stopSelf.
 */
package mobi.quadelia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import mobi.quadelia.protocal.AccountManager;

public class PayService extends Service {

    private Context mContext;
    private AccountManager accountManager;
    private String orderSerial; //消费订单号
    private String productName; //商品名称
    private String productDesc; //商品描述
    private String chargePwd; //支付密码
    private int productId; //商品ID
    private int productPrice; //商品价格

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        accountManager = AccountManager.getInstance(mContext);
        // chargeCallback is already set here, because field initializers run in the constructor,
        // which runs before onCreate.
        accountManager.setAccountChargeCallback(chargeCallback);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry extras. A missing int key reads as 0 and a missing string as null.
        // Every start overwrites all fields before the payment is sent. Not sticky: a killed
        // process is not restarted without its pay intent.
        getPayInfo(intent);
        accountManager.accountPay(productId, chargePwd, productPrice, orderSerial, productDesc);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the manager no longer holds this service's
        // callback.
        accountManager.removeAccountChargeCallback(chargeCallback);
    }

    private void getPayInfo(Intent intent) {
        // Keys must match the ones the sender uses. A value stored under another type also reads
        // as 0 or null.
        Bundle bundle = intent.getExtras();
        orderSerial = bundle.getString("orderSerial");
        productName = bundle.getString("productName");
        productDesc = bundle.getString("productDesc");
        chargePwd = bundle.getString("chargePwd");
        productId = bundle.getInt("productId");
        productPrice = bundle.getInt("productPrice");
    }

    private void finishService() {
        // stopSelf without a start id stops the service even if a later start is still waiting for
        // its result.
        stopSelf();
    }

    AccountManager.AccountChargeCallback chargeCallback = new AccountManager.AccountChargeCallback() {

        @Override
        public void chargeResult(boolean result, int balance, String msg) {
        }

        @Override
        public void balanceGot(boolean result, int balance) {

        }

        // Only the pay result ends this service. Charge, balance and other events are ignored.
        @Override
        public void payResult(boolean result, int balance, String msg) {
            finishService();
        }

        @Override
        public void alipay(String msg, String orderInfo, String sign,
                String type) {
        }
    };

}
