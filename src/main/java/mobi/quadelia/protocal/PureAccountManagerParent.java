/*
 * A small base class that holds a Context and the shared AccountManager from
 * AccountManager.getInstance. It passes login results, logout, sign-off, action records and the
 * order-info callback on to that manager. Subclasses use the public context and accountManager
 * fields directly.
 */
package mobi.quadelia.protocal;

import android.content.Context;

public class PureAccountManagerParent {


	public Context context;
	public AccountManager accountManager;

	public PureAccountManagerParent(Context context) {
		this.context = context;
		this.accountManager = AccountManager.getInstance(context);
	}

	public void setOrderInfoCallback(AccountManager.OrderInfoCallback callback) {
		accountManager.setOrderInfoCallback(callback);
	}

	public String getMiddleId() {
		return accountManager.getMiddleId();
	}

	public void loginSuccess() {
		accountManager.loginSuccess();
	}

	public void loginCancel() {
		accountManager.loginCancel();
	}

	public void loginFail() {
		accountManager.loginFail();
	}

	public void logout() {
		accountManager.logout();
	}

	public void Signoff() {
		accountManager.signoff();
	}

	public void SDKActionRecord(int actionType) {
		accountManager.SDKActionRecord(actionType);
	}
	
	/**
	 * Reads the manager's logined field as it stands, so it shows whatever was last written there,
	 * such as the login handling in send360Code.
	 */
	public boolean isLogin() {
		return accountManager.logined;
	}
}
