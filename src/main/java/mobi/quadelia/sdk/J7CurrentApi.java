/*
 * Holds the integer codes that link a recorded SDK call to its dispatch in DummyActivity's
 * handler, plus action codes from 1001 up. The api codes run 0 to 8 and become Message.what
 * values, so each must stay distinct; J7GameCenter uses -1 as "no api", outside this range.
 */
package mobi.quadelia.sdk;

/**
 * Sdk的Api常量，用于记录窗口切换前，用户所操作的api
 */
public final class J7CurrentApi {

	// ////////执行api调用发送消息的前缀///////////////
	// 在不同线程间传递消息。handler的机制就是讲某一操作封装在一条消息中放进另一个线程的消息队列中去
	public static final int API_LOGIN = 0;
	public static final int API_SWITCH_ACCOUNT = 1;
	public static final int API_ENTER_CENTER = 2;
	// 通行证
	public static final int API_ENTER_USER_ACCOUNT = 3;
	// 通行证充值帐号
	public static final int API_ENTER_ACCOUNT_CHARGE = 4;
	public static final int API_ENTER_PAY = 5;
	public static final int API_LOGOUT = 6;
	/**
	 * No case in DummyActivity's handler matches this code, so dispatching it runs no do method.
	 */
	public static final int API_CHECK_LOGIN = 7;
	public static final int API_ENTER_GAME_INTRODUCE = 8;

	// ////////异步完成后的重调Activity前的消息类型/////////
	public static final int ACTION_ENTER_GAME = 1001;
	public static final int ACTION_CLICK_LOGIN = 1002;
	public static final int ACTION_LOGIN_SUCCESS = 1003;
	public static final int ACTION_LOGIN_FAIL = 1004;
	public static final int ACTION_LOGIN_CANCEL = 1005;
	public static final int ACTION_CLICK_PAY = 1006;
	public static final int ACTION_PAY_SUCCESS = 1007;
	public static final int ACTION_PAY_FAIL = 1008;
	public static final int ACTION_PAY_CANCEL = 1009;
	public static final int ACTION_CLICK_USER_CENTER = 1010;
	public static final int ACTION_SWITCH_ACCOUNT = 1011;

}
