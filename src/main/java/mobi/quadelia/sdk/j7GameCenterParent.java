/*
 * Drives the SDK's game-center flows. The game calls initSDK once, then entry points such as
 * login, switchAccount, enterCenter and enterPay; most of them check and set a shared busy flag,
 * record the requested flow in currentApi and open DummyActivity. The do* methods are given the
 * running Activity and carry the flow out. When the account manager reports no session, they park
 * the wanted flow in nextApi and log in first. AccountManager answers through the callback
 * interfaces implemented here; those callbacks resume the parked flow, report results to the
 * game's listeners and clear the busy flag. background() ends a flow, reporting a cancel flag kept
 * in shared preferences.
 */
package mobi.quadelia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.quadelia.AccountHomeActivity;
import mobi.quadelia.AccountPayByCardActivity;
import mobi.quadelia.ActivityRecommendsList;
import mobi.quadelia.GameInfoActivity;
import mobi.quadelia.UserDataModifyActivity;
import mobi.quadelia.logcat.LogcatUtils;
import mobi.quadelia.logoIconActivity;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.service.FexService;
import mobi.quadelia.service.PushNotificationService;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.util.ErrorLogcatHelper;

/**
 * All flow state lives in public fields, and the class registers itself as each AccountManager
 * callback it needs, so flows share one set of currentApi, nextApi and listener values.
 */
