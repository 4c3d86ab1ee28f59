/*
 * Stand-in platform server, part 5: push periods, device info and the push messages.
 */
package platform;

import org.json.JSONException;

import java.util.Map;

public class PushApi {

	private final PlatformServer server;

	PushApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		return null;
	}
}
