/*
 * Stand-in platform server, part 1: accounts kept in memory (register, login, sessions, device
 * accounts). The other parts look accounts up here.
 */
package platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;


public class AccountApi {

	/** Accounts by user name; each holds its password, profile, balance and session. */
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** User names registered from each device (mac). */
	final Map<String, String> deviceUsers = new LinkedHashMap<String, String>();
	/** The SMS code last sent to each phone; a test reads it as the user reads the SMS. */
	public final Map<String, String> codes = new LinkedHashMap<String, String>();
	private final Random random = new Random();
	private int nextUserId = 10001;

	/** Creates an account; null when the name is taken. */
	public JSONObject register(String name, String pwd, String mac) throws JSONException {
		if (accounts.containsKey(name)) {
			return null;
		}
		JSONObject a = new JSONObject().put("userId", nextUserId++).put("userName", name)
				.put("pwd", pwd).put("nickName", name).put("sex", "1").put("photo", 1)
				.put("photoUrl", "").put("phoneNumber", "").put("isPayPwd", 0)
				.put("isPWDProtection", 0).put("payPwd", "").put("balance", 0)
				.put("sessionId", "");
		accounts.put(name, a);
		if (mac != null) {
			deviceUsers.put(mac, name);
		}
		return a;
	}

	/** The account whose userId and sessionId the request carries, or null. */
	public JSONObject session(Map<String, String> p) {
		for (JSONObject a : accounts.values()) {
			if (String.valueOf(a.optInt("userId")).equals(p.get("userId"))
					&& a.optString("sessionId").length() > 0
					&& a.optString("sessionId").equals(p.get("sessionId"))) {
				return a;
			}
		}
		return null;
	}

	/** What a login answers: the account without its passwords and balance. */
	static JSONObject profile(JSONObject a) throws JSONException {
		JSONObject data = new JSONObject(a.toString());
		data.remove("pwd");
		data.remove("payPwd");
		data.remove("balance");
		return data;
	}

	String answer(String method, Map<String, String> p) throws JSONException {
		if ("accountLogin".equals(method)) {
			JSONObject a = accounts.get(p.get("userName"));
			if (a == null || !a.getString("pwd").equals(p.get("pwd"))) {
				return PlatformServer.fail("用户名或密码错误");
			}
			a.put("sessionId", UUID.randomUUID().toString());
			return PlatformServer.ok(profile(a));
		} else if ("accountRegister".equals(method)) {
			JSONObject a = register(p.get("userName"), p.get("pwd"), p.get("mac"));
			if (a == null) {
				return PlatformServer.fail("该用户名已被注册");
			}
			return PlatformServer.ok(new JSONObject().put("userId", a.getInt("userId"))
					.put("userName", a.getString("userName")));
		} else if ("accountQuickRegister".equals(method)) {
			String name = "j7" + (100000 + nextUserId);
			return PlatformServer.ok(new JSONObject().put("userName", name));
		} else if ("accountCheckRegister".equals(method)) {
			String name = deviceUsers.get(p.get("mac"));
			return PlatformServer.ok(new JSONObject().put("isRegister", name == null ? 0 : 1)
					.put("userName", name == null ? "" : name));
		} else if ("accountLogout".equals(method)) {
			JSONObject a = session(p);
			if (a != null) {
				a.put("sessionId", "");
			}
			return PlatformServer.ok(new JSONObject());
		} else if ("accountGetVerifyCode".equals(method) || "getPhoneValidCode".equals(method)) {
			String phone = p.get("phoneNumber");
			if (owner(phone) != null) {
				return PlatformServer.fail("该手机号已绑定其他账号");
			}
			return sendCode(phone);
		} else if ("getUserPwdUpdateValid".equals(method)) {
			JSONObject a = accounts.get(p.get("userName"));
			if (a == null || !a.getString("phoneNumber").equals(p.get("phoneNumber"))) {
				return PlatformServer.fail("手机号与账号不符");
			}
			return sendCode(p.get("phoneNumber"));
		} else if ("userBindPhone".equals(method)) {
			return bindPhone(p);
		} else if ("getUserBindPhone".equals(method)) {
			JSONObject a = accounts.get(p.get("userName"));
			if (a == null) {
				return PlatformServer.fail("该账号不存在");
			} else if (a.getString("phoneNumber").length() == 0) {
				return PlatformServer.fail("该账号未绑定手机，请联系客服");
			}
			return PlatformServer.ok(new JSONObject().put("phoneNumber", a.getString("phoneNumber")));
		} else if ("userPwdBindValid".equals(method)) {
			JSONObject a = accounts.get(p.get("userName"));
			String phone = p.get("phoneNumber");
			if (a == null || !a.getString("phoneNumber").equals(phone)) {
				return PlatformServer.fail("手机号与账号不符");
			} else if (!checkCode(phone, p.get("verifyCode"))) {
				return PlatformServer.fail("验证码错误");
			}
			a.put("pwd", p.get("pwd"));
			return PlatformServer.ok(new JSONObject());
		}
		return sessionAnswer(method, p);
	}

