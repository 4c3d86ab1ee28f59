/*
 * Stand-in platform server, part 4: articles, article pages and the game and article comments, from data.json and what was posted.
 */
package platform;

import org.json.JSONException;

import java.util.Map;

public class ArticleApi {

	private final PlatformServer server;

	ArticleApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		return null;
	}
}
