/*
 * Routes the public SDK calls for one channel: when channelStr equals "BAB", the work goes to
 * QihooUtils, and otherwise it goes to j7GameCenterParent. For that channel, login and
 * unpaid-login payment first register this object as the account-bind callback, then start the
 * QihooUtils login. accountBind receives the outcome, resumes a payment parked in nextApi, reports
 * to the login listener and resets nextApi to -1. Context, listeners and order are stored on the
 * shared instance before each call because those callbacks read them later.
 */
package mobi.quadelia.sdk;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mobi.quadelia.AccountBindActivity;
import mobi.quadelia.sdk.qihoo.QihooUtils;
import mobi.quadelia.util.EGameUtils;

public final class J7GameCenter extends j7GameCenterParent {

	private static final String CHANNEL = "BAB";

	private static J7GameCenter _instance = null;

	public static J7GameCenter getInstance() {
		if (_instance == null) {
			_instance = new J7GameCenter();
		}
		return _instance;
	}

	private J7GameCenter() {
	}

	@Override
	public void initSDK(Context context,
			OnInitProcessListener initProcessListener,
			OnSignoffProcessListener signoffProcessListener, int appId, int flag) {
		QihooUtils.getIntence(context).init();
		super.initSDK(context, initProcessListener, signoffProcessListener, appId, flag);
	}

	@Override
	public void showSplashScreen() {
		// channelStr has equals called on it, so it must be non-null before any of these overrides
		// runs.
		if (channelStr.equals(CHANNEL)) {
			initChannel();
		} else {
			super.showSplashScreen();
		}
	}

	@Override
	public void initChannel() {
		// initFlag 0 reports ERROR_CONTINUE_GAME through initCallback and 1 runs Joy7sdkInit; any
		// other value does nothing.
		switch (initFlag) {
		case 0:
			initCallback(J7ErrorCode.ERROR_CONTINUE_GAME);
			break;
		case 1:
			Joy7sdkInit();
			break;
		}
	}

	@Override
	public void login(Context context, boolean autoRegisterOnNoAccount,
			OnLoginProcessListener loginProcessListener) {
		if (channelStr.equals(CHANNEL)) {
			// A click too close to lastClickTime is ignored with no listener call; only accepted
			// clicks update the timestamp.
			if (!EGameUtils.isFastDoubleClick(lastClickTime,
					System.currentTimeMillis())) {
				lastClickTime = System.currentTimeMillis();
				this.context = context;
				this.loginListener = loginProcessListener;
				// 步骤一：为 Account 指定接收消息的人。
				nextApi = J7CurrentApi.API_LOGIN;
				accountMng.setAccountBindCallback(this);
				QihooUtils.getIntence(context).login360();
			}
		} else {
			super.login(context, autoRegisterOnNoAccount, loginProcessListener);
		}
	}

	@Override
	public void switchAccount(Context context,
			OnLoginProcessListener loginProcessListener) {
		// Unlike login, this has no double-click guard and leaves nextApi as it is.
		if (channelStr.equals(CHANNEL)) {
			this.context = context;
			this.loginListener = loginProcessListener;
			// 步骤一：为 Account 指定接收消息的人。
			accountMng.setAccountBindCallback(this);
			QihooUtils.getIntence(context).switch360();
		} else {
			super.switchAccount(context, loginProcessListener);
		}
	}

	@Override
	public int enterUserAccount(Context context, int flag) {
		if (channelStr.equals(CHANNEL)) {
			// This channel offers no user account screen and returns ERROR_CANCEL (-1) at once.
			return J7ErrorCode.ERROR_CANCEL;
		} else {
			return super.enterUserAccount(context, flag);
		}
	}