public class j7GameCenterParent implements AccountManager.AccountLogonCallback,
		AccountManager.AccountChargeCallback, AccountManager.VersionCheckCallback,
		AccountManager.AccountBindCallback, AccountManager.UpgradeCallback,
		AccountManager.SignoffCallback {

	/**
	 * Shared account client, created in initSDK from the application context; methods that use it
	 * assume initSDK ran first.
	 */
	public AccountManager accountMng;
	/**
	 * Copied from login(); the login callback sets logined and continues the same way whichever
	 * value it holds.
	 */
	public boolean allowAutoAccount = true;
	public boolean isForceUpgrade = false;
	/**
	 * Time of the last accepted tap in milliseconds, passed to EGameUtils.isFastDoubleClick; login
	 * and enterPay update it, enterUserModify only reads it.
	 */
	public long lastClickTime = 0;
	public ProgressDialog upGradeDialog = null;
	/**
	 * Force-upgrade mode from the upgrade callback, kept so the announcement dialog can pass it to
	 * initUpgrade after the user confirms; -1 until that callback runs.
	 */
	public int updateType = -1;
	/**
	 * The state argument of initSDK; not read in this class.
	 */
	public int initFlag = 0;
	public ProgressDialog networkConnectionDialog = null;
	/**
	 * Flow being run, one of the J7CurrentApi constants, or -1 before any flow starts;
	 * enterJ7GameCenter and background() branch on it.
	 */
	public int currentApi = -1;
	/**
	 * Busy flag: set when a flow opens DummyActivity, cleared by background(), the login callback,
	 * the exit paths, initForceUpgrade and a failed network check in doLogin. While it is set, the
	 * guarded entry points return or report ERROR_IN_PROCESS.
	 */
	public boolean doingRequest = false;
	public int appId = 0;
	public String appName = null;
	/**
	 * Flow to resume after a login or logout finishes; -1 means none, and the callbacks act only
	 * on values above 0.
	 */
	public int nextApi = -1;
	/**
	 * Local login state returned by isLogined; set on login and bind success, cleared on logout
	 * and exit, and kept apart from accountMng.isLogined().
	 */
	public boolean logined = false;
	public String channelStr = "";

	/**
	 * Activity of the current flow. The login and logout callbacks finish it or cast it to
	 * DummyActivity, so it must be that activity while a parked flow can resume.
	 */
	public Activity activity;
	/**
	 * Last Context handed in by an entry point; dialogs, toasts and startActivity calls use it, so
	 * it changes with each call.
	 */
	public Context context;
	public OnInitProcessListener initListener;
	public OnLoginProcessListener loginListener;
	public OnPayProcessListener payListener;
	public OnExitProcessListener exitListener;
	public OnSignoffProcessListener signoffListener;
	public OnCenterBackground background;

	public boolean isBusy() {
		return doingRequest;
	}

	public synchronized void setBusy(boolean flag) {
		doingRequest = flag;
	}

	/**
	 * Opens the screen for currentApi. The login and switch flows both open the account home
	 * screen with SDKLogin set, while the user-account flow opens it without that flag. API_LOGOUT
	 * and unknown values match no case and open nothing.
	 */
	public void enterJ7GameCenter(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"egame_preference", Context.MODE_PRIVATE);
		// Clearing Cancel first means a later background() sees only a cancel written after this
		// call; commit() writes synchronously before the screen opens.
		preferences.edit().putBoolean("Cancel", false).commit();

		switch (currentApi) {
		case J7CurrentApi.API_LOGIN:
			Intent loginIntent = new Intent(context,
					AccountHomeActivity.class);
			loginIntent.putExtra("SDKLogin", true);
			context.startActivity(loginIntent);
			break;
		case J7CurrentApi.API_SWITCH_ACCOUNT:
			Intent switchIntent = new Intent(context,
					AccountHomeActivity.class);
			switchIntent.putExtra("SDKLogin", true);
			context.startActivity(switchIntent);
			break;
		case J7CurrentApi.API_ENTER_CENTER:
			Intent centerIntent = new Intent(context,
					ActivityRecommendsList.class);
			context.startActivity(centerIntent);
			break;
		case J7CurrentApi.API_ENTER_USER_ACCOUNT:
			Intent userIntent = new Intent(context, AccountHomeActivity.class);
			context.startActivity(userIntent);
			break;
		case J7CurrentApi.API_ENTER_ACCOUNT_CHARGE:
			Intent payIntent = new Intent(context,
					AccountPayByCardActivity.class);
			context.startActivity(payIntent);
			break;
		case J7CurrentApi.API_ENTER_PAY:
			// gotoPay reads the order stored by enterPay, so this case needs enterPay to have
			// accepted an order.
			gotoPay();
			break;
		case J7CurrentApi.API_ENTER_GAME_INTRODUCE:
			Intent gameIntroduceIntent = new Intent(context,
					GameInfoActivity.class);
			// appId and appName are the values stored by enterGameIntroduce.
			gameIntroduceIntent.putExtra("id", appId);
			gameIntroduceIntent.putExtra("name", appName);
			gameIntroduceIntent.putExtra("showMore", true);
			context.startActivity(gameIntroduceIntent);
			break;
		}
	}

	/**
	 * Opens DummyActivity; what happens next depends on the currentApi and nextApi values set
	 * before this call.
	 */
	public void enterDummyGameCenter(Context context) {
		Intent dummyIntent = new Intent(context, DummyActivity.class);
		context.startActivity(dummyIntent);
	}

	/**
	 * Starts an online login from the given activity: records it as activity and context,
	 * registers for logon and version-check replies, then calls versionCheck, whose reply calls
	 * registerCheck when no session exists. On a non-WiFi connection EGameConstants.switchDomain()
	 * runs before the request.
	 */
	public void doLogin(Activity activity) {
		this.context = activity;
		this.activity = activity;

		accountMng.setAccountLogonCallback(this);
		accountMng.setVersionCheckCallback(this);
		if (EGameUtils.checkNetwork(context)) {
			if (!EGameUtils.checkWIFI(context)) {
				EGameConstants.switchDomain();
			}
			// Dialog owned by the activity, shown under DummyActivity's progress dialog id while
			// the check runs.
			activity.showDialog(DummyActivity.PROGRESS_ID);
			accountMng.versionCheck();
		} else {
			Toast.makeText(
					activity.getApplicationContext(),
					context.getResources().getString(
							EGameUtils.findId(context, "j7_network_error",
									"string")), Toast.LENGTH_LONG).show();
			// No reply will arrive on this path, so the listener is told here, busy is cleared and
			// the activity closes.
			if (loginListener != null) {
				loginListener.finishLoginProcess(J7ErrorCode.ERROR_NET_INVALID, 0, null, null);
			}
			setBusy(false);
			activity.finish();
		}
	}

	/**
	 * Marks a plain login with nothing parked after it.
	 */
	public void toLogin() {
		currentApi = J7CurrentApi.API_LOGIN;
		nextApi = -1;
		joy7Login();
	}

	/**
	 * Reports the current session as a successful login and closes the stored activity field, not
	 * the parameter.
	 */
	public void doBindLogin(Activity activity) {
		if (loginListener != null) {
			logined = true;
			loginListener.finishLoginProcess(
					J7ErrorCode.SUCCESS,
					accountMng.getUserId(),
					J7Control.isGetName(accountMng),
					accountMng.getSessionId());
		}
		this.activity.finish();
	}

	/**
	 * Must run before the other entry points: it creates accountMng and stores the init and
	 * signoff listeners. The server URL lookup and setAppId run before channelVersion and the
	 * action record. Push registration tags the device with the j7_batch_id string resource. Debug
	 * push logging and the error log helper run only when J7Control.isOutPut() is true.
	 */
	public void initSDK(Context context,
			OnInitProcessListener initProcessListener,
			OnSignoffProcessListener signoffProcessListener, int appID, int state) {
		J7ServerUtils.getIntence(context).getServerUrl();
		accountMng = AccountManager.getInstance(context
				.getApplicationContext());

		initFlag = state;
		this.context = context;
		this.initListener = initProcessListener;

		this.signoffListener = signoffProcessListener;

		// Registered here and never removed by background(), so a signoff reply can reach this
		// instance at any time after init.
		accountMng.setSignoffCallback(this);

		channelStr = J7Control.getIntence(context).isLoginChannel();
		EGameUtils.setAppId(appID);
		accountMng.channelVersion();
		startPushService(context);

		showSplashScreen();
		accountMng.SDKActionRecord(J7CurrentApi.ACTION_ENTER_GAME);
		LogcatUtils.getIntence(context).uploadLogcat();
		if (J7Control.isOutPut()) {
			ErrorLogcatHelper.getInstance(context).start();

			// 信鸽推送
			XGPushConfig.enableDebug(context, true);
		}
		String batchId = context.getResources().getString(
				EGameUtils.findId(context, "j7_batch_id", "string"));
		XGPushManager.registerPush(context);// 注册推送
		XGPushManager.setTag(context, batchId);// 设置信鸽推送标签
	}

	public void initChannel() {

	}

	public void showSplashScreen() {
		Intent intent = new Intent(context, logoIconActivity.class);
		context.startActivity(intent);

	}

	/**
	 * Reports the init result with a second argument of 0; does nothing when no listener is set.
	 */
	public void initCallback(int errorCode) {
		if (initListener != null) {
			initListener
					.finishInitProcess(errorCode, 0);
		}
	}

	/**
	 * Returns null when accountMng has no session. The photo URL comes from the photoUrl
	 * preference: the first branch runs only when that value equals the manager's, so both
	 * branches give the stored value, e.g. a stored "" gives "".
	 */
	public j7UserInfo getUserInfo() {
		j7UserInfo userInfo = null;
		if (accountMng.isLogined()) {
			userInfo = new j7UserInfo();
			userInfo.setUserId(accountMng.userId);
			userInfo.setUserName(accountMng.userName);
			SharedPreferences prefs = context.getSharedPreferences(
					"egame_preference", Context.MODE_PRIVATE);
			String url = prefs.getString("photoUrl", "");
			if (url.equals(accountMng.photoUrlString)
					&& !"".equals(url)) {
				userInfo.setPhotoUrlString(accountMng.photoUrlString);
			} else {
				userInfo.setPhotoUrlString(url);
			}
			userInfo.setSex(accountMng.sex);
			userInfo.setNickName(accountMng.nickName);
		}
		return userInfo;
	}

	/**
	 * Starts the upgrade check behind a non-cancelable wait dialog. The timer fires once, after
	 * 5000 ms, on its own thread; the upgrade reply dismisses whichever dialog is up by then.
	 */
	public void Joy7sdkInit() {
		// show wait progress
		upGradeDialog = ProgressDialog.show(context, "", "请稍后...");
		upGradeDialog.setCancelable(false);
		timer = new Timer();
		timer.schedule(new TimerTask() {// 5秒后仍未返回则提示网络状况
					@Override
					public void run() {
						// Timer threads have no Looper; preparing one lets netDialog build a
						// dialog on this thread, and loop() blocks here to keep serving it.
						Looper.prepare();
						netDialog();
						Looper.loop();
					}
				}, 5000);
		// Registered before isUpgrade so that the reply reaches upgrade().
		accountMng.setUpgradeCallback(this);
		accountMng.isUpgrade();
	}

	/**
	 * forceUpdate 0 offers an optional upgrade and 1 a forced one; any other value, such as the
	 * initial -1, lets the game continue. requestVerMsg is not used.
	 */
	public void initUpgrade(int forceUpdate, String requestVerMsg) {
		if (forceUpdate == 0) {
			initForceUpgrade(false);

		} else if (forceUpdate == 1) {
			initForceUpgrade(true);
		} else {
			initCallback(J7ErrorCode.ERROR_CONTINUE_GAME);
		}
	}

	/**
	 * Shows the notice with each | turned into a line break, e.g. "a|b" shows as two lines;
	 * confirming goes on to initUpgrade with the updateType stored by upgrade().
	 */
	public void initPlatformAnnouncement() {
		String noticeStr = accountMng.getNoticeContent();
		if (noticeStr.indexOf("|") != -1) {
			noticeStr = noticeStr.replace("|", "\n");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(noticeStr);
		builder.setTitle("平台公告：");
		builder.setCancelable(false);
		builder.setPositiveButton(
				context.getResources().getString(
						EGameUtils.findId(context, "j7_confirm", "string")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						initUpgrade(updateType, "");
					}
				});
		builder.create().show();
	}

	/**
	 * A tap that isFastDoubleClick finds too close to the last accepted one is dropped silently;
	 * an accepted call restarts the login flow. The context argument is not used.
	 */
	public void login(Context context, boolean isAutoAccount,
			OnLoginProcessListener loginProcessListener) {
		if (!EGameUtils.isFastDoubleClick(lastClickTime,
				System.currentTimeMillis())) {
			lastClickTime = System.currentTimeMillis();
			this.loginListener = loginProcessListener;
			this.allowAutoAccount = isAutoAccount;
			toLogin();
		}
	}

	/**
	 * Runs on the timer thread. The network dialog replaces the wait dialog only if the wait
	 * dialog is still showing, so a reply before the 5 s mark leaves nothing to replace.
	 */
	public void netDialog() {
		timer.cancel();
		if (upGradeDialog != null && upGradeDialog.isShowing()) {
			upGradeDialog.dismiss();
			networkConnectionDialog = ProgressDialog.show(context, "请注意",
					"您的网络不给力哦，我们正在尝试中，请稍等！");
			networkConnectionDialog.setCancelable(false);
		}
	}

	/**
	 * Sends the stored order's fields as extras to the card payment screen; getOrder() returns
	 * null until enterPay accepts an order.
	 */
	public void gotoPay() {

		Intent payIntent = new Intent(context, AccountPayByCardActivity.class);
		J7Order order = getOrder();
		payIntent.putExtra("productId", order.getProductId());
		payIntent.putExtra("orderSerial", order.getSerial());

		payIntent.putExtra("productName", order.getProductName());
		payIntent.putExtra("productDesc", order.getDescription());
		payIntent.putExtra("productPrice", order.getProductPrice());
		context.startActivity(payIntent);
	}

	/**
	 * J7Control.isPrompt() chooses between two modes. Without prompt, it calls versionCheck
	 * directly when no session exists, without touching busy or opening DummyActivity, and with a
	 * session it does nothing. With prompt, it refuses while busy, reports success at once when
	 * the local logined flag is set, and otherwise sets busy and opens DummyActivity.
	 */
	public void joy7Login() {

		if (!J7Control.getIntence(context).isPrompt()) {
			accountMng.setVersionCheckCallback(this);
			if (!accountMng.isLogined()) {
				accountMng.versionCheck();
			}
		} else {
			if (isBusy()) {
				if (loginListener != null) {
					loginListener.finishLoginProcess(
							J7ErrorCode.ERROR_IN_PROCESS, 0, null, null);
				}
				return;
			}
			if (isLogined(context) && loginListener != null) {
				loginListener.finishLoginProcess(
						J7ErrorCode.SUCCESS,
						accountMng.getUserId(), J7Control
								.isGetName(accountMng),
						accountMng.getSessionId());
			} else {
				setBusy(true);
				enterDummyGameCenter(context);
			}
		}
	}

	/**
	 * With a session, it logs out and parks the switch flow, which the logout callback then runs
	 * through DummyActivity.doingApiCall. Without a session, it opens the screen for currentApi
	 * straight away.
	 */
	public void doSwitchAccount(Context context) {
		accountMng.setAccountLogonCallback(this);
		if (accountMng.isLogined()) {
			accountMng.logout();
			nextApi = J7CurrentApi.API_SWITCH_ACCOUNT;
		} else {
			enterJ7GameCenter(context);
		}
	}

	/**
	 * context and listener are stored before the busy check, so a refused call still replaces the
	 * listener of the flow in progress.
	 */
	public void switchAccount(Context context,
			OnLoginProcessListener loginProcessListener) {

		this.context = context;
		this.loginListener = loginProcessListener;

		if (isBusy()) {
			if (loginProcessListener != null) {
				loginProcessListener.finishLoginProcess(
						J7ErrorCode.ERROR_IN_PROCESS, 0, null, null);
			}
		} else {
			setBusy(true);
			currentApi = J7CurrentApi.API_SWITCH_ACCOUNT;
			nextApi = -1;
			enterDummyGameCenter(context);
		}
	}

	/**
	 * With no session, it parks api and logs in first, and the login callback resumes it.
	 * Otherwise it opens the screen for currentApi, which the enter* methods set; api is not
	 * consulted on that path.
	 */
	public void doEnterCenter(Activity activity, int api) {
		if (!accountMng.isLogined()) {
			nextApi = api;
			doLogin(activity);
		} else {
			enterJ7GameCenter(activity);
		}
		return;
	}

	/**
	 * Returns ERROR_IN_PROCESS while busy without changing any state. Otherwise it starts the
	 * center flow; the api argument is ignored and currentApi becomes API_ENTER_CENTER.
	 */
	public int enterCenter(Context context, int api) {
		if (isBusy()) {
			return J7ErrorCode.ERROR_IN_PROCESS;
		} else {
			setBusy(true);
			this.context = context;
			currentApi = J7CurrentApi.API_ENTER_CENTER;
			nextApi = -1;
			enterDummyGameCenter(context);
		}
		return J7ErrorCode.SUCCESS;
	}

	/**
	 * Same pattern as enterCenter for the user-account screen; state is not used.
	 */
	public int enterUserAccount(Context context, int state) {
		if (isBusy()) {
			return J7ErrorCode.ERROR_IN_PROCESS;
		} else {
			setBusy(true);
			this.context = context;
			currentApi = J7CurrentApi.API_ENTER_USER_ACCOUNT;
			nextApi = -1;
			enterDummyGameCenter(context);
		}
		return J7ErrorCode.SUCCESS;
	}

	/**
	 * Opens the profile editor directly, without DummyActivity or the busy flag; with no session
	 * it shows a toast and returns.
	 */
	public void enterUserModify(Context context, int state) {

		if (!EGameUtils.isFastDoubleClick(lastClickTime,
				System.currentTimeMillis())) {
			if (!accountMng.isLogined()) {
				Toast.makeText(context, "未登录...", Toast.LENGTH_LONG).show();
				return;
			} else {
				Intent it = new Intent(context, UserDataModifyActivity.class);
				context.startActivity(it);
			}
		}
	}

	/**
	 * The charge callback is registered only on the logged-in path, before the pay screen opens,
	 * so payResult can reach this instance.
	 */
	public void doEnterPay(Activity activity) {
		if (!accountMng.isLogined()) {
			nextApi = J7CurrentApi.API_ENTER_PAY;
			doLogin(activity);
		} else {
			accountMng.setAccountChargeCallback(this);
			enterJ7GameCenter(activity);
		}
		return;
	}

	/**
	 * A call inside the double-click window does nothing and still returns SUCCESS.
	 */
	public int enterPay(Context context, J7Order order,
			OnPayProcessListener payProcessListener) {

		if (!EGameUtils.isFastDoubleClick(lastClickTime,
				System.currentTimeMillis())) {
			lastClickTime = System.currentTimeMillis();
			// A price of 0 or less is rejected with -9 before the busy check, and the order is not
			// stored. On -8 the running flow keeps its own order and listener.
			if (order.getProductPrice() <= 0) {
				if (payProcessListener != null) {
					payProcessListener.finishPayProcess(J7ErrorCode.ERROR_PAY_PRICE_INVALID);
				}
				return J7ErrorCode.ERROR_PAY_PRICE_INVALID;
			}
			if (isBusy()) {
				return J7ErrorCode.ERROR_IN_PROCESS;
			}
			this.order = order;
			this.payListener = payProcessListener;

			setBusy(true);
			currentApi = J7CurrentApi.API_ENTER_PAY;
			nextApi = -1;

			enterDummyGameCenter(context);
		}
		return J7ErrorCode.SUCCESS;
	}

	public void checkPaySuccess(String order, Context ctx,
			J7CallbackListener<Boolean> isNet) {

	}

	public void doEnterGameIntroduce(Activity activity) {
		if (!accountMng.isLogined()) {
			nextApi = J7CurrentApi.API_ENTER_GAME_INTRODUCE;
			doLogin(activity);
		} else {
			enterJ7GameCenter(activity);
		}
		return;
	}

	/**
	 * Stores appId and appName for enterJ7GameCenter to put into the intro screen's extras; state
	 * is not used.
	 */
	public int enterGameIntroduce(Context context, int appId, String appName,
			int state) {
		if (isBusy()) {
			return J7ErrorCode.ERROR_IN_PROCESS;
		} else {
			setBusy(true);
			this.context = context;
			currentApi = J7CurrentApi.API_ENTER_GAME_INTRODUCE;
			this.appId = appId;
			this.appName = appName;
			nextApi = -1;
			enterDummyGameCenter(context);
		}
		return J7ErrorCode.SUCCESS;
	}

	/**
	 * Substitutes the app id into EGameConstants.BBS_URL with String.format and opens it with a
	 * VIEW intent; no login or busy check applies.
	 */
	public void enterGameBBS(Context context, int appId, int state) {
		String appIdStr = appId + "";
		String bbsUrl = String.format(EGameConstants.BBS_URL, appIdStr);
		context.startActivity(new Intent("android.intent.action.VIEW", Uri
				.parse(bbsUrl)));
	}

	/**
	 * If accountMng answers through logout(boolean), nextApi is still -1 as logout(Context) left
	 * it, so that callback only clears logined.
	 */
	public void doLogout(Context context) {
		accountMng.logout();
		// context is the DummyActivity that ran this api; nothing else closes it.
		((Activity) context).finish();
	}

	/**
	 * Clears the local flag at once and opens DummyActivity without checking or setting busy.
	 */
	public void logout(Context context) {
		this.context = context;
		currentApi = J7CurrentApi.API_LOGOUT;
		nextApi = -1;
		logined = false;
		enterDummyGameCenter(context);
	}

	/**
	 * Full shutdown: clears busy, stops FexService (started on each successful login), ends the
	 * session and stops log capture. switchToExit does the same except for the service and log
	 * capture.
	 */
	public void exit() {
		setBusy(false);
		stopFexService();
		accountMng.logout();
		logined = false;
		LogcatUtils.getIntence(context).stop();
	}

	public void switchToExit() {
		setBusy(false);
		accountMng.logout();
		logined = false;
	}

	public void exitGame(Context context,
			OnExitProcessListener exitProcessListener) {
		this.context = context;
		this.exitListener = exitProcessListener;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("是否关闭游戏");
		builder.setTitle("提示");
		builder.setCancelable(false);
		builder.setPositiveButton("关闭游戏",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// exit() sits inside the listener check, so with no listener confirming
						// only dismisses the dialog.
						if (exitListener != null) {
							exitListener
									.finishExitProcess(
											J7ErrorCode.ERROR_EXIT_GAME,
											0);
							exit();
						}
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (exitListener != null) {
							exitListener
									.finishExitProcess(
											J7ErrorCode.ERROR_CONTINUE_GAME,
											0);
						}
					}
				});
		builder.create().show();

	}

	public void sendActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void sendRestart(Context context) {

	}

	public void sendStart(Context context) {
		// XGPushManager is handed the Activity; a non-Activity context fails the cast with
		// ClassCastException.
		XGPushManager.onActivityStarted((Activity) context);
	}

	public void sendPause(Context context) {

	}

	public void sendResume(Context context) {

	}

	public void sendStop(Context context) {
		XGPushManager.onActivityStoped((Activity) context);
	}

	public void sendNewIntent(Context context, Intent intent) {

	}

	public void sendGameInfoToUC(String roleId, String roleName,
			String roleLevel, int zoneId, String zoneName) {

	}

	/**
	 * Forwards a lifecycle event named by methosNameStr, stores context, and ignores unknown
	 * names. Map values are cast to the types shown; a missing Integer entry fails when unboxed
	 * and a wrong type fails the cast, both caught and printed, so the target is skipped, e.g. a
	 * map without resultCode skips sendActivityResult.
	 */
	public void sendMethod(Context context, String methosNameStr, Map map) {
		this.context = context;
		if ("onRestart".equals(methosNameStr)) {
			sendRestart(context);
		} else if ("onStart".equals(methosNameStr)) {
			sendStart(context);
		} else if ("onPause".equals(methosNameStr)) {
			sendPause(context);
		} else if ("onResume".equals(methosNameStr)) {
			sendResume(context);
		} else if ("onStop".equals(methosNameStr)) {
			sendStop(context);
		} else if ("onActivityResult".equals(methosNameStr)) {
			if (map != null) {
				try {
					int requestCode = (Integer) map.get("requestCode");
					int resultCode = (Integer) map.get("resultCode");
					Intent data = (Intent) map.get("data");
					sendActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if ("onNewIntent".equals(methosNameStr)) {
			if (map != null) {
				try {
					Intent intent = (Intent) map.get("intent");
					sendNewIntent(context, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if ("sendGameInfoToUC".equals(methosNameStr)) {
			if (map != null) {
				try {
					String roleId = (String) map.get("roleId");
					String roleName = (String) map.get("roleName");
					String roleLevel = (String) map.get("roleLevel");
					int zoneId = (Integer) map.get("zoneId");
					String zoneName = (String) map.get("zoneName");
					sendGameInfoToUC(roleId, roleName, roleLevel, zoneId,
							zoneName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void enterAntiAddictionQuery(Context context,
			OnAntiAddictionQueryListener antiAddictionQueryListener) {

	}

	public void setOrientation(Context context, boolean status) {
		J7Control.getIntence(context).setOrientation(status);
	}

	public String getPlatformName(Context context) {
		return "joy7";
	}

	/**
	 * Created by Joy7sdkInit and cancelled by netDialog.
	 */
	public Timer timer;

	/**
	 * A failure to start the push service is printed and swallowed, so initSDK goes on.
	 */
	public void startPushService(Context context) {
		try {
			Intent i = new Intent(context, PushNotificationService.class);
			context.startService(i);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void startFexService() {
		context.startService(new Intent(context, FexService.class));
	}

	public void stopFexService() {
		context.stopService(new Intent(context, FexService.class));
	}

	/**
	 * Confirm opens the update URL and reports ERROR_EXIT_GAME in both modes; cancel reports
	 * ERROR_EXIT_GAME when forced and ERROR_CONTINUE_GAME otherwise. Busy is cleared as soon as
	 * the dialog shows, not when the user answers.
	 */
	public void initForceUpgrade(boolean isForce) {
		isForceUpgrade = isForce;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(accountMng.getUpdateMessage());
		builder.setTitle(context.getResources().getString(
				EGameUtils.findId(context, "j7_promt", "string")));
		builder.setCancelable(false);
		builder.setPositiveButton(
				context.getResources().getString(
						EGameUtils.findId(context, "j7_confirm", "string")),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri = Uri.parse(accountMng.getUpdateUrl());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(it);
						initCallback(J7ErrorCode.ERROR_EXIT_GAME);
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(
						EGameUtils.findId(context, "j7_msg_btn_cancel",
								"string")),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isForceUpgrade) {
							initCallback(J7ErrorCode.ERROR_EXIT_GAME);
						} else {
							initCallback(J7ErrorCode.ERROR_CONTINUE_GAME);
						}
					}
				});
		builder.create().show();
		setBusy(false);
	}

	/**
	 * Parses the id from EGameUtils.getAppInfo; a non-numeric value throws NumberFormatException.
	 */
	public int getAppId() {
		return Integer.parseInt(EGameUtils.getAppInfo("appId"));
	}

	/**
	 * Returns the same factory batch id in both cases; isShowToast only adds a toast showing it.
	 */
	public String getBatchId(Context context, boolean isShowToast) {
		if (isShowToast) {
			Toast.makeText(context, EGameUtils.getFactoryBatchId(context),
					Toast.LENGTH_LONG).show();
		}
		return EGameUtils.getFactoryBatchId(context);
	}

	/**
	 * Uses the same network check as doLogin. It returns true with a connection, after switching
	 * domain on a non-WiFi link, and false after a toast and ERROR_NET_INVALID to the login
	 * listener. Busy is left as it is.
	 */
	public boolean isNet() {
		boolean isNet = false;
		if (EGameUtils.checkNetwork(context)) {
			isNet = true;
			if (!EGameUtils.checkWIFI(context)) {
				EGameConstants.switchDomain();
			}
		} else {
			isNet = false;
			Toast.makeText(context, context.getResources().getString(
					EGameUtils.findId(context, "j7_network_error", "string")),
					Toast.LENGTH_LONG).show();
			if (loginListener != null) {
				loginListener.finishLoginProcess(
						J7ErrorCode.ERROR_NET_INVALID, 0, null, null);
			}
		}

		return isNet;
	}

	/**
	 * Returns the local flag, not accountMng.isLogined(); context is not used.
	 */
	public boolean isLogined(Context context) {

		return logined;
	}

	public boolean hasNextApi() {
		return nextApi != -1;
	}

	public void setOnCenterBackground(OnCenterBackground onCenterBackground) {
		background = onCenterBackground;

	}

	/**
	 * Ends the current flow. A true Cancel preference reports ERROR_CANCEL to the login listener
	 * for login or switch flows, and to the pay listener for the pay flow; other flows report
	 * nothing. The logon, charge, version-check and upgrade callbacks are then removed, the
	 * signoff one stays, busy clears, and the background listener is told.
	 */
	public void background(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"egame_preference", Context.MODE_PRIVATE);
		boolean isCancel = prefs.getBoolean("Cancel", false);
		if (isCancel) {
			if (currentApi == J7CurrentApi.API_LOGIN
					|| currentApi == J7CurrentApi.API_SWITCH_ACCOUNT) {
				if (loginListener != null)
					loginListener
							.finishLoginProcess(
									J7ErrorCode.ERROR_CANCEL, 0,
									null, null);

			} else if (currentApi == J7CurrentApi.API_ENTER_PAY) {
				if (payListener != null)
					payListener.finishPayProcess(J7ErrorCode.ERROR_CANCEL);

			}

		}
		accountMng.removeAccountLogonCallback(this);
		accountMng.removeAccountChargeCallback(this);
		accountMng.removeVersionCheckCallback(this);
		accountMng.removeUpgradeCallback(this);
		setBusy(false);
		if (background != null)
			background.onCenterBackground();

	}

	public int getCurrentApi() {

		return currentApi;
	}

	/**
	 * Set only by enterPay, after the price and busy checks pass.
	 */
	public J7Order order = null;

	public J7Order getOrder() {
		return order;
	}

	/**
	 * Points both activity and context at the given activity, so later callbacks finish or cast
	 * this one.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}

	/**
	 * The version details are not used; only the no-session case acts.
	 */
	@Override
	public void versionChecked(String version, String build, String apkUrl, String desc) {

		if (!accountMng.isLogined()) {
			accountMng.registerCheck();
		}
	}

	/**
	 * On success it starts FexService and sets logined. With a flow parked in nextApi, it moves
	 * that flow to currentApi and runs it in the same DummyActivity. With nothing parked, it shows
	 * a welcome toast, reports success and closes the activity. Both allowAutoAccount branches
	 * behave alike.
	 */
	@Override
	public void login(boolean success, String errorCode) {
		if (success) {
			startFexService();
			if (allowAutoAccount) {
				logined = true;
				// E.g. doEnterPay with no session parks API_ENTER_PAY; here currentApi becomes
				// API_ENTER_PAY, nextApi becomes -1 and doingApiCall runs with it.
				if (nextApi > 0) {
					currentApi = nextApi;
					nextApi = -1;
					if (currentApi == J7CurrentApi.API_ENTER_PAY) {
						((DummyActivity) activity).doingApiCall();
					} else if (currentApi == J7CurrentApi.API_ENTER_GAME_INTRODUCE) {
						((DummyActivity) activity).doingApiCall();
					} else {
						((DummyActivity) activity).doingApiCall();
					}
				} else {
					Toast.makeText(
							activity.getApplicationContext(),
							accountMng.getNickName() + "("
									+ accountMng.getUserName() + ") 欢迎回来!",
							Toast.LENGTH_LONG).show();

					if (loginListener != null) {
						loginListener.finishLoginProcess(
								J7ErrorCode.SUCCESS,
								accountMng.getUserId(),
								J7Control.isGetName(accountMng),
								accountMng.getSessionId());
					}
					activity.finish();
				}
			} else {
				logined = true;
				if (nextApi > 0) {
					currentApi = nextApi;
					nextApi = -1;
					if (currentApi == J7CurrentApi.API_ENTER_PAY) {
						((DummyActivity) activity).doingApiCall();
					} else if (currentApi == J7CurrentApi.API_ENTER_GAME_INTRODUCE) {
						((DummyActivity) activity).doingApiCall();
					} else {
						((DummyActivity) activity).doingApiCall();
					}
				} else {
					Toast.makeText(
							activity.getApplicationContext(),
							accountMng.getNickName() + "("
									+ accountMng.getUserName() + ") 欢迎回来!",
							Toast.LENGTH_LONG).show();

					if (loginListener != null) {
						loginListener.finishLoginProcess(
								J7ErrorCode.SUCCESS,
								accountMng.getUserId(),
								J7Control.isGetName(accountMng),
								accountMng.getSessionId());
					}
					activity.finish();
				}
			}
		} else if (currentApi != J7CurrentApi.API_SWITCH_ACCOUNT) {
			// A failed auto-login opens the login screen (switch-account flow, currentApi 1) in
			// the same DummyActivity; once that screen shows, it reports its own failures.
			nextApi = -1;
			currentApi = J7CurrentApi.API_SWITCH_ACCOUNT;
			((DummyActivity) activity).doingApiCall();
		}
		// Runs on every path, including a failed login while already in the switch flow, which
		// reports nothing from here.
		setBusy(false);
	}

	/**
	 * Reports to the login listener only; unlike login(boolean, String), it leaves logined, busy
	 * and the activity unchanged.
	 */
	@Override
	public void middlewareLogin(boolean success, String str) {
		if (success) {
			if (loginListener != null) {
				loginListener.finishLoginProcess(
						J7ErrorCode.SUCCESS,
						accountMng.getUserId(),
						J7Control.isGetName(accountMng),
						accountMng.getSessionId());
			}
		} else {
			if (loginListener != null) {
				loginListener.finishLoginProcess(
						J7ErrorCode.ERROR_NET_INVALID, 0, null, null);
			}
		}
	}

	/**
	 * success is not checked. A parked switch flow runs in DummyActivity, any other parked flow
	 * just closes the activity, and with nothing parked only logined changes.
	 */
	@Override
	public void logout(boolean success) {
		logined = false;
		if (nextApi > 0) {
			currentApi = nextApi;
			nextApi = -1;
			if (currentApi == J7CurrentApi.API_SWITCH_ACCOUNT) {
				currentApi = J7CurrentApi.API_SWITCH_ACCOUNT;
				((DummyActivity) activity).doingApiCall();
			} else {
				activity.finish();
			}
		}
	}

	@Override
	public void balanceGot(boolean success, int balance) {

	}

	@Override
	public void chargeResult(boolean success, int balance, String errorDesc) {
	}

	/**
	 * Starts from SUCCESS or ERROR_PAY_FAIL according to success. An errorDesc of
	 * "rechargeableCard" overrides both: SUCCESS when getAppId() returns 128,
	 * ERROR_PAY_ORDER_SUBMIT otherwise, so success false with that desc and app id 128 reports
	 * SUCCESS. errorDesc must be non-null, and busy is left unchanged.
	 */
	@Override
	public void payResult(boolean success, int balance, String errorDesc) {
		int result = J7ErrorCode.SUCCESS;

		if (!success) {
			result = J7ErrorCode.ERROR_PAY_FAIL;
		}

		if (errorDesc.equals("rechargeableCard")) {
			if (getAppId() == 128) {
				result = J7ErrorCode.SUCCESS;
			} else {
				result = J7ErrorCode.ERROR_PAY_ORDER_SUBMIT;
			}
		}
		if (payListener != null) {
			payListener.finishPayProcess(result);
		}
	}

	@Override
	public void alipay(String msg, String orderInfo, String sign,
			String type) {

	}

	/**
	 * Success sets logined and reports the session. On failure, msg picks the code: "loginFail"
	 * gives ERROR_LOGIN_FAIL, "loginCancel" gives ERROR_CANCEL, and anything else gives a network
	 * toast plus ERROR_NET_INVALID; msg must be non-null then.
	 */
	@Override
	public void accountBind(boolean success, String msg, boolean isBind) {
		if (success) {
			logined = true;
			if (loginListener != null) {
				loginListener.finishLoginProcess(
						J7ErrorCode.SUCCESS,
						accountMng.getUserId(),
						J7Control.isGetName(accountMng),
						accountMng.getSessionId());
			}
		} else {
			if (msg.equals("loginFail")) {
				if (loginListener != null) {
					loginListener
							.finishLoginProcess(
									J7ErrorCode.ERROR_LOGIN_FAIL, 0, null,
									null);
				}
			} else if (msg.equals("loginCancel")) {
				if (loginListener != null) {
					loginListener
							.finishLoginProcess(
									J7ErrorCode.ERROR_CANCEL, 0, null,
									null);
				}
			} else {
				Toast.makeText(context, context.getResources().getString(
						EGameUtils.findId(context, "j7_network_error", "string")),
						Toast.LENGTH_LONG).show();
				if (loginListener != null) {
					loginListener.finishLoginProcess(
							J7ErrorCode.ERROR_NET_INVALID, 0, null,
							null);
				}
			}
		}
	}

	@Override
	public void manualAccountBind(boolean success, String content) {

	}

	@Override
	public void phoneBind(boolean result, String content, boolean readyResult) {

	}

	/**
	 * Reply to isUpgrade from Joy7sdkInit; both waiting dialogs are closed first, whichever is
	 * showing. updateType is stored before branching so the announcement can use it after the user
	 * confirms. isPopup shows the announcement first; otherwise the upgrade choice follows
	 * directly.
	 */
	@Override
	public void upgrade(int forceUpdate, String desc, boolean isPopup) {
		if (upGradeDialog != null && upGradeDialog.isShowing()) {
			upGradeDialog.dismiss();
		}
		if (networkConnectionDialog != null && networkConnectionDialog.isShowing()) {
			networkConnectionDialog.dismiss();
		}
		updateType = forceUpdate;
		if (isPopup) {
			initPlatformAnnouncement();
		} else {
			initUpgrade(forceUpdate, desc);
		}
	}

	/**
	 * Only success acts: exit() runs before the listener gets ERROR_SIGNOFF, so the session is
	 * already gone when the game hears of it. A failed signoff reports nothing.
	 */
	@Override
	public void signoff(boolean success) {
		if (success) {
			exit();
			if (signoffListener != null) {
				signoffListener.finishSignoffProcess(
						J7ErrorCode.ERROR_SIGNOFF, null);
			}
		}

	}
}
