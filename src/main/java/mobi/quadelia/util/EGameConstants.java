/*
 * Holds the app's shared constants and the server URLs that are built once, when the class loads.
 * The fixed values cover version strings, storage names, cache lifetimes in seconds, error and
 * download status codes, input limits and API method names. A static block picks the product, push
 * and pay hosts from J7Control.isTest(). It then derives the request URLs from those hosts, adding
 * the version and the app id read through EGameUtils. The URL fields and BIN_OUTPUT are public and
 * not final, so switchDomain and setSdk change them at run time for every caller.
 */
package mobi.quadelia.util;

import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.sdk.J7ServerUtils;

/**
 * 程序需要使用到的常量定义
 *
 */
public class EGameConstants {

    // 程序版本
    public static final String BIN_VERSION = "2.3.5";
    // 程序编译版本
    public static final String BUILD = "sdk20140711re6615";

    //数据库常量
    public static final String PREFERENCE_NAME = "egame_preference";
    public static final String DATABASE_NAME = "egame.db";
    /**
     * Cache lifetimes are in seconds, and every product fits in an int: 7 * 24 * 60 * 60 is
     * 604800, one week.
     */
    public static final int CATELOGUE_CACHE_SECONDS = 7 * 24 * 60 * 60;
    /**
     * 24 * 60 * 60 is 86400 seconds, one day. The same value is used for images, subject lists,
     * subject details and the home gallery.
     */
    public static final int IMG_CACHE_SECONDS = 24 * 60 * 60;
    public static final int SUBJECT_LIST_CACHE_SECONDS = 24 * 60 * 60;
    /**
     * 3 * 24 * 60 * 60 is 259200 seconds, three days.
     */
    public static final int APP_DETAIL_CACHE_SECONDS = 3 * 24 * 60 * 60;
    public static final int SUBJECT_DETAIL_CACHE_SECONDS = 24 * 60 * 60;
    /**
     * 60 * 60 is 3600 seconds, one hour. Search keywords, article lists and both galleries use
     * this value.
     */
    public static final int SEARCH_KEYWORDS_LIST_CACHE_SECONDS = 60 * 60;
    /**
     * App lists and comments expire after 3 * 60 = 180 seconds, the shortest lifetime here.
     */
    public static final int APP_LIST_CACHE_SECONDS = 3 * 60;
    public static final int COMMENT_CACHE_SECONDS = 3 * 60;
    public static final int ARTICLE_LIST_CACHE_SECONDS = 60 * 60;
    public static final int RECOMMEND_GALLARY_CACHE_SECONDS = 60 * 60;
    public static final int ARTICLE_GALLARY_CACHE_SECONDS = 60 * 60;
    public static final int HOME_GALLARY_CACHE_SECONDS = 24 * 60 * 60;
    public static final int GALLERY_SIZE = 5;

    /**
     * Assigned in the static block below. Because they are not final, callers can replace them
     * later.
     */
    public static String PRODUCT;
    public static String PUSH_PRODUCT;
    public static String PAY_DOMAIN;
    public static String SERVER_URL;
    public static String PUSH_SERVER_URL;
    public static String IMG_URL;
    public static String APP_URL;
    public static String EGMAE_URL;
    public static String PAY_URL;


    public static String BBS_DOMAIN;
    public static String BBS_URL;

