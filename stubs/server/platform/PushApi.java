/*
 * Stand-in platform server, part 5: push periods, device info, the push messages and the
 * exception-log upload. Periods and messages come from data.json "push", which a test may change
 * before its run.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushApi {

	private final PlatformServer server;

	/** putDeviceInfo requests as sent, by mac. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	/** Exception-log uploads received: each form part by name (text parts and the "elog" file). */
	public final List<Map<String, byte[]>> logs = new CopyOnWriteArrayList<Map<String, byte[]>>();

	PushApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		if ("uploadExceptionLog".equals(method)) {
			Map<String, byte[]> parts = multipart(posted);
			if (!parts.containsKey("elog")) {
				return PlatformServer.fail("没有日志文件");
			}
			logs.add(parts);
			return PlatformServer.ok(new JSONObject());
		}
		// Every request passes through here: "push" is read only for the push methods.
		JSONObject push = server.data.optJSONObject("push");
		if ("getPushPeriod".equals(method)) {
			return PlatformServer.ok(PlatformServer.list(push.getJSONArray("periods")));
		} else if ("putDeviceInfo".equals(method)) {
			devices.put(String.valueOf(p.get("mac")), p);
			return PlatformServer.ok(new JSONObject());
		} else if ("needLoginPushMessage".equals(method)) {
			// type 1 is the platform build, 2 a game with the SDK.
			String msg = push.optString("1".equals(p.get("type")) ? "platformLogin" : "gameLogin");
			return msg.length() == 0 ? PlatformServer.fail("") : PlatformServer.ok(new JSONObject().put("msg", msg));
		} else if ("needAppPushMessage".equals(method)) {
			return items(push.getJSONArray("apps"), p);
		} else if ("needUpdatePushMessage".equals(method)) {
			return items(push.getJSONArray("updates"), p);
		} else if ("activityPushMessage".equals(method)) {
			return items(push.getJSONArray("activities"), p);
		}
		return null;
	}

	/** At most maxNum of the items; nothing to push is a failure, which shows no notification. */
	private static String items(JSONArray all, Map<String, String> p) throws JSONException {
		int max = p.containsKey("maxNum") ? Integer.parseInt(p.get("maxNum")) : all.length();
		JSONArray some = new JSONArray();
		for (int i = 0; i < all.length() && i < max; i++) {
			some.put(all.get(i));
		}
		return some.length() == 0 ? PlatformServer.fail("") : PlatformServer.ok(PlatformServer.list(some));
	}

	/** The parts of a multipart/form-data body by name; the boundary is its first line. */
	static Map<String, byte[]> multipart(byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		try {
			String text = new String(body, "ISO-8859-1");
			int eol = text.indexOf("\r\n");
			if (!text.startsWith("--") || eol < 0) {
				return parts;
			}
			String delimiter = "\r\n" + text.substring(0, eol);
			for (String part : ("\r\n" + text).split(java.util.regex.Pattern.quote(delimiter))) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (head < 0 || name < 0 || name > head) {
					continue;
				}
				String key = part.substring(name + 6, part.indexOf('"', name + 6));
				parts.put(key, part.substring(head + 4).getBytes("ISO-8859-1"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return parts;
	}
}
