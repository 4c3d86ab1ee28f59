/*
 * Stand-in platform server, part 1: accounts kept in memory (register, login, sessions, device
 * accounts). The other parts look accounts up here.
 */
package platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AccountApi {

	/** Accounts by user name; each holds its password, profile, balance and session. */
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** User names registered from each device (mac). */
	final Map<String, String> deviceUsers = new LinkedHashMap<String, String>();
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
		}
		return null;
	}
}
