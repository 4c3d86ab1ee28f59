/*
 * Tests channel "BAB" of the SDK: game login, account switch, bind, pay, exit and the
 * anti-addiction query. Matrix.answer is static and sets what Matrix replies; Matrix.last holds
 * the last intent it received. Each test's server fields decide which channel user the next login
 * belongs to. Three listeners add formatted strings to one list, and result() takes them in
 * arrival order.
 */
package mobi.quadelia.sdk.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoopay.insdk.matrix.Matrix;
import com.welvavex.lying.maingamexinji.Wly_Uqee;
import com.welvavex.xinji.ConfigXinji.Joy7Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.quadelia.AccountBindActivity;
import mobi.quadelia.logoIconActivity;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.protocal.qihoo.PureAccountManager;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.sdk.OnAntiAddictionQueryListener;
import mobi.quadelia.sdk.OnExitProcessListener;
import mobi.quadelia.sdk.OnLoginProcessListener;
import mobi.quadelia.widget.MyAutoCompleteTextView;
import support.Flow;

/**
 * The Qihoo channel: the game on batch suffix BAB logs in, switches, binds, pays, exits and
 * queries anti-addiction through the 360 SDK stand-in and the platform stand-in. The channel is
 * set as J7GameCenter.channelStr = "BAB" right after initSDK (where the batch suffix is read).
 */
public class QihooChannelTest extends Flow {

	private Wly_Uqee game;
	/**
	 * One queue shared by all three listeners. result() polls it and removes the oldest entry.
	 */
	private final List<String> results = new ArrayList<String>();

	private final OnLoginProcessListener login = new OnLoginProcessListener() {
		@Override
		public void finishLoginProcess(int code, int userId, String userName, String sessionId) {
			results.add(code + " " + userId + " " + userName + " " + sessionId);
		}
	};

	private final OnAntiAddictionQueryListener antiAddiction = new OnAntiAddictionQueryListener() {
		@Override
		public void finishAntiAddictionQueryProcess(int resultCode) {
			results.add("anti " + resultCode);
		}
	};

	private final OnExitProcessListener exit = new OnExitProcessListener() {
		@Override
		public void finishExitProcess(int requestType, int resultCode) {
			results.add("exit " + requestType);
		}
	};

	@Before
	public void babGame() throws Exception {
		// Matrix.answer is static, so a value left by an earlier test would change this test's
		// replies. With null, logins here succeed.
		Matrix.answer = null;
		game = Robolectric.buildActivity(Wly_Uqee.class).setup().get();
		started(logoIconActivity.class);
		J7GameCenter.getInstance().channelStr = "BAB";
	}

