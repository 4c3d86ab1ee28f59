/*
 * Stand-in platform server, part 4: articles, article pages and the game and article comments, from data.json and what was posted.
 */
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArticleApi {

	private final PlatformServer server;
	/** Comments posted since the start, newest first; each carries its appId or articleId. */
	public final List<JSONObject> added = new CopyOnWriteArrayList<JSONObject>();
	private int nextCommentId = 1001;

	ArticleApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		if ("articleList".equals(method) || "articleTopList".equals(method)) {
			JSONArray found = new JSONArray();
			JSONArray all = server.data.getJSONObject("articles").getJSONArray("list");
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				if (String.valueOf(a.getInt("type")).equals(p.get("type"))
						&& (p.get("appId") == null || p.get("appId").equals(String.valueOf(a.getInt("appId"))))
						&& (a.optBoolean("top") || "articleList".equals(method))) {
					found.put(a);
				}
			}
			return page(found, p);
		} else if ("articlePage".equals(method)) {
			JSONObject a = article(p.get("articleId"));
			if (a == null) {
				return "<!DOCTYPE html><html><body><p>资讯不存在</p></body></html>";
			}
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.getString("title")
					+ "</title></head><body><h3>" + a.getString("title") + "</h3><p>" + a.getString("ctime")
					+ "</p><p>" + a.getString("content") + "</p></body></html>";
		} else if ("appCommentList".equals(method) || "articleCommentList".equals(method)) {
			String key = "appCommentList".equals(method) ? "appId" : "articleId";
			JSONArray found = new JSONArray();
			for (JSONObject c : added) {
				if (p.get(key) != null && p.get(key).equals(c.optString(key))) {
					found.put(c);
				}
			}
			JSONArray all = server.data.getJSONObject("articles").getJSONArray("comments");
			for (int i = 0; i < all.length(); i++) {
				if (p.get(key) != null && p.get(key).equals(all.getJSONObject(i).optString(key))) {
					found.put(all.getJSONObject(i));
				}
			}
			return page(found, p);
		} else if ("addAppComment".equals(method) || "addArticleComment".equals(method)) {
			String key = "addAppComment".equals(method) ? "appId" : "articleId";
			String content = p.get("content");
			if (content == null || content.trim().length() == 0) {
				return PlatformServer.fail("评论内容不能为空");
			}
			if ("articleId".equals(key) && article(p.get(key)) == null) {
				return PlatformServer.fail("资讯不存在");
			}
			JSONObject user = null;
			for (JSONObject a : server.accounts.accounts.values()) {
				if (String.valueOf(a.getInt("userId")).equals(p.get("userId"))) {
					user = a;
				}
			}
			JSONObject c = new JSONObject().put("id", nextCommentId++).put(key, p.get(key))
					.put("grade", Integer.parseInt(p.get("grade"))).put("content", content)
					.put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
					.put("nickName", user == null ? "游客" : user.getString("nickName"))
					.put("photo", user == null ? 0 : user.getInt("photo"))
					.put("photoUrl", user == null ? "" : user.getString("photoUrl"));
			added.add(0, c);
			return PlatformServer.ok(new JSONObject().put("id", c.getInt("id")));
		}
		return null;
	}

	private JSONObject article(String id) throws JSONException {
		JSONArray all = server.data.getJSONObject("articles").getJSONArray("list");
		for (int i = 0; i < all.length(); i++) {
			if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** One page (pageNo, pageSize) of the items, with the total as size. */
	private static String page(JSONArray items, Map<String, String> p) throws JSONException {
		int size = Integer.parseInt(p.get("pageSize"));
		int from = (Integer.parseInt(p.get("pageNo")) - 1) * size;
		JSONArray list = new JSONArray();
		for (int i = Math.max(from, 0); i < items.length() && i < from + size; i++) {
			list.put(items.get(i));
		}
		return PlatformServer.ok(new JSONObject().put("size", items.length()).put("list", list));
	}
}
