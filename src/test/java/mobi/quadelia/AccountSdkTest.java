/*
 * Drives the SDK's account flows under Robolectric, starting from a real launch of the game
 * activity Wly_Uqee. Each test follows the intents the game starts into the SDK's DummyActivity
 * and AccountHomeActivity. It then checks the text the game's listener prints, and the accounts
 * and requests the server recorded. Most tests call startGame first, because game and dummy are
 * only set there and gameShows reads game's text field. The login result codes seen here are 0 on
 * success, -8 for a login already under way, -1 for a cancel and -7 without a network.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.lying.maingamexinji.Wly_Uqee;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.sdk.OnExitProcessListener;
import mobi.quadelia.sdk.OnLoginProcessListener;
import mobi.quadelia.widget.MyAutoCompleteTextView;
import mobi.quadelia.widget.PromptDialog;
import support.Flow;

/**
 * The account calls a game makes to the SDK, from the game's start: login (screen, auto-login,
 * cancel, no network, busy), switch account with the saved-account dropdown, logout, user
 * account screen with signoff, user info and exit.
 */
public class AccountSdkTest extends Flow {

	/**
	 * Set by startGame, read by gameShows, and passed as the calling activity to every
	 * J7GameCenter call.
	 */
	private Wly_Uqee game;
	/**
	 * Controller for the DummyActivity that the game's start opened, kept so a test can pause,
	 * stop, save or resume it.
	 */
	private ActivityController<DummyActivity> dummy;

	/** Runs the game's start up to the login it asks for, and opens the SDK's DummyActivity. */
	private void startGame() throws Exception {
		game = Robolectric.buildActivity(Wly_Uqee.class).setup().get();
		// Each activity is opened from the intent its predecessor started, so logoIconActivity
		// comes before DummyActivity in the same order the game launches them.
		open(logoIconActivity.class, started(logoIconActivity.class));
		dummy = Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
	}