    static {
        PRODUCT = "http://www.gameportal.example";
        PUSH_PRODUCT = "http://p.gameportal.example";
        PAY_DOMAIN = "http://pay.gameportal.example";
        // isTest() is read only once, when the class first loads. Changing the test mode later
        // does not rebuild any of these URLs.
        switch (J7Control.isTest()) {
            //开发机
            case 1:
                PRODUCT = "http://ttt.gameportal.example";
                PAY_DOMAIN = "http://tpay.gameportal.example";
                PUSH_PRODUCT = "http://ttt.gameportal.example";
                break;

            //内网
            case 2:
                //内网地址
                PRODUCT = "http://172.16.3.189:8082/EGameServer/";
                PAY_DOMAIN = "http://172.16.3.189:8081/EGameServer/";
                PUSH_PRODUCT = "http://172.16.3.189:8082/EGameServer/";
                break;
            // Any value other than 1 or 2 takes all three hosts from J7ServerUtils.
            default:
                PRODUCT = J7ServerUtils.PRODUCT_URL;
                PAY_DOMAIN = J7ServerUtils.PAY_URL;
                PUSH_PRODUCT = J7ServerUtils.PUSH_URL;
                break;
        }


        // Each request URL ends in '&' so that callers can append more query parameters directly,
        // as APP_URL does. EGameUtils.getAppInfo is called during class initialization. If it
        // throws, loading fails with ExceptionInInitializerError, and later uses of the class
        // throw NoClassDefFoundError.
        SERVER_URL = PRODUCT + "/egameapi?ver=" + BIN_VERSION + "&sdkAppId="
                + EGameUtils.getAppInfo("appId") + "&";

        // Same form as SERVER_URL, but built on the push host.
        PUSH_SERVER_URL = PUSH_PRODUCT + "/egameapi?ver=" + BIN_VERSION + "&sdkAppId="
                + EGameUtils.getAppInfo("appId") + "&";

        IMG_URL = "";
        // Derived from SERVER_URL at load time, so switchDomain does not change it. A file name
        // appended to the end completes the URL.
        APP_URL = SERVER_URL + "method=downloadApp&fileName=";
        EGMAE_URL = SERVER_URL + "method=downloadPlatform&fileName=";
        // Adds a fixed payment-type parameter before the trailing '&'.
        PAY_URL = PAY_DOMAIN + "/egameapi?ver=" + BIN_VERSION + "&sdkAppId="
                + EGameUtils.getAppInfo("appId") + "&joy7PayType=easyPay" + "&";

        BBS_DOMAIN = "http://bbs.gameforum.example";
        // %1$s is a java.util.Formatter placeholder: String.format(BBS_URL, id) puts the id into
        // the page name.
        BBS_URL = BBS_DOMAIN + "/forum-app%1$s-1.html";
    }

    /**
     * Rebuilds only SERVER_URL, from whatever PRODUCT holds now, so assign PRODUCT first.
     * PUSH_SERVER_URL, PAY_URL, APP_URL and EGMAE_URL keep the values built at load time.
     */
    public static void switchDomain() {
        SERVER_URL = PRODUCT + "/egameapi?ver=" + BIN_VERSION + "&sdkAppId="
                + EGameUtils.getAppInfo("appId") + "&";
    }

    public static final String MD5_KEY = "egame";
    //文件存储默认路径下
    public static final String MEMORY = EGameUtils.getStorageDirectory()
            + "/.egame/";

    //输出标志


    //输出平台
    public static final int OUTPUT_PLATFORM = 1;
    //输出SDK
    public static final int OUTPUT_SDK = 2;
    //输出SDK-Lite
    public static final int OUTPUT_SDK_LITE = 3;

    /**
     * Defaults to the lite SDK. setSdk only chooses between the two SDK values, so the platform
     * value is reached only by assigning this field directly.
     */
    public static int BIN_OUTPUT = OUTPUT_SDK_LITE;

    //输出为Platform
    public static boolean isPlatform() {
        // When BIN_OUTPUT holds 1, 2 or 3, exactly one of isPlatform, isSdk and isLiteSdk is true.
        // Any other value makes all three false.
        return BIN_OUTPUT == OUTPUT_PLATFORM;
    }

    //输出为SDK
    public static boolean isSdk() {
        return BIN_OUTPUT == OUTPUT_SDK;
    }

    //输出为SDK-Lite
    public static boolean isLiteSdk() {
        return BIN_OUTPUT == OUTPUT_SDK_LITE;
    }

    //设置输出为SDK
    public static void setSdk(boolean lite) {
        // setSdk(true) gives OUTPUT_SDK_LITE (3); setSdk(false) gives OUTPUT_SDK (2).
        if (lite) {
            BIN_OUTPUT = OUTPUT_SDK_LITE;
        } else {
            BIN_OUTPUT = OUTPUT_SDK;
        }
    }

    //网络连接超时
    public static final int ERROR_NET_CONNECTION_TIMEOUT = 1;
    //服务器异常
    public static final int ERROR_SERVER_EXCEPTION = 2;
    //服务器返回数据出错
    public static final int ERROR_SERVER_DATA_EXCEPTION = 3;
    //数据解析异常
    public static final int ERROR_DATA_DECODE_EXCEPTION = 4;

    //密码错误
    public static final int ERROR_PWD_ERROR = 5;
    //密码尝试次数超限
    public static final int ERROR_PWD_LIMIT_TIMES = 6;

