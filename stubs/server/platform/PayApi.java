/*
 * Stand-in platform server, part 2: balances, prepaid cards, third-party charges, pay to app and pay history. Billing never answers paid on its own: only a test's own call credits a balance or marks a charge paid.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayApi {

	private final PlatformServer server;
	/** Pay history rows per user name, oldest first. */
	private final Map<String, List<JSONObject>> trans = new LinkedHashMap<String, List<JSONObject>>();
	/** Third-party charge orders by invoice number; each is also its user's history row. */
	private final Map<Integer, JSONObject> orders = new LinkedHashMap<Integer, JSONObject>();
	private int nextInvoice = 100001;

	PayApi(PlatformServer server) {
		this.server = server;
	}

	/** Test only: adds amount (fen) to the user's balance. */
	public void credit(String userName, int amount) throws JSONException {
		JSONObject a = server.accounts.accounts.get(userName);
		a.put("balance", a.getInt("balance") + amount);
	}

	/** Test only: marks a third-party charge order paid and credits its amount. */
	public void markPaid(int invoice) throws JSONException {
		JSONObject row = orders.get(invoice);
		row.put("flag", "成功").put("reason", "");
		credit(row.getString("user"), row.getInt("amount"));
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		if ("getChargeCardInfo".equals(method)) {
			return PlatformServer.ok(PlatformServer.list(server.data.getJSONArray("cards")));
		} else if ("queryUsertTrans".equals(method)) {
			return history(p);
		} else if ("accountChargeResponse".equals(method)) {
			// The client's own report of a pay app's answer never counts as payment.
			return PlatformServer.ok(new JSONObject());
		} else if (!"accountBalance".equals(method) && !"accountPayPwd".equals(method)
				&& !"accountCharge".equals(method) && !"payToApp".equals(method)) {
			return null;
		}
		JSONObject a = server.accounts.session(p);
		if (a == null) {
			return PlatformServer.fail("登录已失效，请重新登录");
		}
		if ("accountBalance".equals(method)) {
			return PlatformServer.ok(new JSONObject().put("balance", a.getInt("balance")));
		} else if ("accountPayPwd".equals(method)) {
			String pwd = p.get("payPwd");
			if (p.containsKey("oldPayPwd") && !a.getString("payPwd").equals(p.get("oldPayPwd"))) {
				return PlatformServer.fail("原支付密码错误");
			}
			if (pwd == null || pwd.length() < 6 || pwd.length() > 18) {
				return PlatformServer.fail("支付密码应为6到18位");
			}
			a.put("payPwd", pwd).put("isPayPwd", 1);
			return PlatformServer.ok(new JSONObject());
		} else if ("payToApp".equals(method)) {
			int amount = Integer.parseInt(p.get("amount"));
			if (a.getInt("isPayPwd") != 1 || !a.getString("payPwd").equals(p.get("payPwd"))) {
				return PlatformServer.fail("支付密码错误");
			}
			if (amount <= 0 || a.getInt("balance") < amount) {
				return PlatformServer.fail("乐卷余额不足");
			}
			a.put("balance", a.getInt("balance") - amount);
			row(a, p.get("orderSerial"), amount, "乐卷支付", "成功", "");
			return PlatformServer.ok(new JSONObject().put("balance", a.getInt("balance")));
		}
		int amount = Integer.parseInt(p.get("amount"));
		if (p.containsKey("cardNum")) {
			// No card issuer is reachable, so every prepaid card is refused.
			String msg = "充值卡验证失败，请核对卡号和密码";
			row(a, p.get("orderSerial"), amount, "充值卡充值", "失败", msg);
			return PlatformServer.fail(msg);
		}
		String type = p.get("payType");
		if (!"AP".equals(type) && !"MO9".equals(type) && !"UPOP".equals(type)) {
			return PlatformServer.fail("不支持的支付方式");
		}
		int invoice = nextInvoice++;
		orders.put(invoice, row(a, String.valueOf(invoice), amount, type + "充值", "未支付", "等待支付结果"));
		String notify = "http://127.0.0.1:" + PlatformServer.PORT + "/egameapi?method=accountChargeResponse";
		String info;
		if ("MO9".equals(type)) {
			info = "http://127.0.0.1:" + PlatformServer.PORT + "/egameapi?method=mo9Pay&invoice="
					+ invoice + "&notify_url=" + notify + "&amount=" + amount;
		} else if ("AP".equals(type)) {
			info = "partner=\"stand-in\"&out_trade_no=\"" + invoice + "\"&subject=\""
					+ p.get("productName") + "\"&total_fee=\"" + amount / 100.0
					+ "\"&notify_url=\"" + notify + "\"";
		} else {
			info = "<?xml version='1.0' encoding='UTF-8'?><upomp application='LanchPay.Req'>"
					+ "<merchantId>stand-in</merchantId><merchantOrderId>" + invoice
					+ "</merchantOrderId><merchantOrderTime>" + now("yyyyMMddHHmmss")
					+ "</merchantOrderTime><merchantOrderAmt>" + amount
					+ "</merchantOrderAmt></upomp>";
		}
		return PlatformServer.ok(new JSONObject().put("orderInfo", info).put("sign", "")
				.put("type", type));
	}

	/** One page of the user's history, newest first. */
	private String history(Map<String, String> p) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : server.accounts.accounts.values()) {
			if (String.valueOf(a.getInt("userId")).equals(p.get("userId"))
					&& trans.containsKey(a.getString("userName"))) {
				rows = trans.get(a.getString("userName"));
			}
		}
		int size = Integer.parseInt(p.get("pageSize"));
		int from = (Integer.parseInt(p.get("pageNo")) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = rows.size() - 1 - from; i >= 0 && i > rows.size() - 1 - from - size; i--) {
			JSONObject r = rows.get(i);
			page.put(new JSONObject().put("orderId", r.getString("orderId"))
					.put("amount", String.valueOf(r.getInt("amount"))).put("ctime", r.getString("ctime"))
					.put("type", r.getString("type")).put("flag", r.getString("flag"))
					.put("reason", r.getString("reason")));
		}
		return PlatformServer.ok(new JSONObject().put("size", rows.size()).put("list", page));
	}

	private JSONObject row(JSONObject a, String orderId, int amount, String type, String flag,
			String reason) throws JSONException {
		String user = a.getString("userName");
		if (!trans.containsKey(user)) {
			trans.put(user, new ArrayList<JSONObject>());
		}
		JSONObject row = new JSONObject().put("user", user)
				.put("orderId", orderId == null || orderId.length() == 0 ? "-" : orderId)
				.put("amount", amount).put("ctime", now("yyyy-MM-dd HH:mm:ss")).put("type", type)
				.put("flag", flag).put("reason", reason);
		trans.get(user).add(row);
		return row;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
