/*
 * Stand-in platform server, part 3: the game catalogue, game details, avatars, images and the download files, from data.json.
 * Catalogue content is data.json "games"; images are generated PNGs of one colour computed from
 * their name, and download files are bytes computed from their file name.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StoreApi {

	/** Where the stand-in serves its own images and files. */
	static final String SELF = "http://127.0.0.1:" + PlatformServer.PORT + "/egameapi?method=";

	private final PlatformServer server;

	StoreApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		JSONArray games = server.data.getJSONArray("games");
		if ("recommendList".equals(method) || "recommendTopList".equals(method)) {
			int size = num(p.get("pageSize"), 10);
			int from = (num(p.get("pageNo"), 1) - 1) * size;
			JSONArray page = new JSONArray();
			for (int i = from; i < games.length() && i < from + size; i++) {
				page.put(item(games.getJSONObject(i)));
				if ("recommendTopList".equals(method)) {
					// The carousel shows each game's banner.
					page.getJSONObject(page.length() - 1).put("icon",
							SELF + "image&name=" + games.getJSONObject(i).getString("package") + ".banner");
				}
			}
			return PlatformServer.ok(PlatformServer.list(page).put("size", games.length()));
		} else if ("appDetail".equals(method)) {
			JSONObject game = find(games, "id", p.get("appId"));
			if (game == null) {
				return PlatformServer.fail("游戏不存在");
			}
			JSONObject data = item(game);
			data.put("appSize", data.getInt("size"));
			for (int i = 1; i <= 3; i++) {
				data.put("pic" + i, SELF + "image&name=" + game.getString("package") + ".pic" + i);
			}
			return PlatformServer.ok(data);
		} else if ("appInstalledListSync".equals(method)) {
			// The store games among the installed packages, with their latest version.
			List<String> installed = Arrays.asList(String.valueOf(p.get("packages")).split(","));
			JSONArray found = new JSONArray();
			for (int i = 0; i < games.length(); i++) {
				if (installed.contains(games.getJSONObject(i).optString("package"))) {
					found.put(item(games.getJSONObject(i)));
				}
			}
			return PlatformServer.ok(PlatformServer.list(found));
		} else if ("getAvatarList".equals(method)) {
			JSONObject data = new JSONObject();
			for (String sex : new String[] { "male", "female" }) {
				JSONArray avatars = new JSONArray();
				for (int i = 1; i <= 6; i++) {
					avatars.put(new JSONObject().put("avatarId", i)
							.put("url", SELF + "image&name=" + sex + i));
				}
				data.put(sex + "List", avatars);
			}
			return PlatformServer.ok(data);
		}
		return null;
	}

	/**
	 * Answers the binary methods: image (a PNG) and downloadApp / downloadPlatform (the file,
	 * honouring "Range: bytes=n-" with 206). False for any other method.
	 */
	boolean serve(HttpExchange exchange, Map<String, String> p) throws IOException {
		String method = p.get("method");
		byte[] body;
		if ("image".equals(method)) {
			body = png(String.valueOf(p.get("name")));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else if ("downloadApp".equals(method) || "downloadPlatform".equals(method)) {
			body = file(String.valueOf(p.get("fileName")));
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		} else {
			return false;
		}
		int status = 200;
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Math.min(num(range.substring(6, range.length() - 1), 0), body.length);
			if (from > 0) {
				status = 206;
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
		}
		exchange.sendResponseHeaders(status, body.length - from);
		OutputStream out = exchange.getResponseBody();
		out.write(body, from, body.length - from);
		out.close();
		return true;
	}

	/** A list item: the game with its icon URL and size made from its package and file. */
	static JSONObject item(JSONObject game) throws JSONException {
		JSONObject item = new JSONObject(game.toString());
		item.put("icon", SELF + "image&name=" + game.getString("package"));
		item.put("size", file(game.getString("app")).length);
		return item;
	}

	/** The bytes of a download file: 200 to 400 KB, all computed from its name. */
	static byte[] file(String name) {
		int seed = name.hashCode();
		byte[] bytes = new byte[200 * 1024 + Math.abs(seed % (200 * 1024))];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (seed + i * 31 + (i >> 8));
		}
		return bytes;
	}

	/** A 96x96 PNG of one colour computed from the name. */
	static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}
}
