/*
 * Drives the SDK's account activities by typing into fields and clicking views found by their
 * resource names. After each step it checks the toast shown, the AccountManager state and the
 * account records the server keeps in server.accounts. The class-level Config gives
 * AccountRegisterActivity real tab children, which tab() walks to return the child of the wanted
 * class. loginScreen sets the server URL before opening the login screen, as the SDK's init does.
 * code asks a screen for an SMS code. smsTo reads the code the server recorded for that phone, and
 * finished waits for a screen to close before its results are checked.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7ServerUtils;
import support.Flow;
import support.RealTabActivity;

/**
 * The account screens reached from the SDK's account screen: registration by name, one-click
 * and by phone, phone binding, finding the password by the bound phone, customer service.
 */
@Config(shadows = { RealTabActivity.class, RealTabActivity.Host.class,
		RealTabActivity.Spec.class, RealTabActivity.NoSandbox.class,
		RealTabActivity.Child.class })
public class AccountScreensTest extends Flow {

	// Looks the field up by resource name through id and replaces its text.
	static void type(Activity a, String field, String text) {
		((EditText) a.findViewById(id(field))).setText(text);
	}

	// Waits until the activity is finishing; the condition is named after the activity's class for
	// the failure message.
	void finished(final Activity a) throws Exception {
		until(a.getClass().getSimpleName() + " finish", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The login screen as the SDK opens it for the game's login. */
	AccountHomeActivity loginScreen() {
		// The server URL must be set before the screen reads it, as the SDK does at init.
		J7ServerUtils.getIntence(RuntimeEnvironment.getApplication()).getServerUrl();
		return open(AccountHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AccountHomeActivity.class).putExtra("SDKLogin", true));
	}

	/** The registration screen with its real tabs, the tab of cls in front. */
	<T extends Activity> T tab(Intent host, Class<T> cls) {
		AccountRegisterActivity screen = open(AccountRegisterActivity.class, host);
		// Selecting each tab in turn makes its child activity current. The first child that is an
		// instance of cls is returned; if none is, the test fails.
		for (int i = 0; i < screen.getTabHost().getTabWidget().getTabCount(); i++) {
			screen.getTabHost().setCurrentTab(i);
			Activity current = screen.getLocalActivityManager().getCurrentActivity();
			if (cls.isInstance(current)) {
				return cls.cast(current);
			}
		}
		throw new AssertionError("no tab " + cls.getSimpleName());
	}

	@Test
	public void registerByNameThenLogsIn() throws Exception {
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_register")));
		RegisterActivity reg = tab(started(AccountRegisterActivity.class), RegisterActivity.class);
		type(reg, "j7_account_input", "newbie");
		type(reg, "j7_pwd_input", "abc");
		// The password hint shows the j7_user_input_need format filled with 3.
		assertEquals(String.format(string("j7_user_input_need"), 3),
				((TextView) reg.findViewById(id("j7_text_pwdinput_hint"))).getText().toString());
		shot(reg, "acct-register");
		// A three-character password is refused.
		click(reg.findViewById(id("j7_btn_next_step")));
		toast(string("j7_pwd_input_incorrect"));
		// Past 18 bytes a name or a password is refused again.
		type(reg, "j7_account_input", "newbie0123456789abc");
		type(reg, "j7_pwd_input", "abc123");
		click(reg.findViewById(id("j7_btn_next_step")));
		toast(string("j7_user_input_incorrect"));
		type(reg, "j7_account_input", "newbie");
		// A 19-character password is likewise refused, with the password message.
		type(reg, "j7_pwd_input", "abc1234567890123456");
		click(reg.findViewById(id("j7_btn_next_step")));
		toast(string("j7_pwd_input_incorrect"));
		type(reg, "j7_pwd_input", "abc123");
		click(reg.findViewById(id("j7_btn_next_step")));
		// A successful registration answers with an AlertDialog offering to bind a phone.
		until("register answer", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() instanceof AlertDialog;
			}
		});
		// Declining the phone binding logs in with the new account.
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_NEGATIVE));
		toast(string("j7_login_success"));
		AccountManager manager = AccountManager.getInstance(reg);
		assertEquals("newbie", manager.getUserName());
		assertTrue(manager.isLogined());
		finished(reg);
	}

	/** Asks for an SMS code for the phone and returns the code the stand-in sent. */
	String code(Activity a, String phone) throws Exception {
		type(a, "j7_phone_account_input", phone);
		click(a.findViewById(id("j7_btn_get_verify")));
		// The wait toast confirms the request for a code went out before the server's record is
		// polled.
		toast(string("j7_wait_verify"));
		return smsTo(phone);
	}

	String smsTo(final String phone) throws Exception {
		until("sms to " + phone, new Callable<Boolean>() {
			public Boolean call() {
				// The record is keyed by the phone string exactly as typed, so the phone passed
				// here must match it.
				return server.accounts.codes.containsKey(phone);
			}
		});
		return server.accounts.codes.get(phone);
	}

	@Test
	public void quickRegisterThenBindsPhoneAndLogsIn() throws Exception {
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_quick_register")));
		final RegisterActivity reg = tab(started(AccountRegisterActivity.class), RegisterActivity.class);
		until("quick name", new Callable<Boolean>() {
			public Boolean call() {
				// Quick registration fills in a 10-character name by itself; the test waits for
				// that name rather than typing one.
				return ((EditText) reg.findViewById(id("j7_account_input"))).getText().length() == 10;
			}
		});
		click(reg.findViewById(id("j7_btn_next_step")));
		until("register answer", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() instanceof AlertDialog;
			}
		});
		// The generated name is read right after registering, before binding, to find its server
		// record later.
		String name = AccountManager.getInstance(reg).getUserName();
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
		Intent bindIntent = started(AccountBindPhoneActivity.class);
		// Binding offered after registration is opened with enterBindType 2.
		assertEquals(2, bindIntent.getIntExtra("enterBindType", 0));
		// Back skips the binding: the screen stays until the new account has logged in.
		AccountBindPhoneActivity skip = open(AccountBindPhoneActivity.class, bindIntent);
		skip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and the up of Back are dispatched.
		skip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back does not close the screen at once; it finishes only after the login toast.
		assertFalse(skip.isFinishing());
		toast(string("j7_login_success"));
		finished(skip);
		assertFalse(dialog().isShowing());
		// The same intent is opened again, this time to bind a phone.
		AccountBindPhoneActivity bind = open(AccountBindPhoneActivity.class, bindIntent);
		shot(bind, "acct-bind-phone");
		type(bind, "j7_phone_account_input", "12345");
		click(bind.findViewById(id("j7_btn_get_verify")));
		// A 5-digit number is refused before any code is asked for.
		toast(string("j7_phone_user_input_incorrect"));
		type(bind, "j7_phone_verify_input", code(bind, "13800138000"));
		// The get-code button stays disabled after a code has been sent.
		assertFalse(bind.findViewById(id("j7_btn_get_verify")).isEnabled());
		click(bind.findViewById(id("j7_btn_next_step")));
		toast(string("j7_login_success"));
		finished(bind);
		// The server record of the generated account now holds the bound phone.
		assertEquals("13800138000", server.accounts.accounts.get(name).getString("phoneNumber"));
		// The account still counts as a guest after binding.
		assertTrue(AccountManager.getInstance(reg).isGuest());
	}

	@Test
	public void registerByPhoneChecksCodeThenLogsIn() throws Exception {
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_register")));
		RegisterPhoneActivity reg = tab(started(AccountRegisterActivity.class), RegisterPhoneActivity.class);
		String code = code(reg, "15900001111");
		// Picks a wrong code that surely differs from the real one: 111111 if the real code is
		// 000000, otherwise 000000.
		type(reg, "j7_phone_verify_input", "000000".equals(code) ? "111111" : "000000");
		// The password starts empty: the user chooses one.
		assertEquals("", ((EditText) reg.findViewById(id("j7_pwd_input"))).getText().toString());
		click(reg.findViewById(id("j7_btn_next_step")));
		// The empty password is refused before the code is checked.
		toast(string("j7_pwd_input_incorrect"));
		type(reg, "j7_pwd_input", "phonepw");
		shot(reg, "acct-register-phone");
		click(reg.findViewById(id("j7_btn_next_step")));
		// With a password set, the wrong code is refused by the server, and its message is shown
		// as the toast.
		toast("验证码错误");
		type(reg, "j7_phone_verify_input", code);
		click(reg.findViewById(id("j7_btn_next_step")));
		toast(string("j7_login_success"));
		finished(reg);
		// An account registered by phone takes the phone number as its user name.
		assertEquals("15900001111", AccountManager.getInstance(reg).getUserName());
		assertEquals("phonepw", server.accounts.accounts.get("15900001111").getString("pwd"));
	}

	@Test
	public void accountScreenBindsPhoneRefreshesBalanceSetsQuestion() throws Exception {
		final AccountManager manager = loggedIn("owner", "ownerpw");
		AccountHomeActivity home = open(AccountHomeActivity.class, new Intent());
		// The test's own credit: the balance is refreshed from the server.
		server.accounts.accounts.get("owner").put("balance", 500);
		home.findViewById(id("j7_btn_refresh")).performClick();
		// The refresh button is disabled while its request is pending.
		assertFalse(home.findViewById(id("j7_btn_refresh")).isEnabled());
		final TextView balance = (TextView) home.findViewById(id("j7_balance"));
		until("balance", new Callable<Boolean>() {
			public Boolean call() {
				// The balance text is the j7_account_balance_format string filled with 500.
				return balance.getText().toString().equals(String.format(string("j7_account_balance_format"), 500));
			}
		});

		click(home.findViewById(id("j7_question")));
		Dialog question = dialog();
		click(question.findViewById(id("j7_btn_confirm_dialog")));
		// Confirming before a question is chosen only shows this toast.
		toast(string("j7_select_password_help_question"));
		question.findViewById(id("j7_spinner_question")).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
				android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		((EditText) question.findViewById(id("j7_edit_answer"))).setText("上海");
		shot(question, "acct-question");
		click(question.findViewById(id("j7_btn_confirm_dialog")));
		toast("密保问题设置成功");
		assertEquals("上海", server.accounts.accounts.get("owner").getString("answer"));
		// Once a question is set, its entry on the account screen is hidden.
		assertEquals(View.GONE, home.findViewById(id("j7_question")).getVisibility());

		click(home.findViewById(id("j7_phone_bind")));
		AccountBindPhoneActivity bind = open(AccountBindPhoneActivity.class, started(AccountBindPhoneActivity.class));
		type(bind, "j7_phone_verify_input", code(bind, "13900000000"));
		click(bind.findViewById(id("j7_btn_next_step")));
		toast(string("j7_bind_success"));
		finished(bind);
		// Binding updates the logged-in AccountManager as well as the server.
		assertEquals("13900000000", manager.getPhoneNumber());
	}

	@Test
	public void findPasswordByBoundPhoneThenLogsIn() throws Exception {
		// The account exists only on the server, with a phone already bound.
		server.accounts.register("forgetful", "oldpw1", null).put("phoneNumber", "18612345678");
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_find_pwd")));
		// The positive button of the choice dialog goes to finding the password by phone.
		click(((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
		FindPhoneNumberActivity find = open(FindPhoneNumberActivity.class, started(FindPhoneNumberActivity.class));
		type(find, "j7_account_reset_input", "forgetful");
		shot(find, "acct-find-phone");
		click(find.findViewById(id("j7_btn_next_step")));
		Intent next = started(UpdatePwdActivity.class);
		// The next screen gets the bound phone masked: 18612345678 becomes 186****5678, keeping
		// the first 3 and last 4 digits.
		assertEquals("186****5678", next.getStringExtra("phoneNumberString"));
		UpdatePwdActivity update = open(UpdatePwdActivity.class, next);
		// No phone is typed here; the code goes to the bound phone, so smsTo waits on that number.
		click(update.findViewById(id("j7_btn_get_verify")));
		type(update, "j7_phone_verify_input", smsTo("18612345678"));
		type(update, "j7_update_pwd_input", "newpw22");
		type(update, "j7_replace_write_pwd_input", "newpw23");
		shot(update, "acct-update-pwd");
		// The two new passwords differ, so the change is refused with this toast.
		click(update.findViewById(id("j7_btn_next_step")));
		toast(string("j7_update_or_replace_pwd"));
		type(update, "j7_replace_write_pwd_input", "newpw22");
		click(update.findViewById(id("j7_btn_next_step")));
		toast(string("j7_login_success"));
		finished(update);
		assertEquals("newpw22", server.accounts.accounts.get("forgetful").getString("pwd"));
	}

	@Test
	public void customerServiceDials() throws Exception {
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_find_pwd")));
		AlertDialog choose = (AlertDialog) dialog();
		// List item 1 selects customer service.
		choose.getListView().performItemClick(null, 1, 1);
		click(choose.getButton(Dialog.BUTTON_POSITIVE));
		// The service popup is held in a private field and is not a dialog, so reflection is used
		// to reach it.
		java.lang.reflect.Field f = AccountHomeActivity.class.getDeclaredField("popupWindow_Service");
		f.setAccessible(true);
		android.widget.PopupWindow popup = (android.widget.PopupWindow) f.get(home);
		assertTrue(popup.isShowing());
		click(popup.getContentView().findViewById(id("j7_btn_detail_custom_service")));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Dialing is an ACTION_DIAL intent whose data is tel: followed by the service number
		// string.
		assertEquals("tel:" + string("j7_service_phone_number"), dial.getDataString());
	}

	@Test
	public void profileFaceAndPasswordsAreSaved() throws Exception {
		loggedIn("editor", "editpw1");
		final UserDataModifyActivity modify = open(UserDataModifyActivity.class, new Intent());
		// The female tab is picked before the avatar list arrives: the grid shows female icons.
		modify.findViewById(id("j7_btn_change_face")).performClick();
		final Dialog faces = dialog();
		final android.widget.GridView grid = (android.widget.GridView) faces.findViewById(id("j7_gridview_face"));
		// Female is chosen while the avatar list may still be loading, which is the order being
		// checked.
		click(faces.findViewById(id("j7_radiofemale")));
		until("avatars", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null;
			}
		});
		shot(faces, "acct-faces");
		until("female icons", new Callable<Boolean>() {
			public Boolean call() {
				// The latest image request is for a female icon.
				return server.last("image") != null && server.last("image").get("name").startsWith("female");
			}
		});
		grid.performItemClick(null, 1, 1);
		// Picking an icon closes the face dialog.
		assertFalse(faces.isShowing());
		type(modify, "j7_edit_nickname", "小编");
		shot(modify, "acct-profile");
		click(modify.findViewById(id("j7_btn_confirm")));
		toast(string("j7_modify_ok"));
		finished(modify);
		org.json.JSONObject account = server.accounts.accounts.get("editor");
		assertEquals("小编", account.getString("nickName"));
		assertEquals("2", account.getString("sex"));
		// Grid position 1 is saved as photo 2, and the female choice as sex "2".
		assertEquals(2, account.getInt("photo"));

		// A fresh screen is opened for the password changes.
		UserDataModifyActivity pw = open(UserDataModifyActivity.class, new Intent());
		click(pw.findViewById(id("j7_btn_modify_login_pw")));
		Dialog login = dialog();
		((EditText) login.findViewById(id("j7_edit_login_old_pw"))).setText("wrong11");
		((EditText) login.findViewById(id("j7_edit_login_new_pw"))).setText("editpw2");
		click(login.findViewById(id("j7_btn_confirm_dialog")));
		// A wrong old password is refused, and the stored password stays unchanged.
		toast(string("j7_error_code_pwd_not_equal"));
		((EditText) login.findViewById(id("j7_edit_login_old_pw"))).setText("editpw1");
		click(login.findViewById(id("j7_btn_confirm_dialog")));
		toast(string("j7_modify_ok"));
		assertEquals("editpw2", account.getString("pwd"));

		click(pw.findViewById(id("j7_btn_init_pay_pw")));
		// Setting the pay password reuses the login-password dialog's field ids: the first field
		// holds the new pay password and the second its confirmation.
		Dialog init = dialog();
		((EditText) init.findViewById(id("j7_edit_login_old_pw"))).setText("paypw11");
		((EditText) init.findViewById(id("j7_edit_login_new_pw"))).setText("paypw12");
		shot(init, "acct-pay-pwd");
		click(init.findViewById(id("j7_btn_confirm_dialog")));
		// A confirmation that differs is refused.
		toast(string("j7_pwd_unequal"));
		((EditText) init.findViewById(id("j7_edit_login_new_pw"))).setText("paypw11");
		click(init.findViewById(id("j7_btn_confirm_dialog")));
		toast(string("j7_pay_pwd_set_ok"));
		assertEquals("paypw11", account.getString("payPwd"));
		// Once a pay password exists, the button to modify it is shown.
		assertEquals(View.VISIBLE, pw.findViewById(id("j7_btn_modify_pay_pw")).getVisibility());

		click(pw.findViewById(id("j7_btn_modify_pay_pw")));
		Dialog pay = dialog();
		((EditText) pay.findViewById(id("j7_edit_login_old_pw"))).setText("paypw11");
		((EditText) pay.findViewById(id("j7_edit_login_new_pw"))).setText("paypw33");
		click(pay.findViewById(id("j7_btn_confirm_dialog")));
		toast(string("j7_modify_ok"));
		// Modifying takes the current pay password as the old one and stores the new one.
		assertEquals("paypw33", account.getString("payPwd"));
	}
}
