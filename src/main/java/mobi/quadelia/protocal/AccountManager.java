package mobi.quadelia.protocal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.quadelia.db.DBAdapter;
import mobi.quadelia.db.LocalAppBean;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.sdk.PureOrder;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared account of the platform: login, registration, phone binding, passwords, balance,
 * pay, version checks and 360 binding. Server results reach the registered callbacks on the main
 * thread, on failure too, and never with a null String (except a null version for a failed
 * version check).
 */
public class AccountManager {

	public static interface AccountLogonCallback {
		void login(boolean success, String msg);

		void logout(boolean success);

		void middlewareLogin(boolean success, String msg);
	}

	public static interface AccountChargeCallback {
		void chargeResult(boolean success, int balance, String msg);

		void payResult(boolean success, int balance, String msg);

		void balanceGot(boolean success, int balance);

		void alipay(String msg, String orderInfo, String sign, String type);
	}

	public static interface VersionCheckCallback {
		void versionChecked(String version, String build, String apkUrl, String desc);
	}

	public static interface AccountBindCallback {
		void accountBind(boolean success, String msg, boolean isBinded);

		void manualAccountBind(boolean success, String msg);

		void phoneBind(boolean success, String msg, boolean flag);
	}

	public static interface UpgradeCallback {
		void upgrade(int forceUpdate, String desc, boolean isPopup);
	}

	public static interface SignoffCallback {
		void signoff(boolean success);
	}

	public static interface AccountManageCallback {
		void pwdChanged(boolean success, String msg);

		void phoneNumberGot(String phoneNumber);

		void edit(boolean success, String msg);

		void chargePWDSetted(boolean success, String msg);

		void bind(boolean success, String msg);
	}

	public static interface PhoneVerifyCallback {
		void getVerifyCode(boolean success, String msg);

		void findPhoneNumber(boolean success, String msg);

		void updatePwd(boolean success, String msg);
	}

	public static interface AccountProtectCallback {
		void setAnswerResult(boolean success, String msg);
	}

	public static interface AccountRegisterCheckCallback {
		void registerChecked(String userName);
	}

	public static interface OrderInfoCallback {
		void PureOrderInfo(boolean success, PureOrder order, String errMsg);
	}

	/** Outcome of one server call: result==1, the msg and the data object (never null). */
	private interface Reply {
		void done(boolean ok, String msg, JSONObject data);
	}

	private static final String PREFS = "egame_preference";
	/** Wrong old login passwords allowed before accountPWDChange refuses with code 6. */
	private static final int MAX_PWD_TRIES = 5;

	private static AccountManager instance;

	public boolean logined = false;
	public int userId = 0;
	public String userName = "";
	public String nickName = "";
	public int sex = 0;
	public int photo = 0;
	public String photoUrlString = "";
	public String phoneNumber = "";
	public int isPayPwd = 0;
	public int isPWDProtection = 0;
	public String sessionId = "";
	public String middleId = "";
	public String middleUserName = "";
	public String mac = "";
	/** Appended right after a mac value, so it is "" or starts with '&'. */
	public String parameterString = "";
	public List<AccountBindCallback> accountBindCallback = new CopyOnWriteArrayList<AccountBindCallback>();
	public List<OrderInfoCallback> orderInfoCallback = new CopyOnWriteArrayList<OrderInfoCallback>();

	private final List<AccountLogonCallback> logonCallbacks = new CopyOnWriteArrayList<AccountLogonCallback>();
	private final List<AccountChargeCallback> chargeCallbacks = new CopyOnWriteArrayList<AccountChargeCallback>();
	private final List<VersionCheckCallback> versionCallbacks = new CopyOnWriteArrayList<VersionCheckCallback>();
	private final List<UpgradeCallback> upgradeCallbacks = new CopyOnWriteArrayList<UpgradeCallback>();
	private final List<SignoffCallback> signoffCallbacks = new CopyOnWriteArrayList<SignoffCallback>();
	private final List<AccountManageCallback> manageCallbacks = new CopyOnWriteArrayList<AccountManageCallback>();
	private final List<PhoneVerifyCallback> phoneCallbacks = new CopyOnWriteArrayList<PhoneVerifyCallback>();
	private AccountProtectCallback protectCallback;
	private AccountRegisterCheckCallback registerCheckCallback;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Remembered accounts, name to password, most recent first. */
	private final LinkedHashMap<String, String> history = new LinkedHashMap<String, String>();
	private String pwd = "";
	private int balance = -1;
	private boolean balanceLoading = false;
	private String findPhone = "";
	private String updateMessage = "";
	private String updateUrl = "";
	private String noticeContent = "";
	private String quickUserName = "";
	private boolean quickPending = false;
	private int error = 0;
	private int wrongPwdTries = 0;