	/** Methods of a logged-in account: profile, login password, password question. */
	private String sessionAnswer(String method, Map<String, String> p) throws JSONException {
		if (!"accountEdit".equals(method) && !"accountPwdChange".equals(method)
				&& !"accountPwdProtect".equals(method)) {
			return null;
		}
		JSONObject a = session(p);
		if (a == null) {
			return PlatformServer.fail("登录已失效，请重新登录");
		}
		if ("accountEdit".equals(method)) {
			a.put("nickName", p.get("nickName")).put("sex", p.get("sex"))
					.put("photo", Integer.parseInt(p.get("photo"))).put("photoUrl", p.get("photoUrl"));
		} else if ("accountPwdChange".equals(method)) {
			if (!a.getString("pwd").equals(p.get("oldPwd"))) {
				return PlatformServer.fail("原密码错误");
			}
			a.put("pwd", p.get("newPwd"));
		} else {
			a.put("question", p.get("question")).put("answer", p.get("answer")).put("isPWDProtection", 1);
			return new JSONObject().put("result", 1).put("msg", "密保问题设置成功").toString();
		}
		return PlatformServer.ok(new JSONObject());
	}

	/**
	 * userBindPhone: with a pwd and no account name it registers the phone as a new account;
	 * otherwise it binds the phone to the session's account, or to the named account whose
	 * password matches (just registered, not yet logged in).
	 */
	private String bindPhone(Map<String, String> p) throws JSONException {
		String phone = p.get("phoneNumber");
		if (!checkCode(phone, p.get("verifyCode"))) {
			return PlatformServer.fail("验证码错误");
		}
		JSONObject a = session(p);
		if (a == null && p.containsKey("userName")) {
			a = accounts.get(p.get("userName"));
			if (a == null || !a.getString("pwd").equals(p.get("pwd"))) {
				return PlatformServer.fail("账号或密码错误");
			}
		}
		if (a == null) {
			a = register(phone, p.get("pwd"), p.get("mac"));
			if (a == null) {
				return PlatformServer.fail("该手机号已注册");
			}
			a.put("nickName", p.get("nickName")).put("sex", p.get("sex"));
		}
		a.put("phoneNumber", phone);
		codes.remove(phone);
		return PlatformServer.ok(new JSONObject().put("userId", a.getInt("userId"))
				.put("userName", a.getString("userName")));
	}

	/** The account the phone is bound to, or null. */
	private JSONObject owner(String phone) throws JSONException {
		for (JSONObject a : accounts.values()) {
			if (a.getString("phoneNumber").equals(phone)) {
				return a;
			}
		}
		return null;
	}

	private String sendCode(String phone) throws JSONException {
		if (phone == null || !phone.matches("1[0-9]{10}")) {
			return PlatformServer.fail("手机号格式不正确");
		}
		codes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
		return new JSONObject().put("result", 1).put("msg", "验证码已发送").toString();
	}

	private boolean checkCode(String phone, String code) {
		return phone != null && code != null && code.equals(codes.get(phone));
	}
}
