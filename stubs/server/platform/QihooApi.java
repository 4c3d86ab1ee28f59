/*
 * Stand-in platform server, part 6: the 360 login code exchange, account bind and Qihoo orders.
 * A code comes from the 360 SDK stand-in as "qh-<hash>-<time>"; the hash names the 360 user, so
 * one device is one 360 user. Qihoo orders are never paid: the client's pay report is only logged.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class QihooApi {

	private final PlatformServer server;

	/** A test's choice of the 360 user id that every code belongs to; null derives it from the code. */
	public String qhUser;
	/** A test's choice of the 360 user name; null derives it from the id. */
	public String qhName;
	/** Platform account name bound to each 360 user id. */
	public final Map<String, String> bound = new LinkedHashMap<String, String>();
	/** 360 user name of each 360 user id that has exchanged a code. */
	final Map<String, String> qhUsers = new LinkedHashMap<String, String>();
	/** 360 user id of each access token handed out. */
	final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** Qihoo orders by appOrderId, with the pay reports the client sent ("reports"). */
	public final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final Set<String> usedCodes = new HashSet<String>();
	private int nextOrder = 1;

	QihooApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		if ("get360TokenInfo".equals(method)) {
			String code = p.get("code");
			if (code == null || !code.matches("qh-[0-9a-f]{1,8}-[0-9a-f]+") || !usedCodes.add(code)) {
				return PlatformServer.fail("360授权码无效");
			}
			String id = qhUser != null ? qhUser : String.valueOf(Long.parseLong(code.split("-")[1], 16));
			qhUsers.put(id, qhName != null ? qhName : "360用户" + id);
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, id);
			JSONObject a = server.accounts.accounts.get(bound.get(id));
			JSONObject data;
			if (a != null) {
				a.put("sessionId", UUID.randomUUID().toString());
				data = AccountApi.profile(a).put("loginStatus", 1);
			} else {
				// The device's platform accounts are offered for binding.
				JSONArray names = new JSONArray();
				String mine = server.accounts.deviceUsers.get(p.get("mac"));
				if (mine != null) {
					names.put(mine);
				}
				data = new JSONObject().put("loginStatus", 0).put("userNameList", names);
			}
			return PlatformServer.ok(data.put("qhUserId", id).put("qhUserName", qhUsers.get(id))
					.put("accessToken", token).put("refreshToken", "r" + token));
		} else if ("get360UserBind".equals(method)) {
			String id = p.get("qhUserId");
			if (!qhUsers.containsKey(id)) {
				return PlatformServer.fail("360账号未登录");
			}
			JSONObject a;
			if ("auto".equals(p.get("mark"))) {
				a = server.accounts.register("qh" + id + "_" + (bound.size() + 1),
						UUID.randomUUID().toString().substring(0, 8), p.get("mac"));
			} else {
				a = server.accounts.accounts.get(p.get("userName"));
				if (a == null || !a.getString("pwd").equals(p.get("pwd"))) {
					return PlatformServer.fail("用户名或密码错误");
				}
			}
			bound.put(id, a.getString("userName"));
			a.put("sessionId", UUID.randomUUID().toString());
			return PlatformServer.ok(AccountApi.profile(a));
		} else if ("payToAppByQihoo".equals(method)) {
			String id = tokens.get(p.get("accessToken"));
			int amount = parse(p.get("amount"));
			if (id == null || !id.equals(p.get("qhUserId"))) {
				return PlatformServer.fail("360账号未登录");
			} else if (amount <= 0) {
				return PlatformServer.fail("金额错误");
			}
			String orderId = "QH" + (100000 + nextOrder++);
			JSONObject order = new JSONObject().put("appOrderId", orderId)
					.put("userId", p.get("userId")).put("qhUserId", id).put("amount", amount)
					.put("merOrderId", p.get("merOrderId")).put("productId", p.get("appId"))
					.put("paid", false).put("reports", new JSONArray());
			orders.put(orderId, order);
			return PlatformServer.ok(new JSONObject().put("accessToken", p.get("accessToken"))
					.put("refreshToken", p.get("refreshToken")).put("qhUserId", id)
					.put("qhUserName", qhUsers.get(id)).put("amount", String.valueOf(amount))
					.put("rate", "10").put("productName", p.get("merRemark"))
					.put("productId", p.get("appId")).put("appUid", p.get("userId"))
					.put("notifyUri", "http://127.0.0.1:" + PlatformServer.PORT
							+ "/egameapi?method=qihooPayNotify")
					.put("ext1", p.get("merOrderId")).put("ext2", "").put("appOrderId", orderId));
		} else if ("payToAppByQihooCallBack".equals(method)) {
			// The client's own report of the 360 pay screen: logged, never taken as payment.
			JSONObject order = orders.get(p.get("orderId"));
			if (order == null) {
				return PlatformServer.fail("订单不存在");
			}
			order.getJSONArray("reports").put(p.get("errorCode") + " " + p.get("errorMsg"));
			return PlatformServer.ok(new JSONObject().put("orderId", p.get("orderId"))
					.put("paid", order.getBoolean("paid")));
		}
		return null;
	}

	private static int parse(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