	@Override
	public int enterPay(Context context, J7Order order,
			OnPayProcessListener listener) {
		if (channelStr.equals(CHANNEL)) {
			if (EGameUtils.isFastDoubleClick(lastClickTime,
					System.currentTimeMillis())) {
				return J7ErrorCode.ERROR_CANCEL;
			} else {
				lastClickTime = System.currentTimeMillis();
				// A price of 0 or below is rejected twice over: through the listener when one is
				// given, and as the return value.
				if (order.getProductPrice() <= 0) {
					if (listener != null) {
						listener.finishPayProcess(J7ErrorCode.ERROR_PAY_PRICE_INVALID);
					}
					return J7ErrorCode.ERROR_PAY_PRICE_INVALID;
				} else {
					this.context = context;
					this.order = order;
					this.payListener = listener;
					if (accountMng.isLogined()) {
						QihooUtils.getIntence(context).payTo360(order,
								payListener);
					} else {
						// Without a login the payment is parked: after a successful login,
						// accountBind sees nextApi 5 and calls payTo360 with the stored order and
						// listener.
						nextApi = J7CurrentApi.API_ENTER_PAY;
						accountMng.setAccountBindCallback(this);
						QihooUtils.getIntence(context).login360();
					}
				}
			}
		} else {
			return super.enterPay(context, order, listener);
		}
		// Accepted "BAB" payments return 0, as the other channels do: payment or login has started.
		return J7ErrorCode.SUCCESS;
	}

	@Override
	public void exit() {
		// The parent exit runs first for every channel; the QihooUtils exit is added only for
		// "BAB", using the stored context.
		super.exit();
		if (channelStr.equals(CHANNEL)) {

			QihooUtils.getIntence(context).exit();// 退出360SDK
		}
	}

	@Override
	public void exitGame(Context context, OnExitProcessListener listener) {
		if (channelStr.equals(CHANNEL)) {
			this.context = context;
			this.exitListener = listener;
			// Only a logged-in user gets the QihooUtils exit flow; otherwise the parent handles
			// the exit.
			if (accountMng.isLogined()) {
				QihooUtils.getIntence(context).exit360(exitListener);
			} else {
				super.exitGame(context, listener);
			}
		} else {
			super.exitGame(context, listener);
		}
	}

	@Override
	public void enterAntiAddictionQuery(Context context,
			OnAntiAddictionQueryListener listener) {
		// The parent query runs for every channel, and for "BAB" the QihooUtils query gets the
		// same listener as well.
		super.enterAntiAddictionQuery(context, listener);
		if (channelStr.equals(CHANNEL)) {
			QihooUtils.getIntence(context).antiAddictionQuery(listener);
		}
	}

	@Override
	public void accountBind(boolean success, String strMsg, boolean isAntiAddiction) {
		if (success) {
			logined = true;
			// Only a pending payment is resumed; the login listener is still told of success after
			// it, with user id, optional name and session id.
			if (nextApi > 0) {
				switch (nextApi) {
				case J7CurrentApi.API_ENTER_PAY:
					QihooUtils.getIntence(context).payTo360(order, payListener);
					break;
				}
			}
			if (this.loginListener != null) {
				this.loginListener.finishLoginProcess(J7ErrorCode.SUCCESS,
						accountMng.getUserId(),
						J7Control.isGetName(accountMng),
						accountMng.getSessionId());
			}
		} else {
			// A 360 user with no bound account (isAntiAddiction carries isBinded) goes to the bind
			// screen, which reports the login. "loginFail" and "loginCancel" map to their own
			// codes. Any other failure message shows a network error toast and reports
			// ERROR_NET_INVALID.
			if (isAntiAddiction) {
				context.startActivity(new Intent(context, AccountBindActivity.class));
			} else if (strMsg.equals("loginFail")) {
				if (this.loginListener != null) {
					this.loginListener
							.finishLoginProcess(J7ErrorCode.ERROR_LOGIN_FAIL,
									0, null, null);
				}
			} else if (strMsg.equals("loginCancel")) {
				if (this.loginListener != null) {
					this.loginListener.finishLoginProcess(
							J7ErrorCode.ERROR_CANCEL, 0, null, null);
				}
			} else {
				Toast.makeText(
						this.context,
						context.getResources().getString(
								EGameUtils.findId(context, "j7_network_error",
										"string")), Toast.LENGTH_LONG).show();
				if (this.loginListener != null) {
					this.loginListener.finishLoginProcess(
							J7ErrorCode.ERROR_NET_INVALID, 0, null, null);
				}
			}
		}
		// Reset on success and on every failure branch, so a failed or cancelled login also drops
		// a parked payment.
		nextApi = -1;
	}

	@Override
	public void payResult(boolean isPaySuccess, int transcationId,
			String transcationDate) {
		super.payResult(isPaySuccess, transcationId, transcationDate);
	}
}