    /**
     * These codes continue the error sequence at 7, 8 and 9, so codes 1 to 9 are all taken. A new
     * error code needs a value not yet used.
     */
    public static final int ERROR_PWD_NOT_EQUAL = 7;

    public static final int ERROR_PWD_NOT_EXIST = 8;

    public static final int ERROR_USERNAME_EMPTY = 9;


    //最大密码长度
    public static final int USER_PASSWORD_MAX_LENGTH = 18;
    //最小密码长度
    public static final int USER_PASSWORD_MIN_LENGTH = 6;
    //最大用户名长度
    public static final int USER_NAME_MAX_LENGTH = 18;
    //最小用户名长度
    public static final int USER_NAME_MIN_LENGTH = 1;

    //男
    public static final int MALE = 1;
    //女
    public static final int FEMALE = 2;


    //版本检测接口
    public static final String TYPE_VERSION_CHECK = "eGameVersionCheck";
    //热门分类接口
    public static final String TYPE_CATALOG_LIST = "categoryList";
    //分类内应用列表
    public static final String TYPE_CATALOG_APP_LIST = "categoryAppList";
    //热门分类顶部新闻
    public static final int TYPE_CATALOG_TOP_NEWS = 1;
    //热门分类顶部攻略
    public static final int TYPE_CATALOG_TOP_STRATEGY = 3;
    //热门分类顶部评测
    public static final int TYPE_CATALOG_TOP_EVALUATION = 2;
    //首页推荐
    public static final String TYPE_HOME_RECOMMEND_LIST = "homeRecommendList";
    //首页推荐
    public static final String TYPE_HOME_RECOMMEND_GALLARY_LIST = "homeRecommendTopList";
    //精品推荐
    public static final String TYPE_RECOMMEND_LIST = "recommendList";
    //精品推荐
    public static final String TYPE_RECOMMEND_GALLARY_LIST = "recommendTopList";
    //排行
    public static final String TYPE_RANK_LIST = "rankList";
    //排行内应用列表
    public static final String TYPE_RANK_APP_LIST = "rankAppList";
    //扫描上传数据
    public static final String TYPE_APP_STATE_SYNC = "appStateSync";
    //扫描结果列表
    public static final String TYPE_SYNC_APP_LIST = "appInstalledListSync";
    //专题
    public static final String TYPE_SUBJECT_LIST = "subjectList";
    //专题内游戏列表
    public static final String TYPE_SUBJECT_APP_LIST = "subjectAppList";
    //搜索关键词列表
    public static final String TYPE_SEARCH_KEYWORDS_LIST = "searchKeywordList";
    //搜索
    public static final String TYPE_SEARCH = "searchAppList";
    //游戏详情
    public static final String TYPE_APP_DETAIL = "appDetail";
    //游戏评论列表
    public static final String TYPE_COMMENT_LIST = "appCommentList";
    //游戏评论上传
    public static final String TYPE_COMMENT_ADD = "addAppComment";
    //文章评论列表
    public static final String TYPE_ARTICLE_COMMENT_LIST = "articleCommentList";
    //文章评论上传
    public static final String TYPE_ARTICLE_COMMENT_ADD = "addArticleComment";
    //待更新列表
    public static final String TYPE_UPDATABLE_LIST = "appUpdateList";
    //图文评论
    public static final String TYPE_ARTICLE_LIST = "articleList";
    //图文评论
    public static final String TYPE_ARTICLE_GALLARY_LIST = "articleTopList";
    //上传PUSHID
    public static final String TYPE_PUT_XG_PUSH_TOKEN = "putXgPushToken";
    //上传设备信息
    public static final String TYPE_PUT_DEVICE_INFO = "putDeviceInfo";
    //获取push周期
    public static final String TYPE_GET_PUSH_PERIOD = "getPushPeriod";
    //游戏推送
    public static final String TYPE_NEW_APP_PUSH = "needAppPushMessage";
    //登录提醒推送
    public static final String TYPE_NEED_LOGIN_PUSH = "needLoginPushMessage";
    //更新提醒
    public static final String TYPE_NEED_UPDATE_PUSH = "needUpdatePushMessage";
    //活动推送
    public static final String TYPE_ACTIVITY_PUSH = "activityPushMessage";
    //强制更新
    public static final String TYPE_GAME_EN_FORCE_UPDATE_URL = "gameEnforceUpdateUrl";
    //用户登录
    public static final String TYPE_ACCOUNT_LOGIN = "accountLogin";
    //用户登出
    public static final String TYPE_ACCOUNT_LOGOUT = "accountLogout";
    //用户编辑回传
    public static final String TYPE_ACCOUNT_EDIT = "accountEdit";
    //用户注册
    public static final String TYPE_ACCOUNT_BIND = "accountRegister";
    //用户快速注册
    public static final String TYPE_ACCOUNT_QUICK_REGISTER = "accountQuickRegister";
    //获取手机号
    public static final String TYPE_ACCOUNT_GET_PHONE_NUM = "accountGetPhoneNumber";
    //获取验证码
    public static final String TYPE_ACCOUNT_GET_VERIFY_CODE = "accountGetVerifyCode";
    //检查注册
    public static final String TYPE_ACCOUNT_REG_CHECK = "accountCheckRegister";
    //更改密码
    public static final String TYPE_ACCOUNT_PWD_CHANGE = "accountPwdChange";
    //账户余额
    public static final String TYPE_ACCOUNT_BALANCE = "accountBalance";
    //设置支付密码
    public static final String TYPE_ACCOUNT_CHARGE_PWD = "accountPayPwd";
    //充值请求
    public static final String TYPE_ACCOUNT_CHARGE = "accountCharge";
    //充值请求返回
    public static final String TYPE_ACCOUNT_CHARGE_RESPONSE = "accountChargeResponse";
    //密码保护
    public static final String TYPE_ACCOUNT_PWD_PROTECT = "accountPwdProtect";
    //充值结果广播
    public static final String TYPE_SEND_CHARGE_RESULT_ACTION = " mobi.quadelia.action.recharge.result";
    //支付结果广播
    public static final String TYPE_SEND_PAY_RESULT_ACTION = " mobi.quadelia.action.pay.result";
    //用户意见
    public static final String TYPE_USER_ADVICE = "userAdvice";
    //获取短信计费
    public static final String TYPE_GET_SMS_FEE_CUSTOM = "getSmsFeeCustom";
    //查询充值
    public static final String TYPE_GET_CHARGE_HISTOTY = "payToApp";
    //查询消费
    public static final String TYPE_GET_PAY_HISTOTY = "queryUsertTrans";
    //积分充值
    public static final String TYPE_PAY_TO_APP = "payToApp";

