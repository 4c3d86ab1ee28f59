/*
 * Hosts the calls that J7GameCenter has recorded as its current api, inside an invisible activity
 * from which the SDK screens start. onCreate posts the api code to a main-thread Handler, whose
 * handleMessage registers this activity with J7GameCenter and runs the matching do method. Once
 * J7GameCenter reports no further api, apiExecuted is set, and the next onResume hands control
 * back through background() and finishes. The flag is saved and restored across recreation, so a
 * recreated instance keeps its finish decision and does not call the api again.
 */
package mobi.quadelia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import mobi.quadelia.util.EGameUtils;

/**
 * 透明的中转Activity，用于执行当前记录的api
 */
public class DummyActivity extends Activity {

	private J7GameCenter instance;
	/**
	 * Set once the dispatched api has no follow-up api; onResume reads and clears it, and it is
	 * persisted under the key "apiExecuted".
	 */
	private boolean apiExecuted = false;

	public static final int PROGRESS_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EGameUtils.getResolution(this);
		View contentView = new View(this);
		contentView.setBackgroundColor(android.R.color.transparent);
		setContentView(contentView);

		instance = J7GameCenter.getInstance();

		if (savedInstanceState != null) {
			apiExecuted = savedInstanceState.getBoolean("apiExecuted", false);
		}

		// A restored activity does not dispatch the recorded api again: the restored apiExecuted
		// flag decides whether onResume finishes. With no api recorded it closes at once.
		if (savedInstanceState == null || instance.getCurrentApi() == -1) {
			doingApiCall();
		}
	}

	public void doingApiCall() {
		if (instance.getCurrentApi() == -1) {
			finish();
		} else {
			// The message is queued, so the dispatch runs after onCreate returns, not inside it;
			// the api code becomes msg.what, e.g. API_ENTER_PAY gives what 5.
			handler.sendMessage(handler.obtainMessage(instance.getCurrentApi()));
		}
	}

	// handler与Activity是没有直接联系的，他是和与之对应的Looper、MQ产生联系。
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Registered before each dispatch so the do methods and the later background call
			// refer to this instance.
			instance.setActivity(DummyActivity.this);
			switch (msg.what) {
			case J7CurrentApi.API_LOGIN:
				instance.doLogin(DummyActivity.this);
				break;
			case J7CurrentApi.API_SWITCH_ACCOUNT:
				instance.doSwitchAccount(DummyActivity.this);
				break;
			case J7CurrentApi.API_ENTER_CENTER:
			// These three codes share doEnterCenter, which gets msg.what to tell them apart;
			// API_CHECK_LOGIN and unknown codes match no case and call nothing.
			case J7CurrentApi.API_ENTER_USER_ACCOUNT:
			case J7CurrentApi.API_ENTER_ACCOUNT_CHARGE:
				instance.doEnterCenter(DummyActivity.this, msg.what);
				break;
			case J7CurrentApi.API_ENTER_PAY:
				instance.doEnterPay(DummyActivity.this);
				break;
			case J7CurrentApi.API_LOGOUT:
				instance.doLogout(DummyActivity.this);
				break;
			case J7CurrentApi.API_ENTER_GAME_INTRODUCE:
				instance.doEnterGameIntroduce(DummyActivity.this);
				break;
			}
			// handleMessage方法执行完以后当前的Activity就进入可以释放的状态
			if (!instance.hasNextApi()) {
				apiExecuted = true;
			}
			super.handleMessage(msg);
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		View contentView = new View(this);
		contentView.setBackgroundColor(android.R.color.transparent);
		setContentView(contentView);
		// 只有执行完此api后Activity的对象才可以执行finish()
		if (apiExecuted) {
			//重置apiExecuted
			apiExecuted = false;
			EGameUtils.getLog("e", "dummy", "api:" + instance.getCurrentApi());
			instance.background(this);
			finish();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("apiExecuted", apiExecuted);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart with the same bundle that onCreate received, so it sets the same
		// value; a missing key reads as false.
		apiExecuted = savedInstanceState.getBoolean("apiExecuted");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeDialog(PROGRESS_ID);
	}

	// 创建Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_ID:
			return ProgressDialog.show(this, "请稍候", "正在登录...");
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true without calling super, so it only removes the progress dialog and
		// never finishes this activity; other keys get the default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 只有按返回键才释放
			removeDialog(PROGRESS_ID);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
