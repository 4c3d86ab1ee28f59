/*
 * Stand-in platform server, part 3: the game catalogue, game details, avatars and the download files, from data.json.
 */
package platform;

import org.json.JSONException;

import java.util.Map;

public class StoreApi {

	private final PlatformServer server;

	StoreApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		return null;
	}
}
