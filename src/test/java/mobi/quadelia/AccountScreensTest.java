package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7ServerUtils;
import mobi.quadelia.util.EGameUtils;
import support.Flow;

/**
 * The account screens reached from the SDK's account screen: registration by name, one-click
 * and by phone, phone binding, finding the password by the bound phone, customer service.
 */
public class AccountScreensTest extends Flow {

	static int id(String name) {
		return EGameUtils.findId(RuntimeEnvironment.getApplication(), name, "id");
	}

	static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(
				EGameUtils.findId(RuntimeEnvironment.getApplication(), name, "string"));
	}

	static void type(Activity a, String field, String text) {
		((EditText) a.findViewById(id(field))).setText(text);
	}

	/** Clicks a view and runs what the click posts (dialog buttons post their clicks). */
	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void toast(final String text) throws Exception {
		until("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	void finished(final Activity a) throws Exception {
		until(a.getClass().getSimpleName() + " finish", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The login screen as the SDK opens it for the game's login. */
	AccountHomeActivity loginScreen() {
		J7ServerUtils.getIntence(RuntimeEnvironment.getApplication()).getServerUrl();
		return open(AccountHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AccountHomeActivity.class).putExtra("SDKLogin", true));
	}

	/**
	 * The registration tab as AccountRegisterActivity adds it (Robolectric cannot host the tab
	 * activities, so the tab's activity is opened with the tab's intent).
	 */
	<T extends Activity> T tab(Intent host, Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("quickReg",
				host.getBooleanExtra("quickReg", false)));
	}

	@Test
	public void registerByNameThenLogsIn() throws Exception {
		AccountHomeActivity home = loginScreen();
		click(home.findViewById(id("j7_register")));
		RegisterActivity reg = tab(started(AccountRegisterActivity.class), RegisterActivity.class);
		type(reg, "j7_account_input", "newbie");
		type(reg, "j7_pwd_input", "abc");
		assertEquals(String.format(string("j7_user_input_need"), 3),
				((TextView) reg.findViewById(id("j7_text_pwdinput_hint"))).getText().toString());
		shot(reg, "acct-register");
		click(reg.findViewById(id("j7_btn_next_step")));
		toast(string("j7_pwd_input_incorrect"));
		type(reg, "j7_pwd_input", "abc123");
		click(reg.findViewById(id("j7_btn_next_step")));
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
}
