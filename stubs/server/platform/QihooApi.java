/*
 * Stand-in platform server, part 6: the 360 login code exchange, account bind and Qihoo orders.
 */
package platform;

import org.json.JSONException;

import java.util.Map;

public class QihooApi {

	private final PlatformServer server;

	QihooApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		return null;
	}
}
