/*
 * Connects the game's login, account switch, payment, exit, real-name and anti-addiction calls to
 * SDK screens. Each screen is a ContainerActivity intent whose Bundle carries a function_code,
 * launched through Matrix. The JSON answers become calls on PureAccountManager and the game's
 * listeners. Payment takes two steps: payTo360 shows a dialog and asks accountMng for an order,
 * PureOrderInfo opens the pay screen with it, and mPayCallback reports the outcome to the server
 * and the listener. One shared instance, got through getIntence, keeps the context, account
 * manager, app key, last order id, currency and listeners between these calls, and init must run
 * before any flow that touches accountMng.
 */
package mobi.quadelia.sdk.qihoo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.sdk.protocols.IDispatcherCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.protocal.qihoo.PureAccountManager;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.sdk.J7CurrentApi;
import mobi.quadelia.sdk.J7ErrorCode;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.sdk.J7Order;
import mobi.quadelia.sdk.OnAntiAddictionQueryListener;
import mobi.quadelia.sdk.OnExitProcessListener;
import mobi.quadelia.sdk.OnPayProcessListener;
import mobi.quadelia.sdk.PureOrder;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OrderInfoCallback so payTo360 can register this instance with accountMng and receive
 * the order answer in PureOrderInfo.
 */
public class QihooUtils implements AccountManager.OrderInfoCallback {

    /**
     * Replaced on every getIntence call and used for dialogs, toasts, intents and manifest
     * lookups, so all of these follow the latest caller's context.
     */
    private Context context;
    /**
     * Set only by init(). Login, pay, real-name and anti-addiction calls dereference it without a
     * check, so init must come first.
     */
    private PureAccountManager accountMng;
    /**
     * Read from the manifest meta-data QHOPENSDK_APPKEY by login360 and payTo360. The switch
     * callback sends whatever value was read last, or "" if neither has run.
     */
    private String appKey = "";
    /**
     * Shown by payTo360 and dismissed by PureOrderInfo once the order answer arrives.
     */
    private ProgressDialog payDialog = null;
    /**
     * Set when the pay screen opens and sent in the server report after the pay answer, so it
     * always names the last order opened.
     */
    private String appOrderId = "";
    /**
     * Each of the three listeners is overwritten by its public entry call, so only the most recent
     * caller hears the result.
     */
    private OnExitProcessListener exitListener;
    private OnPayProcessListener payListener;
    private OnAntiAddictionQueryListener antiAddictionListener;
    private static QihooUtils qihooUtils = null;
    /**
     * Saved by payTo360 and later sent as the pay bundle's product_name value.
     */
    private String currency = "";
    /**
     * Holds the "which" value of the last quit answer until the delayed runnable in mQuitCallback
     * reads it.
     */
    private int exitCode = 0;