	private AccountManager(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		SharedPreferences prefs = prefs();
		mac = prefs.getString("mac", "");
		parameterString = "&batchId=" + enc(EGameUtils.getFactoryBatchId(this.context));
		try {
			JSONArray list = new JSONArray(prefs.getString("userHistory", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				history.put(item.optString("userName"), item.optString("pwd"));
			}
		} catch (JSONException e) {
			history.clear();
		}
	}

	public static synchronized AccountManager getInstance(Context context) {
		if (instance == null) {
			instance = new AccountManager(context);
		}
		return instance;
	}

	// ---- callback registration ----

	private static <T> void add(List<T> list, T callback) {
		if (callback != null && !list.contains(callback)) {
			list.add(callback);
		}
	}

	public void setAccountLogonCallback(AccountLogonCallback callback) {
		add(logonCallbacks, callback);
	}

	public void removeAccountLogonCallback(AccountLogonCallback callback) {
		logonCallbacks.remove(callback);
	}

	public void setAccountChargeCallback(AccountChargeCallback callback) {
		add(chargeCallbacks, callback);
	}

	public void removeAccountChargeCallback(AccountChargeCallback callback) {
		chargeCallbacks.remove(callback);
	}

	public void setVersionCheckCallback(VersionCheckCallback callback) {
		add(versionCallbacks, callback);
	}

	public void removeVersionCheckCallback(VersionCheckCallback callback) {
		versionCallbacks.remove(callback);
	}

	public void setAccountBindCallback(AccountBindCallback callback) {
		add(accountBindCallback, callback);
	}

	public void removeAccountBindCallback(AccountBindCallback callback) {
		accountBindCallback.remove(callback);
	}

	public void setUpgradeCallback(UpgradeCallback callback) {
		add(upgradeCallbacks, callback);
	}

	public void removeUpgradeCallback(UpgradeCallback callback) {
		upgradeCallbacks.remove(callback);
	}

	public void setSignoffCallback(SignoffCallback callback) {
		add(signoffCallbacks, callback);
	}

	public void setAccountManageCallback(AccountManageCallback callback) {
		add(manageCallbacks, callback);
	}

	public void removeAccountManageCallback(AccountManageCallback callback) {
		manageCallbacks.remove(callback);
	}

	public void setPhoneVerifyCallback(PhoneVerifyCallback callback) {
		add(phoneCallbacks, callback);
	}

	public void removePhoneVerifyCallback(PhoneVerifyCallback callback) {
		phoneCallbacks.remove(callback);
	}

	/** Single slot: the latest dialog replaces an earlier one. */
	public void setAccountProtectCallback(AccountProtectCallback callback) {
		protectCallback = callback;
	}

	/** Single slot: the latest register screen replaces an earlier one. */
	public void setRegisterCheckCallback(AccountRegisterCheckCallback callback) {
		registerCheckCallback = callback;
	}

	public void setOrderInfoCallback(OrderInfoCallback callback) {
		add(orderInfoCallback, callback);
	}

	// ---- request plumbing ----

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String nn(String value) {
		return value == null ? "" : value;
	}

	/** JSON string without JSON null: missing or null gives "". */
	private static String str(JSONObject obj, String key) {
		String value = EGameUtils.getJSONString(obj, key);
		return value == null || "null".equals(value) ? "" : value;
	}

	private String networkError() {
		try {
			return context.getResources().getString(
					EGameUtils.findId(context, "j7_network_error", "string"));
		} catch (Exception e) {
			return "";
		}
	}

	private String session() {
		return "&userId=" + userId + "&sessionId=" + enc(sessionId);
	}

	private String batchId() {
		return enc(EGameUtils.getFactoryBatchId(context));
	}

	private String appVersion() {
		return enc(EGameUtils.getAppVersion(context, context.getPackageName()));
	}

	/**
	 * Sends method with params (each starting with '&') to SERVER_URL or PAY_URL, without cache,
	 * and hands the parsed envelope to reply on the main thread. A network or parse failure
	 * gives ok false with the network error text.
	 */
	private void request(boolean pay, String method, String params, final Reply reply) {
		String url = (pay ? EGameConstants.PAY_URL : EGameConstants.SERVER_URL)
				+ "method=" + method + params;
		GalHttpRequest request = GalHttpRequest.requestWithURL(context, url);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				boolean ok = false;
				String msg = networkError();
				JSONObject data = new JSONObject();
				if (text != null) {
					try {
						JSONObject entries = new JSONObject(text);
						ok = EGameUtils.getJSONInt(entries, "result") == 1;
						msg = str(entries, "msg");
						JSONObject body = entries.optJSONObject("data");
						if (body != null) {
							data = body;
						}
					} catch (JSONException e) {
						EGameUtils.getLog("e", "AccountManager", "bad reply: " + e.getMessage());
					}
				}
				if (reply != null) {
					reply.done(ok, msg, data);
				}
			}
		});
	}

	// ---- device, version, records ----

	/** Device id sent as mac: kept in prefs "mac", created once when missing. */
	public String getMac() {
		if (mac == null || mac.length() == 0) {
			mac = prefs().getString("mac", "");
			if (mac.length() == 0) {
				setMac(UUID.randomUUID().toString().replace("-", ""));
			}
		}
		return mac;
	}

	private void setMac(String value) {
		mac = value;
		prefs().edit().putString("mac", value).commit();
	}

	/** eGameVersionCheck; a null version means failure or no version info. */
	public void versionCheck() {
		request(false, EGameConstants.TYPE_VERSION_CHECK, "&mac=" + enc(getMac()) + "&batchId="
				+ batchId() + "&appVersion=" + appVersion(), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				String serverMac = str(data, "mac");
				if (serverMac.length() > 0 && !serverMac.equals(mac)) {
					setMac(serverMac);
				}
				String version = ok ? str(data, "version") : "";
				for (VersionCheckCallback cb : versionCallbacks) {
					cb.versionChecked(version.length() == 0 ? null : version, str(data, "build"),
							str(data, "apkUrl"), str(data, "desc"));
				}
			}
		});
	}

	/** gameEnforceUpdateUrl; a failure reports upgrade(-1, "", false), i.e. no update. */
	public void isUpgrade() {
		request(false, EGameConstants.TYPE_GAME_EN_FORCE_UPDATE_URL, "&batchId=" + batchId()
				+ "&appVersion=" + appVersion() + "&appVersionCode="
				+ EGameUtils.getLocalAppVersionCode(context, context.getPackageName()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				int forceUpdate = -1;
				String desc = "";
				boolean popup = false;
				if (ok) {
					forceUpdate = data.optInt("forceUpdate", -1);
					desc = str(data, "desc");
					updateMessage = desc;
					updateUrl = str(data, "url");
					noticeContent = str(data, "notice");
					popup = EGameUtils.getJSONInt(data, "isPopup") == 1 && noticeContent.length() > 0;
				}
				for (UpgradeCallback cb : upgradeCallbacks) {
					cb.upgrade(forceUpdate, desc, popup);
				}
			}
		});
	}

	public String getUpdateMessage() {
		return updateMessage;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	/** Reports channel and version once per init; no answer is needed. */
	public void channelVersion() {
		request(false, "channelVersion", "&batchId=" + batchId() + "&appVersion=" + appVersion()
				+ "&mac=" + enc(getMac()), null);
	}

	/** Records one SDK action (J7CurrentApi.ACTION_* codes); no answer is needed. */
	public void SDKActionRecord(int actionType) {
		request(false, "sdkActionRecord", "&actionType=" + actionType + "&mac=" + enc(getMac())
				+ "&userId=" + getUserId() + "&batchId=" + batchId(), null);
	}

	/**
	 * Sends the installed non-system packages, comma separated; may run on any thread. The store
	 * games among them become installed rows, and an update row where the server's version differs.
	 */
	public void syncAppList() {
		StringBuilder packages = new StringBuilder();
		try {
			List<PackageInfo> installed = context.getPackageManager().getInstalledPackages(0);
			for (PackageInfo info : installed) {
				if (info.applicationInfo != null
						&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				if (packages.length() > 0) {
					packages.append(',');
				}
				packages.append(info.packageName);
			}
		} catch (Exception e) {
			EGameUtils.getLog("e", "AccountManager", "package list: " + e.getMessage());
		}
		request(false, EGameConstants.TYPE_SYNC_APP_LIST, "&mac=" + enc(getMac()) + "&userId="
				+ getUserId() + "&packages=" + enc(packages.toString()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				JSONArray list = data.optJSONArray("list");
				DBAdapter db = DBAdapter.getInstance(context);
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					LocalAppBean app = new LocalAppBean();
					app.appId = EGameUtils.getJSONInt(item, "id");
					app.name = str(item, "name");
					app.apkPackage = str(item, "package");
					app.iconUrl = EGameConstants.IMG_URL + str(item, "icon");
					app.apkUrl = EGameConstants.APP_URL + str(item, "app");
					app.apkName = EGameConstants.MEMORY + "games/" + app.name + ".apk";
					app.size = EGameUtils.getJSONInt(item, "size");
					app.grade = EGameUtils.getJSONInt(item, "heat");
					app.share = str(item, "shareContent");
					app.version = EGameUtils.getAppVersion(context, app.apkPackage);
					db.insertInstalledApp(app);
					app.version = str(item, "version");
					if (!app.version.equals(db.getAppVersion(app.appId))) {
						db.insertUpdateApp(app);
					}
				}
			}
		});
	}

	// ---- login and session ----

	/** Copies a login-style data object into the public fields and marks the account logged in. */
	private void fillAccount(JSONObject data, String name, String password) {
		logined = true;
		userId = EGameUtils.getJSONInt(data, "userId");
		userName = str(data, "userName");
		if (userName.length() == 0) {
			userName = nn(name);
		}
		nickName = str(data, "nickName");
		try {
			sex = Integer.parseInt(str(data, "sex").trim());
		} catch (NumberFormatException e) {
			sex = 0;
		}
		photo = EGameUtils.getJSONInt(data, "photo");
		photoUrlString = str(data, "photoUrl");
		phoneNumber = str(data, "phoneNumber");
		isPayPwd = EGameUtils.getJSONInt(data, "isPayPwd");
		isPWDProtection = EGameUtils.getJSONInt(data, "isPWDProtection");
		sessionId = str(data, "sessionId");
		pwd = nn(password);
		balance = -1;
		wrongPwdTries = 0;
		SharedPreferences.Editor editor = prefs().edit();
		editor.putInt("isPayPwd", isPayPwd);
		editor.putInt("isPWDProtection", isPWDProtection);
		editor.putString("photoUrl", photoUrlString);
		editor.putString("lastUser", userName);
		editor.remove("signedOff");
		editor.commit();
		if (pwd.length() > 0) {
			remember(userName, pwd);
		}
	}

	/** Puts name first in the history and persists it. */
	private void remember(String name, String password) {
		if (name == null || name.length() == 0) {
			return;
		}
		LinkedHashMap<String, String> copy = new LinkedHashMap<String, String>(history);
		copy.remove(name);
		history.clear();
		history.put(name, nn(password));
		history.putAll(copy);
		JSONArray list = new JSONArray();
		try {
			for (Map.Entry<String, String> entry : history.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("userName", entry.getKey());
				item.put("pwd", entry.getValue());
				list.put(item);
			}
		} catch (JSONException e) {
			return;
		}
		prefs().edit().putString("userHistory", list.toString()).commit();
	}

	/** accountLogin; login(true, "") or login(false, msg) to every logon callback. */
	public void login(final String name, final String password) {
		request(false, EGameConstants.TYPE_ACCOUNT_LOGIN, "&userName=" + enc(name) + "&pwd="
				+ enc(password) + "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					fillAccount(data, name, password);
				}
				for (AccountLogonCallback cb : logonCallbacks) {
					cb.login(ok, ok ? "" : msg);
				}
			}
		});
	}

	private void reportLogin(boolean ok, String msg) {
		for (AccountLogonCallback cb : logonCallbacks) {
			cb.login(ok, msg);
		}
	}

	/**
	 * Logs in with the last account of this device; without one asks accountCheckRegister
	 * whether the device has an account whose password is remembered, unless the player signed
	 * off since the last login. Ends in login(..).
	 */
	public void registerCheck() {
		String last = prefs().getString("lastUser", "");
		if (last.length() > 0 && nn(history.get(last)).length() > 0) {
			login(last, history.get(last));
			return;
		}
		request(false, EGameConstants.TYPE_ACCOUNT_REG_CHECK, "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				String name = str(data, "userName");
				if (ok && EGameUtils.getJSONInt(data, "isRegister") == 1
						&& nn(history.get(name)).length() > 0 && !prefs().getBoolean("signedOff", false)) {
					login(name, history.get(name));
				} else {
					reportLogin(false, "");
				}
			}
		});
	}

	/** Ends the session; logout(..) always arrives later on the main thread. */
	public void logout() {
		if (!logined) {
			postLogout(true);
			return;
		}
		String params = session();
		logined = false;
		request(false, EGameConstants.TYPE_ACCOUNT_LOGOUT, params, new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				postLogout(ok);
			}
		});
	}

	private void postLogout(final boolean ok) {
		handler.post(new Runnable() {
			public void run() {
				for (AccountLogonCallback cb : logonCallbacks) {
					cb.logout(ok);
				}
			}
		});
	}

	/** Signs off and forgets the auto-login account; signoff(false) leaves the session as it was. */
	public void signoff() {
		if (!logined) {
			prefs().edit().remove("lastUser").putBoolean("signedOff", true).commit();
			postSignoff(true);
			return;
		}
		request(false, EGameConstants.TYPE_ACCOUNT_LOGOUT, session(), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					logined = false;
					prefs().edit().remove("lastUser").putBoolean("signedOff", true).commit();
				}
				postSignoff(ok);
			}
		});
	}

	private void postSignoff(final boolean ok) {
		handler.post(new Runnable() {
			public void run() {
				for (SignoffCallback cb : signoffCallbacks) {
					cb.signoff(ok);
				}
			}
		});
	}

	public boolean isLogined() {
		return logined;
	}

	/** True for an account made by one-click registration, whose password the user never typed. */
	public boolean isGuest() {
		String guest = prefs().getString("guestUser", "");
		return logined && guest.length() > 0 && guest.equals(userName);
	}

	public String getSessionId() {
		return nn(sessionId);
	}

	/** 0 when nobody is logged in. */
	public int getUserId() {
		return logined ? userId : 0;
	}

	public String getUserName() {
		return nn(userName);
	}

	public String getPWD() {
		return pwd;
	}

	public String getNickName() {
		return nn(nickName);
	}

	public int getPhoto() {
		return photo;
	}

	public String getPhotoUrlString() {
		return nn(photoUrlString);
	}

	public int getSex() {
		return sex;
	}

	public String getPhoneNumber() {
		return nn(phoneNumber);
	}

	/** Remembered account names, most recent first; the same order on every call. */
	public List<String> getUserNameHistorys() {
		return new ArrayList<String>(history.keySet());
	}

	public String getHistoryPWD(String name) {
		return nn(history.get(name));
	}

	// ---- registration ----

	/** accountQuickRegister; registerChecked(name) or registerChecked("") on failure. */
	public String getQuickRegisterUserName() {
		quickPending = true;
		request(false, EGameConstants.TYPE_ACCOUNT_QUICK_REGISTER, "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				quickUserName = ok ? str(data, "userName") : "";
				if (registerCheckCallback != null) {
					registerCheckCallback.registerChecked(quickUserName);
				}
			}
		});
		return quickUserName;
	}

	/** accountRegister; on success keeps name and password for getUserName()/getPWD(). */
	public void accountRegister(final String name, String nick, final String password,
			String email, int face, int gender) {
		request(false, EGameConstants.TYPE_ACCOUNT_BIND, "&userName=" + enc(name) + "&pwd="
				+ enc(password) + "&nickName=" + enc(nick) + "&email=" + enc(email) + "&photo="
				+ face + "&sex=" + gender + "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					String registered = str(data, "userName");
					userName = registered.length() > 0 ? registered : nn(name);
					pwd = nn(password);
					prefs().edit().putString("guestUser", quickPending ? userName : "").commit();
				}
				quickPending = false;
				for (AccountManageCallback cb : manageCallbacks) {
					cb.bind(ok, msg);
				}
			}
		});
	}

	// ---- phone ----

	/**
	 * Asks for an SMS code: for a password reset when name is given, for binding the current
	 * account when bindMode, otherwise for registering by phone.
	 */
	public void sendPhoneNumber(String phone, boolean bindMode, String name) {
		String method;
		String params = "&phoneNumber=" + enc(phone);
		if (name != null && name.length() > 0) {
			method = EGameConstants.TYPE_GET_USER_PWD_UPDATE_VALID;
			params += "&userName=" + enc(name);
		} else if (bindMode) {
			method = EGameConstants.TYPE_GET_PHONE_VALID_CODE;
			params += session() + "&userName=" + enc(userName);
		} else {
			method = EGameConstants.TYPE_ACCOUNT_GET_VERIFY_CODE;
		}
		request(false, method, params + "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				for (PhoneVerifyCallback cb : phoneCallbacks) {
					cb.getVerifyCode(ok, msg);
				}
			}
		});
	}

	/**
	 * userBindPhone. An empty extra binds the phone to the current (or just registered) account;
	 * extra with nickName, pwd, email, photo and sex registers a new account by phone. Reports
	 * phoneBind(ok, msg, isRegister).
	 */
	public void bindPhone(final String phone, String code, Map<String, ?> extra) {
		final boolean register = extra != null && !extra.isEmpty();
		StringBuilder params = new StringBuilder("&phoneNumber=" + enc(phone) + "&verifyCode=" + enc(code));
		final String newPwd;
		if (register) {
			String[] keys = { "nickName", "pwd", "email", "photo", "sex" };
			for (String key : keys) {
				Object value = extra.get(key);
				params.append('&').append(key).append('=').append(enc(value == null ? "" : value.toString()));
			}
			newPwd = extra.get("pwd") == null ? "" : extra.get("pwd").toString();
		} else {
			params.append(session()).append("&userName=").append(enc(userName)).append("&pwd=").append(enc(pwd));
			newPwd = pwd;
		}
		params.append("&mac=").append(enc(getMac()));
		request(false, EGameConstants.TYPE_USER_BIND_PHONE, params.toString(), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					if (register) {
						String registered = str(data, "userName");
						userName = registered.length() > 0 ? registered : nn(phone);
						pwd = newPwd;
					}
					phoneNumber = nn(phone);
				}
				for (AccountBindCallback cb : accountBindCallback) {
					cb.phoneBind(ok, msg, register);
				}
			}
		});
	}

	/** getUserBindPhone; success needs a phone of at least 7 digits. */
	public void findPhoneNumber(String name) {
		request(false, EGameConstants.TYPE_GET_USER_BIND_PHONE, "&userName=" + enc(name), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				findPhone = ok ? str(data, "phoneNumber") : "";
				boolean found = ok && findPhone.length() >= 7;
				for (PhoneVerifyCallback cb : phoneCallbacks) {
					cb.findPhoneNumber(found, msg);
				}
			}
		});
	}

	public String getFindPhoneNumber() {
		return findPhone;
	}

	/** userPwdBindValid: sets a new password with an SMS code. */
	public void updatePwd(String phone, final String name, String code, final String newPwd) {
		request(false, EGameConstants.TYPE_USER_PWD_BIND_VALID, "&phoneNumber=" + enc(phone)
				+ "&userName=" + enc(name) + "&verifyCode=" + enc(code) + "&pwd=" + enc(newPwd), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok && history.containsKey(name)) {
					remember(name, newPwd);
				}
				for (PhoneVerifyCallback cb : phoneCallbacks) {
					cb.updatePwd(ok, msg);
				}
			}
		});
	}

	// ---- passwords and profile ----

	/**
	 * Changes the login (pwdType 0) or pay (1) password. false means refused here, with the
	 * reason in getError(); true means the result follows through pwdChanged or chargePWDSetted.
	 */
	public boolean accountPWDChange(String oldPwd, final String newPwd, int pwdType) {
		if (!logined) {
			error = EGameConstants.ERROR_USERNAME_EMPTY;
			return false;
		}
		if (pwdType == 1) {
			if (isPayPwd != 1) {
				error = EGameConstants.ERROR_PWD_NOT_EXIST;
				return false;
			}
			request(true, EGameConstants.TYPE_ACCOUNT_CHARGE_PWD, session() + "&payPwd=" + enc(newPwd)
					+ "&oldPayPwd=" + enc(oldPwd), new Reply() {
				public void done(boolean ok, String msg, JSONObject data) {
					for (AccountManageCallback cb : manageCallbacks) {
						cb.chargePWDSetted(ok, msg);
					}
				}
			});
			return true;
		}
		if (wrongPwdTries >= MAX_PWD_TRIES) {
			error = EGameConstants.ERROR_PWD_LIMIT_TIMES;
			return false;
		}
		if (pwd.length() > 0 && !pwd.equals(oldPwd)) {
			wrongPwdTries++;
			error = EGameConstants.ERROR_PWD_NOT_EQUAL;
			return false;
		}
		request(false, EGameConstants.TYPE_ACCOUNT_PWD_CHANGE, session() + "&oldPwd=" + enc(oldPwd)
				+ "&newPwd=" + enc(newPwd), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					pwd = nn(newPwd);
					wrongPwdTries = 0;
					remember(userName, pwd);
				}
				for (AccountManageCallback cb : manageCallbacks) {
					cb.pwdChanged(ok, msg);
				}
			}
		});
		return true;
	}

	public int getError() {
		return error;
	}

	/** accountPayPwd: sets the first pay password. */
	public void accountChargePWD(String payPwd) {
		request(true, EGameConstants.TYPE_ACCOUNT_CHARGE_PWD, session() + "&payPwd=" + enc(payPwd), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					isPayPwd = 1;
					prefs().edit().putInt("isPayPwd", 1).commit();
				}
				for (AccountManageCallback cb : manageCallbacks) {
					cb.chargePWDSetted(ok, msg);
				}
			}
		});
	}

	/** accountPwdProtect: stores the password-help question and answer. */
	public void accountProtect(String question, String answer) {
		request(false, EGameConstants.TYPE_ACCOUNT_PWD_PROTECT, session() + "&question="
				+ enc(question) + "&answer=" + enc(answer), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					isPWDProtection = 1;
					prefs().edit().putInt("isPWDProtection", 1).commit();
				}
				if (protectCallback != null) {
					protectCallback.setAnswerResult(ok, msg);
				}
			}
		});
	}

	/** accountEdit: updates the profile fields once the server accepts them. */
	public void accountEdit(final String nick, String email, final int face, final String faceUrl,
			final int gender) {
		request(false, EGameConstants.TYPE_ACCOUNT_EDIT, session() + "&nickName=" + enc(nick)
				+ "&email=" + enc(email) + "&photo=" + face + "&photoUrl=" + enc(faceUrl) + "&sex="
				+ gender, new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					nickName = nn(nick);
					photo = face;
					photoUrlString = nn(faceUrl);
					sex = gender;
				}
				for (AccountManageCallback cb : manageCallbacks) {
					cb.edit(ok, msg);
				}
			}
		});
	}

	// ---- balance, charge, pay ----

	/** Returns the last known balance (-1 unknown) and refreshes it through balanceGot. */
	public int getAccountBalance() {
		if (!logined) {
			handler.post(new Runnable() {
				public void run() {
					for (AccountChargeCallback cb : chargeCallbacks) {
						cb.balanceGot(false, balance);
					}
				}
			});
		} else if (!balanceLoading) {
			balanceLoading = true;
			request(true, EGameConstants.TYPE_ACCOUNT_BALANCE, session(), new Reply() {
				public void done(boolean ok, String msg, JSONObject data) {
					balanceLoading = false;
					if (ok) {
						balance = EGameUtils.getJSONInt(data, "balance");
					}
					for (AccountChargeCallback cb : chargeCallbacks) {
						cb.balanceGot(ok, balance);
					}
				}
			});
		}
		return balance;
	}

	private String order(String orderSerial, String productName, String productDesc,
			int productPrice, int productId) {
		return "&orderSerial=" + enc(orderSerial) + "&productName=" + enc(productName)
				+ "&productDesc=" + enc(productDesc) + "&productPrice=" + productPrice
				+ "&productId=" + productId + "&mac=" + enc(getMac()) + "&batchId=" + batchId();
	}

	/**
	 * Third-party charge (payType AP, MO9 or UPOP): alipay(msg, orderInfo, sign, type) hands the
	 * order to the pay app. A failure gives alipay(msg, "", "", "") and chargeResult(false, ..).
	 */
	public void accountCharge(int amount, final String payType, String orderSerial,
			String productName, String productDesc, int productPrice, int productId) {
		request(true, EGameConstants.TYPE_ACCOUNT_CHARGE, session() + "&amount=" + amount
				+ "&payType=" + enc(payType) + order(orderSerial, productName, productDesc,
				productPrice, productId), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				String type = str(data, "type");
				if (type.length() == 0) {
					type = nn(payType);
				}
				for (AccountChargeCallback cb : chargeCallbacks) {
					if (ok) {
						cb.alipay(msg, str(data, "orderInfo"), str(data, "sign"), type);
					} else {
						cb.alipay(msg, "", "", "");
						cb.chargeResult(false, balance, msg);
					}
				}
			}
		});
	}

	/** Prepaid-card charge: chargeResult(ok, balance, msg). */
	public void accountCharge(int amount, String cardNum, String cardPwd, String payCardType,
			String orderSerial, String productName, String productDesc, int productPrice,
			int productId) {
		request(true, EGameConstants.TYPE_ACCOUNT_CHARGE, session() + "&amount=" + amount
				+ "&cardNum=" + enc(cardNum) + "&cardPwd=" + enc(cardPwd) + "&payCardType="
				+ enc(payCardType) + order(orderSerial, productName, productDesc, productPrice,
				productId), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok && data.has("balance")) {
					balance = EGameUtils.getJSONInt(data, "balance");
				}
				for (AccountChargeCallback cb : chargeCallbacks) {
					cb.chargeResult(ok, balance, msg);
				}
			}
		});
	}

	/** payToApp: pays a product from the balance; payResult(ok, newBalance, msg). */
	public void accountPay(int productId, String chargePwd, int productPrice, String orderSerial,
			String productDesc) {
		request(true, EGameConstants.TYPE_PAY_TO_APP, session() + "&productId=" + productId
				+ "&payPwd=" + enc(chargePwd) + "&amount=" + productPrice + "&orderSerial="
				+ enc(orderSerial) + "&productDesc=" + enc(productDesc) + "&mac=" + enc(getMac())
				+ "&batchId=" + batchId(), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok && data.has("balance")) {
					balance = EGameUtils.getJSONInt(data, "balance");
				}
				for (AccountChargeCallback cb : chargeCallbacks) {
					cb.payResult(ok, balance, msg);
				}
			}
		});
	}

	/** Passes a locally known pay outcome to every charge callback as payResult. */
	public void isPaySuccess(boolean success, String desc) {
		for (AccountChargeCallback cb : chargeCallbacks) {
			cb.payResult(success, balance, nn(desc));
		}
	}

	// ---- 360 ----

	public String getMiddleId() {
		return nn(middleId);
	}

	/**
	 * get360UserBind: binds the 360 user to an account (mark "auto" creates one) and logs it in;
	 * manualAccountBind(ok, msg).
	 */
	public void bindAccount(final String account, final String password, String mark) {
		request(false, EGameConstants.TYPE_GET_360_USER_BIND, "&qhUserId=" + enc(middleId)
				+ "&qhUserName=" + enc(middleUserName) + "&userName=" + enc(account) + "&pwd="
				+ enc(password) + "&mark=" + enc(mark) + "&mac=" + enc(getMac()), new Reply() {
			public void done(boolean ok, String msg, JSONObject data) {
				if (ok) {
					fillAccount(data, account, password);
				}
				for (AccountBindCallback cb : accountBindCallback) {
					cb.manualAccountBind(ok, msg);
				}
			}
		});
	}

	/** Account names offered for binding, from prefs "bindUserList" (space separated). */
	public List<String> getBindUserNameHistorys() {
		List<String> names = new ArrayList<String>();
		for (String name : prefs().getString("bindUserList", "").split(" ")) {
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names;
	}

	private void reportBind(boolean success, String msg) {
		for (AccountBindCallback cb : accountBindCallback) {
			cb.accountBind(success, msg, false);
		}
	}

	public void loginSuccess() {
		reportBind(true, "");
	}

	public void loginCancel() {
		reportBind(false, "loginCancel");
	}

	public void loginFail() {
		reportBind(false, "loginFail");
	}
}