    //360积分充值
    public static final String TYPE_PAY_TO_APP_BY_QIHOO = "payToAppByQihoo";

    //360积分充值回调
    public static final String TYPE_PAY_TO_APP_BY_QIHOO_CALL_BACK = "payToAppByQihooCallBack";

    //获取充值卡信息
    public static final String TYPE_CHARGECARD_INFO = "getChargeCardInfo";

    //获取下载包地址
    public static final String TYPE_GET_DOWN_URL_LIST = "getDownUrlList";

    //获取360绑定信息
    public static final String TYPE_GET_360_USER_BIND = "get360UserBind";

    // 获取文件
    public static final String TYPE_GET_FILE = "getFile";

    //获取手机绑定
    public static final String TYPE_GET_USER_BIND_PHONE = "getUserBindPhone";

    //绑定手机
    public static final String TYPE_USER_BIND_PHONE = "userBindPhone";


    //获取修改密码验证码
    public static final String TYPE_GET_USER_PWD_UPDATE_VALID = "getUserPwdUpdateValid";


    //密码绑定验证
    public static final String TYPE_USER_PWD_BIND_VALID = "userPwdBindValid";

    public static final String TYPE_GET_PHONE_VALID_CODE = "getPhoneValidCode";

    // 输入类型 充值卡平台
    public static final int CHARGE_CARD_PLATFORM = 1;

    // 输入类型 充值卡游戏
    public static final int CHARGE_CARD_GAME = 2;


    //开始下载
    public static final int DOWNLOAD_STARTED = 1;
    //下载中
    public static final int DOWNLOAD_INPROGRESS = 2;
    //暂停下载
    public static final int DOWNLOAD_PAUSED = 3;
    //继续下载
    public static final int DOWNLOAD_CONTINUED = 4;
    //取消下载
    public static final int DOWNLOAD_CANCELLED = 5;
    //下载错误
    public static final int DOWNLOAD_ERROR = 6;
    //下载完成
    public static final int DOWNLOAD_FINISHED = 7;
    //下载服务器错误
    public static final int DOWNLOAD_SERVER_ERROR = 8;

    //最大页面大小
    public static final int MAX_SIZE_PER_PAGE = 10;

}