    public QihooUtils(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on first use only, but swaps in the given context on every call. A
     * caller from another Activity therefore redirects all later dialogs and launches.
     */
    public static QihooUtils getIntence(Context context) {
        if (qihooUtils == null) {
            qihooUtils = new QihooUtils(context);
        }
        qihooUtils.setContext(context);
        return qihooUtils;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Hands the application context, not the caller's, to the account manager.
     */
    public void init() {
        accountMng = PureAccountManager.getInstance(context
                .getApplicationContext());
    }

    /**
     * Records the click, reads the app key, then opens the login screen with function_code 1 and
     * response_type "code".
     */
    public void login360() {
        accountMng
                .SDKActionRecord(J7CurrentApi.ACTION_CLICK_LOGIN);
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            appKey = appInfo.metaData.getString("QHOPENSDK_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException appKey keeps its previous value, "" on a first call.
            e.printStackTrace();
        }

        // 启动登录接口
        String responseTypeCode = "code";
        Bundle bundle = new Bundle();
        // 是否横屏
        bundle.putBoolean("screen_orientation",
                J7Control.getIntence(context).isOrientation());
        // 界面透明度，默认为非透明界面
        bundle.putBoolean("login_bg_transparent", false);
        // 接口返回模式，一般情况为code模式
        bundle.putString("response_type", responseTypeCode);
        // 用户IMEI
        bundle.putString("app_imei", EGameUtils.getIMEI(context));
        // 游戏通信凭证
        bundle.putString("app_key", appKey);
        // 渠道号
        bundle.putString("app_channel", EGameUtils.getFactoryBatchId(context));
        // 功能号
        bundle.putInt("function_code", 1);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        // The result arrives in mLoginCallback. No answer there counts as a cancel, an answer
        // without an authorization code as a failure.
        Matrix.invokeActivity(context, intent, mLoginCallback);
    }

    /**
     * Marks the game center as logged out before the switch screen opens. The answer is handled by
     * mAccountSwitchCallback.
     */
    public void switch360() {
        J7GameCenter.getInstance().switchToExit();// 更改登出标识
        doSdkSwitchAccount(J7Control.getIntence(context).isOrientation(),
                false);
    }

    /**
     * Stores the listener before launching, because mQuitCallback reads the field when the answer
     * comes back.
     */
    public void exit360(OnExitProcessListener exitListener) {
        this.exitListener = exitListener;
        doSdkQuit(J7Control.getIntence(context).isOrientation());

    }

    /**
     * Step one of payment: only the order is requested here, and the pay screen opens later from
     * PureOrderInfo.
     */
    public void payTo360(J7Order order, OnPayProcessListener payListener) {
        this.payListener = payListener;
        // Registered before get360Order so the asynchronous answer reaches this instance.
        this.accountMng.setOrderInfoCallback(this);
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            appKey = appInfo.metaData.getString("QHOPENSDK_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The non-cancelable dialog blocks the user until PureOrderInfo dismisses it.
        payDialog = ProgressDialog.show(context, "", "请稍后...");
        payDialog.setCancelable(false);
        currency = order.getProductCurrency();
        accountMng.get360Order(order.getProductId(),
                order.getProductPrice(), order.getSerial(),
                order.getDescription(), appKey, order.getProductCurrency());
    }

    /**
     * Builds the pay bundle from the server-prepared order, with orientation passed in by
     * PureOrderInfo and function_code 2.
     */
    private void enterPayTo360(boolean isLandscape,
            QihooOrder qihooOrder) {
        Bundle bundle = new Bundle();
        // 是否横屏
        bundle.putBoolean("screen_orientation", isLandscape);
        //用户通信凭证
        bundle.putString("access_token", qihooOrder.getAccessToken());
        //用户唯一标识
        bundle.putString("qihoo_user_id", qihooOrder.getQihooUserId());
        //支付金额
        bundle.putString("amount", qihooOrder.getMoneyAmount());
        //游戏与人民币的兑换比例
        bundle.putString("rate", qihooOrder.getExchangeRate());
        // The value comes from the currency field saved in payTo360, not from the order object.
        bundle.putString("product_name", currency);
        //道具的id
        bundle.putString("product_id", qihooOrder.getProductId());
        //支付结果通知地址
        bundle.putString("notify_uri", qihooOrder.getNotifyUri());
        //游戏名称
        bundle.putString("app_name", qihooOrder.getAppName());
        //游戏用户名称
        bundle.putString("app_user_name", qihooOrder.getAppUserName());
        bundle.putString("app_user_id", qihooOrder.getAppUserId());
        //游戏扩展字段
        bundle.putString("app_ext_1", qihooOrder.getAppExt1());
        bundle.putString("app_ext_2", qihooOrder.getAppExt2());
        //游戏订单号
        bundle.putString("app_order_id", qihooOrder.getAppOrderId());
        // Remembered so payToAppByQihooCallBack can attach the order id after the pay screen
        // answers.
        appOrderId = qihooOrder.getAppOrderId();
        //默认支付方式为支付宝
        bundle.putString("pay_type_default", "zfb");
        //功能号
        bundle.putInt("function_code", 2);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        // The pay click is recorded only after an order arrived, so a failed order request records
        // none.
        accountMng
                .SDKActionRecord(J7CurrentApi.ACTION_CLICK_PAY);
        Matrix.invokeActivity(context, intent, mPayCallback);
    }

    /**
     * Passes the account manager's middle id as the qihoo_user_id, with an opaque background.
     */
    public void realNameRegister() {
        doSdkRealNameRegister(J7Control.getIntence(context).isOrientation(),
                false, this.accountMng.getMiddleId());
    }

    /**
     * Stores the listener first, because the query's callback reads the field.
     */
    public void antiAddictionQuery(OnAntiAddictionQueryListener antiAddictionListener) {
        this.antiAddictionListener = antiAddictionListener;
        doSdkAntiAddictionQuery(this.accountMng.getMiddleId(),
                this.accountMng.getAccessToken());
    }

    /**
     * Sends the pay result to the game server as a GET. Everything is appended straight to PAY_URL
     * with no separator, e.g. errorCode "0" and errorMsg "ok" give PAY_URL +
     * "method=payToAppByQihooCallBack&errorCode=0&errorMsg=ok&orderId=" + appOrderId.
     */
    public void payToAppByQihooCallBack(String errorCode, String errorMsg) {
        final String url = EGameConstants.PAY_URL;
        final String method = "payToAppByQihooCallBack";
        String encodedMsg;
        try {
            // Only errorMsg is URL-encoded. String.valueOf turns a null message into the text
            // "null", and a space becomes "+".
            encodedMsg = URLEncoder.encode(String.valueOf(errorMsg), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this raw fallback is not
            // expected to run.
            encodedMsg = errorMsg;
        }
        StringBuilder urlString = new StringBuilder(url);
        urlString.append("method=").append(method);
        urlString.append("&errorCode=").append(errorCode);
        urlString.append("&errorMsg=").append(encodedMsg);
        urlString.append("&orderId=").append(appOrderId);
        GalHttpRequest request = GalHttpRequest.requestWithURL(context,
                urlString.toString());

        // Caching is off so every report reaches the server instead of being served locally.
        request.setCacheEnable(false);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            @Override
            public void textLoaded(String text) {
                // The server's reply is only logged, and nothing is retried or reported to the
                // game.
                Log.e("text", text);
            }
        });
    }

    public void exit() {
        Matrix.destroy(context);
    }

    /**
     * <p>
     * 说明： 访问实名注册
     * </p>
     *
     * @param qihooUserId 用户信息中的账号id字段
     */
    protected void doSdkRealNameRegister(boolean isLandscape, boolean isTransparent, String qihooUserId) {
        Intent intent = getRealNameRegisterIntent(isLandscape, isTransparent,
                qihooUserId);
        // The answer goes to mRealNameRegisterCallback, which only logs.
        Matrix.invokeActivity(context, intent,
                mRealNameRegisterCallback);
    }

    /**
     * <p>
     * 说明： 查询防沉迷信息
     * </p>
     *
     * @param qihooUserId 登录成功后返回结果中的qihoo_userid字段
     * @param accessToken 登录成功后返回结果中的access_token字段
     */
    protected void doSdkAntiAddictionQuery(final String qihooUserId,
                                           final String accessToken) {
        Intent intent = getAntiAddictionIntent(qihooUserId, accessToken);
        Matrix.execute(context, intent, new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                // The raw result is always shown to the user before it is parsed. Empty data is
                // ignored after that. The game hears the status, or -1 if the answer gives none.
                Toast.makeText(context, data, Toast.LENGTH_LONG).show();
                // Stays -1 for empty data, a non-zero error_code or a parse failure. For
                // {"error_code":0,"content":{"ret":[{"status":0}]}} it becomes 0, real-name
                // registration opens, and the listener also gets 0.
                int status = -1;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject resultJson = new JSONObject(data);
                        int errorCode = resultJson.getInt("error_code");
                        if (errorCode == 0) {
                            JSONObject content = resultJson
                                    .getJSONObject("content");
                            JSONArray ret = content.getJSONArray("ret");
                            // Only the first entry of the ret array is read.
                            status = ret.getJSONObject(0).getInt("status");
                            if (status == 0) {//status = 0为没有防沉迷信息，需要实名注册
                                realNameRegister();
                            }
                        } else {
                            Toast.makeText(context,
                                    resultJson.getString("error_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, "查询出现异常", Toast.LENGTH_LONG).show();
                    }
                }
                if (antiAddictionListener != null) {
                    antiAddictionListener.finishAntiAddictionQueryProcess(status);
                }
            }
        });
    }

    /**
     * <p>
     * 说明： 访问切换角色
     * </p>
     *
     * @param isLandscape
     * @param isTransparent
     */
    protected void doSdkSwitchAccount(boolean isLandscape,
                                      boolean isTransparent) {
        // Orientation comes from the caller, and switch360 passes J7Control's value with an opaque
        // background.
        Intent intent = getSwitchAccountIntent(isLandscape, isTransparent);
        Matrix.invokeActivity(context, intent,
                mAccountSwitchCallback);
    }


    /**
     * <p>
     * 说明： 访问退出游戏接口
     * </p>
     */
    protected void doSdkQuit(boolean isLandscape) {
        Intent intent = getQuitIntent(isLandscape);
        Matrix.invokeActivity(context, intent, mQuitCallback);
    }


    /**
     * <p>
     * 说明： 打开360SDK设置
     * </p>
     */
    protected void doSdkSettings(boolean isLandscape) {
        // The answer is ignored. Login and switch open this screen after a code is received.
        Intent intent = getSettingIntent(isLandscape);
        Matrix.execute(context, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
            }
        });
    }

    /**
     * <p>
     * 说明： 获取退出界面Intent
     * </p>
     *
     * @param isLandscape 是否为横屏模式
     * @return 将开始打开退出界面的intent
     */
    private Intent getQuitIntent(boolean isLandscape) {
        // Each intent builder below sets its own function_code on the same ContainerActivity
        // target.
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putInt("function_code", 9);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * <p>
     * 说明： 获取设置Intent
     * </p>
     *
     * @param isLandscape 是否为横屏模式
     * @return 将开始打开设置界面的intent
     */
    private Intent getSettingIntent(boolean isLandscape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putInt("function_code", 20);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * <p>
     * 说明： 获取实名认证Intent
     * </p>
     *
     * @param isLandscape 是否为横屏模式
     * @param isBgTransparent 界面是否透明模式
     * @param qihooUserId 用户信息中的账号id字段
     * @return 将开始打开实名认证界面的intent
     */
    private Intent getRealNameRegisterIntent(boolean isLandscape,
                                             boolean isBgTransparent, String qihooUserId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 10);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * <p>
     * 说明： 获取防沉迷查询Intent
     * </p>
     *
     * @param qihooUserId 用户信息中的账号id字段
     * @param accessToken 用户信息中的认证码字段
     * @return 将开始打开防沉迷查询界面的intent
     */
    private Intent getAntiAddictionIntent(String qihooUserId, String accessToken) {
        // Unlike the other builders, no screen_orientation is set here.
        Bundle bundle = new Bundle();
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 11);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * <p>
     * 说明： 构造切换帐号的intent
     * </p>
     *
     * @param isLandscape 是否为横屏模式
     * @param isBgTransparent 界面是否透明模式
     * @return 将开始打开帐号切换界面的intent
     */
    private Intent getSwitchAccountIntent(boolean isLandscape,
                                          boolean isBgTransparent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandscape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        // Same response type as login, so the switch answer can go through parseAuthorizationCode
        // as well.
        bundle.putString("response_type", "code");
        bundle.putInt("function_code", 14);
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The registration result is only logged, with an empty tag and message, and reaches no
     * listener.
     */
    private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            Log.e("", "");
        }
    };

    /**
     * Reads "which", -1 when absent, and acts on it 300 ms later on a Handler. new Handler() binds
     * to the Looper of the thread running onFinished, which therefore must have one.
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject content = new JSONObject(data);
                final int which = content.optInt("which", -1);
                content.optString("label");
                exitCode = which;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 0 and 1 both keep the game running. Any other value, including -1 from a
                        // missing "which", reports exit and closes the game center, which happens
                        // only when a listener is set.
                        switch (exitCode) {
                            case 0: {
                                if (exitListener != null) {
                                    exitListener
                                            .finishExitProcess(
                                                    J7ErrorCode.ERROR_CONTINUE_GAME,
                                                    0);
                                }

                            }
                            break;
                            case 1: {
                                if (exitListener != null) {
                                    exitListener
                                            .finishExitProcess(
                                                    J7ErrorCode.ERROR_CONTINUE_GAME,
                                                    0);
                                }
                            }
                            break;
                            // "退出"
                            default: {
                                if (exitListener != null) {
                                    exitListener
                                            .finishExitProcess(
                                                    J7ErrorCode.ERROR_EXIT_GAME,
                                                    0);
                                    J7GameCenter.getInstance().exit();
                                }
                            }
                            break;
                        }

                    }
                }, 300);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The server report goes out first, then the result is mapped: 0 gives success, 2 gives
     * order-submitted, -1 gives cancel, anything else gives pay-fail. A missing error_code or
     * error_msg throws before the report, so neither the server nor the listener hears anything.
     */
    private IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject jsonRes = new JSONObject(data);
                int errorCode = jsonRes.getInt("error_code");
                String errorMsg = jsonRes.getString("error_msg");
                payToAppByQihooCallBack(errorCode + "", errorMsg);
                if (errorCode == 0) {
                    if (payListener != null) {
                        payListener
                                .finishPayProcess(J7ErrorCode.SUCCESS);
                    }
                    accountMng
                            .SDKActionRecord(J7CurrentApi.ACTION_PAY_SUCCESS);
                } else if (errorCode == 2) {
                    if (payListener != null) {
                        payListener
                                .finishPayProcess(J7ErrorCode.ERROR_PAY_ORDER_SUBMIT);
                    }
                    accountMng
                            .SDKActionRecord(J7CurrentApi.ACTION_PAY_SUCCESS);
                } else if (errorCode == -1) {
                    if (payListener != null) {
                        payListener
                                .finishPayProcess(J7ErrorCode.ERROR_CANCEL);
                    }
                    accountMng
                            .SDKActionRecord(J7CurrentApi.ACTION_PAY_CANCEL);
                } else {
                    if (payListener != null) {
                        payListener
                                .finishPayProcess(J7ErrorCode.ERROR_PAY_FAIL);
                    }
                    accountMng
                            .SDKActionRecord(J7CurrentApi.ACTION_PAY_FAIL);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Empty data counts as a cancel, non-empty data without a code as a failure. Unlike login, no
     * action is recorded here.
     */
    private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            String authorizationCode = parseAuthorizationCode(data);

            if (authorizationCode == null) {
                if (TextUtils.isEmpty(data)) {
                    accountMng.loginCancel();
                } else {
                    accountMng.loginFail();
                }
            } else {
                doSdkSettings(J7Control.getIntence(context).isOrientation());
                // appKey is whatever login360 or payTo360 last read, "" if neither ran.
                accountMng.send360Code(authorizationCode, appKey);
            }
        }
    };

    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            // 授权码可以换取AccessToken
            String authorizationCode = parseAuthorizationCode(data);

            if (authorizationCode == null) {
                if (TextUtils.isEmpty(data)) {
                    accountMng.loginCancel();
                } else {
                    accountMng.loginFail();
                }
                // Both the cancel and the failure branches record ACTION_LOGIN_CANCEL.
                accountMng
                        .SDKActionRecord(J7CurrentApi.ACTION_LOGIN_CANCEL);
            } else {
                // The settings screen opens before the code is handed to the account manager.
                doSdkSettings(J7Control.getIntence(context).isOrientation());

                accountMng.send360Code(authorizationCode, appKey);
                accountMng
                        .SDKActionRecord(J7CurrentApi.ACTION_LOGIN_SUCCESS);
            }
        }
    };

    /**
     * 从回调数据中解析授权码，失败时返回null。
     */
    private String parseAuthorizationCode(String data) {
        // Empty or null data is treated as a cancel by the callers, which test the same condition.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String authorizationCode = null;
        // {"errno":0,"data":{"code":"abc"}} gives "abc". A non-zero errno gives null, and a
        // missing key throws JSONException, which is caught and also gives null.
        try {
            JSONObject json = new JSONObject(data);
            int errCode = json.getInt("errno");
            if (errCode == 0) {
                JSONObject content = json.getJSONObject("data");
                if (content != null) {
                    authorizationCode = content.getString("code");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authorizationCode;
    }


    @Override
    public void PureOrderInfo(boolean isSucceed, PureOrder purOrder,
                              String errorMsg) {
        // The dialog is dismissed on both outcomes before anything else runs.
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
        if (isSucceed) {
            // Launched in the orientation J7Control reports, as the other 360 screens. The order
            // must be a QihooOrder or the cast throws.
            enterPayTo360(J7Control.getIntence(context).isOrientation(), (QihooOrder) purOrder);
        } else {
            // A failed order request reports ERROR_PAY_FAIL, and no pay screen opens and no server
            // report is sent.
            if (payListener != null) {
                payListener.finishPayProcess(J7ErrorCode.ERROR_PAY_FAIL);
            }
        }

    }

}