	@Test
	public void loginAndSwitchAccount() throws Exception {
		JSONObject alice = bound("9001", "alice");
		// The game's login button reports through the text field, not through the login listener.
		game.findViewById(Joy7Config.findId(game, "buttonLogin", "id")).performClick();
		final TextView text = (TextView) game.findViewById(Joy7Config.findId(game, "textField", "id"));
		until("game login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.getText().toString().startsWith("login");
			}
		});
		assertEquals("login: 0 userId=" + alice.getInt("userId"), text.getText().toString());
		// The token request carries the code Matrix returned, starting with "qh-", and the game's
		// app key.
		assertTrue(server.last("get360TokenInfo").get("code").startsWith("qh-"));
		assertEquals("qhappkey_welvavex", server.last("get360TokenInfo").get("appKey"));
		assertEquals(alice.getString("sessionId"), AccountManager.getInstance(game).getSessionId());
		assertEquals("alice", J7GameCenter.getInstance().getUserInfo().getNickName());
		shot(game, "qihoo-1-login");

		// Switching ends alice's session and logs the next 360 user in.
		JSONObject bob = bound("9002", "bob");
		// Switching to a channel user bound to another account logs that account in and clears the
		// earlier session on the server.
		J7GameCenter.getInstance().switchAccount(game, login);
		String got = result();
		assertEquals("0 " + bob.getInt("userId") + " bob " + bob.getString("sessionId"), got);
		assertEquals("", alice.getString("sessionId"));

		// The 360 screen gives no answer (cancel) or an error without a code (failure).
		Matrix.answer = "";
		J7GameCenter.getInstance().switchAccount(game, login);
		assertEquals("-1 0 null null", result());
		Matrix.answer = "{\"errno\":-1,\"errmsg\":\"登录失败\"}";
		// Resets lastClickTime before calling login directly, so that field cannot hold this call
		// back.
		J7GameCenter.getInstance().lastClickTime = 0;
		J7GameCenter.getInstance().login(game, true, login);
		assertEquals("-2 0 null null", result());
	}

	@Test
	public void unboundUserBindsAccount() throws Exception {
		// carol played on this device; the 360 user 9101 is bound to nobody yet.
		AccountManager am = AccountManager.getInstance(game);
		// Registering with this device's MAC is what puts the account in the bind screen's
		// suggestions.
		JSONObject carol = server.accounts.register("carol", "secret3", am.getMac());
		am.login("carol", "secret3");
		// User 9101 is bound to no account, so the switch opens the bind screen instead of logging
		// in.
		server.qihoo.qhUser = "9101";
		J7GameCenter.getInstance().switchAccount(game, login);
		ActivityController<AccountBindActivity> screen = Robolectric.buildActivity(
				AccountBindActivity.class, started(AccountBindActivity.class)).setup();
		AccountBindActivity bind = screen.get();
		shot(bind, "qihoo-2-bind");

		// The device's account is offered; picking it fills its remembered password.
		MyAutoCompleteTextView account = (MyAutoCompleteTextView) bind.findViewById(
				Joy7Config.findId(bind, "j7_account_input", "id"));
		EditText pwd = (EditText) bind.findViewById(Joy7Config.findId(bind, "j7_pwd_input", "id"));
		// A detached ListView over the suggestion adapter gives the item-click call a parent to
		// read position 0 from.
		ListView dropdown = new ListView(bind);
		dropdown.setAdapter(account.getAdapter());
		assertEquals("carol", dropdown.getItemAtPosition(0));
		account.setText("carol");
		account.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
		assertEquals("secret3", pwd.getText().toString());

		pwd.setText("wrong9");
		bind.findViewById(Joy7Config.findId(bind, "j7_btn_bind", "id")).performClick();
		until("refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ignores the progress dialog and stops at the first other dialog, which
				// is the refusal prompt.
				return dialog() != null && !(dialog() instanceof ProgressDialog);
			}
		});
		Dialog prompt = dialog();
		shot(prompt, "qihoo-3-bind-refused");
		assertEquals("用户名或密码错误", ((TextView) prompt.findViewById(Joy7Config.findId(bind,
				"j7_txt_detail", "id"))).getText().toString());
		prompt.dismiss();

		// Forgotten password: the service popup dials; back from the dialer the bind goes on.
		bind.findViewById(Joy7Config.findId(bind, "j7_find_pwd", "id")).performClick();
		PopupWindow service = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		service.getContentView().findViewById(Joy7Config.findId(bind,
				"j7_btn_detail_custom_service", "id")).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4006001234", dial.getDataString());
		// Takes the bind screen through stop and restart as if returning from the dialer. The bind
		// must still work afterwards.
		screen.pause().stop().restart().start().resume();

		pwd.setText("secret3");
		bind.findViewById(Joy7Config.findId(bind, "j7_btn_bind", "id")).performClick();
		String got = result();
		assertEquals("0 " + carol.getInt("userId") + " carol " + carol.getString("sessionId"), got);
		// A successful bind finishes the bind screen, and the server records the binding for 9101.
		assertTrue(bind.isFinishing());
		assertEquals("carol", server.qihoo.bound.get("9101"));

		// Automatic bind: a new account is made for the next 360 user.
		server.qihoo.qhUser = "9102";
		J7GameCenter.getInstance().switchAccount(game, login);
		bind = open(AccountBindActivity.class, started(AccountBindActivity.class));
		// The automatic bind creates a server account with a generated name. The test reads that
		// name from the server's binding map.
		bind.findViewById(Joy7Config.findId(bind, "j7_btn_bind_auto", "id")).performClick();
		got = result();
		String made = server.qihoo.bound.get("9102");
		JSONObject auto = server.accounts.accounts.get(made);
		assertEquals("0 " + auto.getInt("userId") + " " + made + " " + auto.getString("sessionId"),
				got);
		assertEquals("auto", server.last("get360UserBind").get("mark"));
	}

	@Test
	public void payLogsInFirstAndIsNeverPaid() throws Exception {
		bound("9201", "dave");
		// A name holding '+' and '&' tests that the pay request does not alter these characters.
		server.qihoo.qhName = "C++ 玩家&9201";
		game.findViewById(Joy7Config.findId(game, "button100", "id")).performClick();
		until("order wait", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog() instanceof ProgressDialog;
			}
		});
		shot(dialog(), "qihoo-4-pay-wait");
		final TextView text = (TextView) game.findViewById(Joy7Config.findId(game, "textField", "id"));
		until("pay result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Action records go out on parallel requests, so they may arrive in any order.
				List<String> actions = new ArrayList<String>();
				for (Map<String, String> r : server.requests) {
					if ("sdkActionRecord".equals(r.get("method"))) {
						actions.add(r.get("actionType"));
					}
				}
				return text.getText().toString().startsWith("pay")
						&& server.last("payToAppByQihooCallBack") != null
						&& actions.contains("1006") && actions.contains("1009");
			}
		});
		// The 360 pay screen answers "cancel": the game hears -1 and the order stays unpaid.
		assertEquals("pay: -1", text.getText().toString());
		shot(game, "qihoo-5-pay-result");
		JSONObject order = server.qihoo.orders.values().iterator().next();
		// The pay intent given to Matrix carries function code 2, the order id from the server,
		// the price as "100", and the user id.
		assertEquals(2, Matrix.last.getIntExtra("function_code", 0));
		assertEquals(order.getString("appOrderId"), Matrix.last.getStringExtra("app_order_id"));
		assertEquals("100", Matrix.last.getStringExtra("amount"));
		assertEquals("9201", Matrix.last.getStringExtra("qihoo_user_id"));
		assertEquals(order.getString("appOrderId"), server.last("payToAppByQihooCallBack").get("orderId"));
		assertFalse(order.getBoolean("paid"));
		// The 360 user name reaches the server as it is, '+' and '&' too.
		assertEquals("C++ 玩家&9201", server.last("payToAppByQihoo").get("qhUserName"));
	}

	@Test
	public void exitStaysOrQuits() throws Exception {
		JSONObject erin = loggedIn360("9301", "erin");
		// Answer which 1 reports exit type 5 and keeps the player logged in.
		Matrix.answer = "{\"which\":1,\"label\":\"继续游戏\"}";
		J7GameCenter.getInstance().exitGame(game, exit);
		assertEquals("exit 5", result());
		assertTrue(AccountManager.getInstance(game).isLogined());

		// The 360 quit screen's default answer leaves the game and shuts the SDK down.
		J7GameCenter.getInstance().exitGame(game, exit);
		assertEquals("exit 3", result());
		assertFalse(AccountManager.getInstance(game).isLogined());
		// Quitting logs out on the server with the player's user id.
		assertEquals(String.valueOf(erin.getInt("userId")), server.last("accountLogout").get("userId"));

		// Logged out, the SDK's own dialog asks.
		J7GameCenter.getInstance().exitGame(game, exit);
		// Once logged out, exitGame shows the SDK's AlertDialog instead of going through Matrix.
		// Its negative button reports 5.
		AlertDialog ask = (AlertDialog) dialog();
		shot(ask, "qihoo-6-exit-ask");
		ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		assertEquals("exit 5", result());
	}

	@Test
	public void antiAddictionQueryOpensRealNameWhenNeeded() throws Exception {
		loggedIn360("9401", "fay");
		// With the default answer the query reports 1 and shows a toast naming the status. The
		// query intent carries function code 11 and the stored access token.
		J7GameCenter.getInstance().enterAntiAddictionQuery(game, antiAddiction);
		assertEquals("anti 1", result());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("status"));
		Intent query = Matrix.last;
		assertEquals(11, query.getIntExtra("function_code", 0));
		assertEquals("9401", query.getStringExtra("qihoo_user_id"));
		assertEquals(PureAccountManager.getInstance(game).getAccessToken(),
				query.getStringExtra("access_token"));

		// No real-name information (status 0): the 360 real-name screen opens.
		Matrix.answer = "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}";
		J7GameCenter.getInstance().enterAntiAddictionQuery(game, antiAddiction);
		assertEquals("anti 0", result());
		assertEquals(10, Matrix.last.getIntExtra("function_code", 0));
		assertEquals("9401", Matrix.last.getStringExtra("qihoo_user_id"));

		// An error answer shows its message and gives no status.
		Matrix.answer = "{\"error_code\":4010201,\"error_msg\":\"access_token已失效\"}";
		J7GameCenter.getInstance().enterAntiAddictionQuery(game, antiAddiction);
		assertEquals("anti -1", result());
		assertEquals("access_token已失效", ShadowToast.getTextOfLatestToast());
	}

	/** A platform account bound to the 360 user that the next codes belong to. */
	private JSONObject bound(String qhUser, String name) throws Exception {
		// Registered with no MAC, so the account is not offered to this device's bind screen.
		JSONObject a = server.accounts.register(name, "secret1", null);
		server.qihoo.qhUser = qhUser;
		server.qihoo.bound.put(qhUser, name);
		return a;
	}

	private JSONObject loggedIn360(String qhUser, String name) throws Exception {
		JSONObject a = bound(qhUser, name);
		// Logs in through the channel and checks that the first result is success for this
		// account's user id.
		J7GameCenter.getInstance().login(game, true, login);
		assertTrue(result().startsWith("0 " + a.getInt("userId")));
		return a;
	}

	/** The next result a listener reported. */
	private String result() throws Exception {
		// Polls until a listener has reported something, then removes and returns the oldest
		// entry.
		until("result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		return results.remove(0);
	}
}
