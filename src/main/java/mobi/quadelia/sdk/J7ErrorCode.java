package mobi.quadelia.sdk;

/**
 * SDK调用返回的結果
 */
public final class J7ErrorCode {
	/**
	 * 正確, 请在onFinishLoginProcess方法中获取用户信息
	 */
	public static final int SUCCESS = 0;

	/**
	 * 取消(authorization)
	 */
	public static final int ERROR_CANCEL = -1;
	/**
	 * 登陆失败
	 */
	public static final int ERROR_LOGIN_FAIL = -2;
	/**
	 * 充值失敗
	 */
	public static final int ERROR_PAY_FAIL = -3;
	/**
	 * 未登陆
	 */
	public static final int ERROR_NOT_LOGIN = -4;
	/**
	 * 用户未交易完成
	 */
	public static final int ERROR_UNEXIST_ORDER = -5;
	/**
	 * 參數無效
	 */
	public static final int ERROR_PARAM_INVALID = -6;
	/**
	 * 网络错误
	 */
	public static final int ERROR_NET_INVALID = -7;
	/**
	 * 正在进行中
	 */
	public static final int ERROR_IN_PROCESS = -8;
	/**
	 * 充值金额错误
	 */
	public static final int ERROR_PAY_PRICE_INVALID = -9;
	/**
	 * 订单提交失败
	 */
	public static final int ERROR_PAY_ORDER_SUBMIT = -10;

	/**
	 * 停留在游戏（退出请求渠道提供取消）
	 */
	public static final int ERROR_EXIT_GAME = 3;
	/**
	 * 忽略反沉迷查询继续游戏;(沉迷后不能再继续游戏)
	 */
	public static final int ERROR_CONTINUE_GAME = 5;
	/**
	 * 停留在游戏
	 */
	public static final int ERROR_EXIT_GAME_0 = 4;
	/**
	 * 登出
	 */
	public static final int ERROR_SIGNOFF = 6;
}
