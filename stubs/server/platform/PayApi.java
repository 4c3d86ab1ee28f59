/*
 * Stand-in platform server, part 2: balances, prepaid cards, third-party charges, pay to app and pay history. Billing never answers paid on its own: only a test's own call credits a balance or marks a charge paid.
 */
package platform;

import org.json.JSONException;

import java.util.Map;

public class PayApi {

	private final PlatformServer server;

	PayApi(PlatformServer server) {
		this.server = server;
	}

	String answer(String method, Map<String, String> p, byte[] posted) throws JSONException {
		return null;
	}
}