	/** What the game's own login listener last showed. */
	private void gameShows(final String text) throws Exception {
		// The check matches the whole text exactly, so a different result code or userId never
		// satisfies it.
		until("game shows " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) game.findViewById(id("textField"))).getText().toString());
			}
		});
	}

	/**
	 * Fills both fields and presses login on a screen that is already open; the outcome shows up
	 * as a prompt, a finished screen or a listener call.
	 */
	private void login(AccountHomeActivity home, String name, String pwd) {
		((EditText) home.findViewById(id("j7_account_input"))).setText(name);
		((EditText) home.findViewById(id("j7_pwd_input"))).setText(pwd);
		home.findViewById(id("j7_login")).performClick();
	}

	/**
	 * Waits for a PromptDialog that is actually showing, returns its detail text, then closes it
	 * with its own close button so the next login on the same screen has no dialog in front.
	 */
	private String prompt() throws Exception {
		until("prompt", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() instanceof PromptDialog && dialog().isShowing();
			}
		});
		Dialog d = dialog();
		String text = ((TextView) d.findViewById(id("j7_txt_detail"))).getText().toString();
		d.findViewById(id("j7_btn_close")).performClick();
		return text;
	}

	@Test
	public void loginScreenRefusesMistakesThenLogsIn() throws Exception {
		// Created first on a fresh server, player1 gets userId 10001, the number gameShows expects
		// below.
		server.accounts.register("player1", "secret1", null);
		startGame();
		AccountHomeActivity home = open(AccountHomeActivity.class, started(AccountHomeActivity.class));
		shot(home, "acct-login");
		// The DummyActivity behind the login screen is recreated from its state (a rotation): it
		// does not run the login again.
		Bundle state = new Bundle();
		// The state is saved after pause and stop, as a rotation would do it, and the new
		// controller reuses the original intent with that saved state.
		dummy.pause().stop().saveInstanceState(state);
		ActivityController<DummyActivity> again = Robolectric.buildActivity(DummyActivity.class,
				dummy.getIntent()).create(state);
		// Idling the main looper lets any start the recreated activity might post run before the
		// check for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The empty password and then the wrong password each end in a prompt, which prompt()
		// reads and closes before the next attempt.
		login(home, "player1", "");
		assertEquals("密码不能为空!", prompt());
		login(home, "player1", "wrong12");
		assertEquals("用户名或密码错误", prompt());
		// The screen reports its own failure: no second login screen opens.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		login(home, "player1", "secret1");
		// Success prints code 0 with player1's id and finishes both the login screen and the
		// DummyActivity behind it.
		gameShows("login: 0 userId=10001");
		assertTrue(home.isFinishing());
		assertTrue(dummy.get().isFinishing());
		// Back in front, the recreated one closes.
		again.start().resume();
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void backCancelsAndBusyOrOfflineLoginIsRefused() throws Exception {
		startGame();
		final int[] code = new int[1];
		OnLoginProcessListener listener = new OnLoginProcessListener() {
			public void finishLoginProcess(int c, int userId, String userName, String sessionId) {
				code[0] = c;
			}
		};
		// A second login while the first still runs is busy.
		J7GameCenter.getInstance().lastClickTime = 0;
		// startGame's own login is still running, so this second call answers -8 at once, before
		// the next line reads code.
		J7GameCenter.getInstance().login(game, true, listener);
		assertEquals(-8, code[0]);
		// The login screen opened here is the one started by the game's first login.
		AccountHomeActivity home = open(AccountHomeActivity.class, started(AccountHomeActivity.class));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		// The pause and resume bring the DummyActivity back to the front after the login screen
		// finishes; -1 is checked only after that.
		dummy.pause().resume();
		// The busy call had given the SDK its listener, which now gets the cancel.
		assertEquals(-1, code[0]);

		// With no active network, the new login goes through a fresh DummyActivity and the
		// listener ends with -7.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		J7GameCenter.getInstance().lastClickTime = 0;
		J7GameCenter.getInstance().login(game, true, listener);
		open(DummyActivity.class, started(DummyActivity.class));
		until("no network", new Callable<Boolean>() {
			public Boolean call() {
				return code[0] == -7;
			}
		});
	}

	@Test
	public void rememberedAccountLogsInAndSwitchesWithSavedPassword() throws Exception {
		// beta2 logs in first and alpha1 last, so the game's automatic login on start picks
		// alpha1; its userId 10002 follows beta2's 10001.
		AccountManager manager = loggedIn("beta2", "pwbeta");
		manager.logout();
		loggedIn("alpha1", "pwalpha").logout();
		startGame();
		gameShows("login: 0 userId=10002");
		assertEquals("alpha1", server.last("accountLogin").get("userName"));

		// The listener writes the switch result into the game's text field so that gameShows can
		// wait for it.
		J7GameCenter.getInstance().switchAccount(game, new OnLoginProcessListener() {
			public void finishLoginProcess(int c, int userId, String userName, String sessionId) {
				((TextView) game.findViewById(id("textField"))).setText("switch: " + c + " " + userName);
			}
		});
		open(DummyActivity.class, started(DummyActivity.class));
		// The screen opened for a switch carries SDKLogin set to true, and by then the current
		// account is already logged out.
		Intent screen = started(AccountHomeActivity.class);
		assertTrue(screen.getBooleanExtra("SDKLogin", false));
		assertFalse(manager.isLogined());
		AccountHomeActivity home = open(AccountHomeActivity.class, screen);
		// Picking "beta2" from the dropdown filtered by "b" fills its saved password.
		final MyAutoCompleteTextView input = (MyAutoCompleteTextView) home.findViewById(id("j7_account_input"));
		((android.widget.ArrayAdapter<?>) input.getAdapter()).getFilter().filter("b");
		until("filtered", new Callable<Boolean>() {
			public Boolean call() {
				return input.getAdapter().getCount() == 1;
			}
		});
		// A separate ListView gives onItemClick a parent whose adapter is the filtered one, so
		// position 0 is beta2.
		ListView list = new ListView(home);
		list.setAdapter(input.getAdapter());
		input.getOnItemClickListener().onItemClick(list, null, 0, 0);
		// The pick also puts the name in the field.
		input.setText("beta2");
		assertEquals("pwbeta", ((EditText) home.findViewById(id("j7_pwd_input"))).getText().toString());
		home.findViewById(id("j7_login")).performClick();
		gameShows("switch: 0 beta2");

		// Logout runs through another DummyActivity; the server clearing beta2's sessionId is the
		// sign that it finished.
		J7GameCenter.getInstance().logout(game);
		DummyActivity logout = open(DummyActivity.class, started(DummyActivity.class));
		until("logout", new Callable<Boolean>() {
			public Boolean call() {
				return server.accounts.accounts.get("beta2").optString("sessionId").length() == 0;
			}
		});
		assertNull(J7GameCenter.getInstance().getUserInfo());
		// The game is on top again.
		assertTrue(logout.isFinishing());
	}

	@Test
	public void userAccountScreenShowsProfileAndSignsOff() throws Exception {
		// With gamer as the only account, the automatic login on start gives userId 10001.
		loggedIn("gamer", "gamepw").logout();
		startGame();
		gameShows("login: 0 userId=10001");
		assertEquals("gamer", J7GameCenter.getInstance().getUserInfo().getUserName());
		// A game that initialises with state 0 offers signoff on the account screen.
		J7GameCenter.getInstance().initFlag = 0;
		// enterUserAccount returns 0 and then opens the account screen by way of DummyActivity.
		assertEquals(0, J7GameCenter.getInstance().enterUserAccount(game, 0));
		open(DummyActivity.class, started(DummyActivity.class));
		AccountHomeActivity home = open(AccountHomeActivity.class, started(AccountHomeActivity.class));
		shot(home, "acct-account");
		assertEquals("账号：  gamer", ((TextView) home.findViewById(id("j7_account"))).getText().toString());

		J7GameCenter.getInstance().lastClickTime = 0;
		// Unlike the calls above, enterUserModify's started intent is read directly for
		// UserDataModifyActivity, with no DummyActivity opened in between.
		J7GameCenter.getInstance().enterUserModify(game, 0);
		started(UserDataModifyActivity.class);

		// Signoff asks for confirmation in an AlertDialog, and the positive button closes the
		// account screen.
		home.findViewById(id("j7_signoff")).performClick();
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
		assertTrue(home.isFinishing());
		// The game's signoff listener gets 6 and logs in again.
		started(DummyActivity.class);
		// Right after signoff the SDK holds no logged-in account, while the new login is still
		// pending.
		assertFalse(AccountManager.getInstance(game).isLogined());
	}

	@Test
	public void exitDialogClosesOrCancels() throws Exception {
		startGame();
		final int[] code = new int[1];
		OnExitProcessListener listener = new OnExitProcessListener() {
			public void finishExitProcess(int requestType, int resultCode) {
				code[0] = requestType;
			}
		};
		// The game handles back itself: it returns true and shows the exit AlertDialog, whose
		// negative button only dismisses it.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) dialog();
		shot(exit, "acct-exit");
		click(exit.getButton(Dialog.BUTTON_NEGATIVE));
		// Through exitGame, the listener's requestType tells the choices apart: 5 after the
		// negative button and 3 after the positive one.
		J7GameCenter.getInstance().exitGame(game, listener);
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_NEGATIVE));
		assertEquals(5, code[0]);
		J7GameCenter.getInstance().exitGame(game, listener);
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(3, code[0]);
	}
}
