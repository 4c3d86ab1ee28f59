/*
 * Drives the SDK's pay screens end to end under Robolectric, starting from the game activity. Each
 * test checks screen text, the requests the platform server records, and the balances the server
 * keeps. Most tests start the game, log a player in through the Flow base, and press a game pay
 * button whose name ends in the price. payScreen then passes through DummyActivity to the
 * pay-method list. The game and dummy fields are filled by startGame and payScreen and read later
 * by backToGame and gameText, so those helpers must run in that order. The third-party tests share
 * thirdParty and assertNotPaid, which wait for the server's charge order and its report.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.android.app.IAlixPay;
import com.mokredit.payment.MktPayment;
import com.welvavex.lying.maingamexinji.Wly_Uqee;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.sdk.J7Order;
import mobi.quadelia.sdk.OnPayProcessListener;
import mobi.quadelia.service.PayService;
import mobi.quadelia.widget.InitChargePassWordDialog;
import mobi.quadelia.widget.InputChargePwdDialog;
import mobi.quadelia.widget.PromptDialog;
import platform.PlatformServer;
import support.Flow;

/**
 * Pay jobs from the game's pay buttons: the pay-method list, prepaid card, balance checkstand,
 * third-party pay apps, pay history, and the account charge without an order. Nothing reports
 * paid unless the test credits the balance itself.
 */
public class PayTest extends Flow {

	/**
	 * Set only by startGame. It stays null in the tests that never call startGame, so payScreen,
	 * gameText and backToGame cannot be used there.
	 */
	private Wly_Uqee game;
	/**
	 * Kept so that backToGame can resume the same DummyActivity that payScreen paused and stopped.
	 */
	private ActivityController<DummyActivity> dummy;

	/**
	 * Covers the refusal codes of enterPay, the first price shown, and how the server's card list
	 * is turned into rows.
	 */
	@Test
	public void payListFromGame() throws Exception {
		startGame();
		// A one-element array lets the anonymous listener hand its code back, because captured
		// locals must be final. The assertion right after enterPay shows the listener has already
		// been called by the time enterPay returns.
		final int[] got = new int[1];
		J7Order free = new J7Order();
		free.setProductPrice(0);
		assertEquals(-9, J7GameCenter.getInstance().enterPay(game, free, new OnPayProcessListener() {
			public void finishPayProcess(int code) {
				got[0] = code;
			}
		}));
		assertEquals(-9, got[0]);
		// The player logs in only after the zero-price call, so the -9 is returned with nobody
		// logged in.
		loggedIn("payer", "secret1");
		// Waits 850 ms so the next pay-button press comes well after the earlier enterPay call.
		// The wait before the second enterPay below serves the same purpose.
		Thread.sleep(850);
		// Price 100 presses "button100", and the detail line reads 1.0元. The price is therefore
		// counted in hundredths: 100 / 100 = 1.0.
		AccountPayByCardActivity list = payScreen(100);
		shot(list, "pay-1-list");
		assertEquals("1.0元", text(list, "j7_txt_pay_detail"));
		ListView cards = (ListView) view(list, "j7_listview_card");
		// Nine cards from the server, the hidden type 4 left out.
		assertEquals(8, cards.getAdapter().getCount());
		assertEquals("乐卷余额", ((TextView) view(row(cards, 0), "j7_txt_cardname")).getText().toString());
		// Row 2 shows its type image while row 3 hides it, so the image's visibility follows each
		// row's own data.
		assertEquals(View.VISIBLE, view(row(cards, 2), "j7_img_type").getVisibility());
		assertEquals(View.GONE, view(row(cards, 3), "j7_img_type").getVisibility());
		Thread.sleep(850);
		J7Order again = new J7Order();
		again.setProductPrice(500);
		// The pay screen from the first order is still open, so a second enterPay is refused with
		// -8, even though its listener is null.
		assertEquals(-8, J7GameCenter.getInstance().enterPay(game, again, null));
		// The refused call leaves the running pay its own order and listener.
		assertEquals(100, J7GameCenter.getInstance().order.getProductPrice());
		assertNotNull(J7GameCenter.getInstance().payListener);
	}

	/**
	 * Without a logged-in player, a pay press sends DummyActivity to the account home screen with
	 * SDKLogin set, instead of to the pay list.
	 */
	@Test
	public void payNotLoggedInLogsInFirst() throws Exception {
		startGame();
		click(game, "button100");
		open(DummyActivity.class, started(DummyActivity.class));
		assertTrue(started(AccountHomeActivity.class).getBooleanExtra("SDKLogin", false));
	}

	/**
	 * A prepaid card charge that the server refuses. The form's own checks run first, then the
	 * card goes to the server.
	 */
	@Test
	public void prepaidCardRefused() throws Exception {
		startGame();
		loggedIn("carder", "secret1");
		AccountPayByCardActivity list = payScreen(1000);
		((ListView) view(list, "j7_listview_card")).performItemClick(null, 2, 0);
		ChargeFormByUserActivity form = open(ChargeFormByUserActivity.class,
				started(ChargeFormByUserActivity.class));
		// Confirming before any face value has been picked is stopped on the form with a toast.
		// Nothing is sent to the server.
		click(form, "j7_btn_confirm_charge");
		assertEquals("请选择充值面额", ShadowToast.getTextOfLatestToast());
		click(form, "j7_btn_select_amounts");
		((AlertDialog) dialog()).getListView().performItemClick(null, 2, 0);
		EditText no = (EditText) view(view(form, "j7_myedittext_1"), "j7_et");
		EditText pwd = (EditText) view(view(form, "j7_myedittext_2"), "j7_et");
		// Four digits fail the 17-digit card number rule that the next toast states.
		no.setText("1234");
		click(form, "j7_btn_confirm_charge");
		assertEquals("移动充值卡卡号应为17位", ShadowToast.getTextOfLatestToast());
		// A 17-digit number and an 18-digit password pass the form's checks, so the request goes
		// out and the server refuses it.
		no.setText("12345678901234567");
		pwd.setText("123456789012345678");
		shot(form, "pay-2-card");
		click(form, "j7_btn_confirm_charge");
		toast("充值卡验证失败，请核对卡号和密码");
		Map<String, String> charge = server.last("accountCharge");
		assertEquals("3000", charge.get("amount"));
		assertEquals("SZX", charge.get("payCardType"));
		assertEquals("12345678901234567", charge.get("cardNum"));
		// Closing the form and pressing back on the list ends the pay, and the game's text then
		// reads -1.
		form.finish();
		click(list, "j7_btn_back");
		assertEquals("pay: -1", backToGame());
		// The refused card leaves the balance at 0.
		assertEquals(0, server.accounts.accounts.get("carder").getInt("balance"));
	}

	/**
	 * Sets a pay password, then pays from the balance. The balance covers the price only after the
	 * test credits it.
	 */
	@Test
	public void balancePaysOnlyWhatTestCredited() throws Exception {
		startGame();
		loggedIn("saver", "secret1");
		AccountPayByCardActivity list = payScreen(500);
		((ListView) view(list, "j7_listview_card")).performItemClick(null, 0, 0);
		// Row 0 is the balance row, named on the list's first row in payListFromGame.
		final CheckStandActivity stand = open(CheckStandActivity.class, started(CheckStandActivity.class));
		// No pay password yet: the set-password dialog opens first.
		Dialog set = shown(InitChargePassWordDialog.class);
		((EditText) view(set, "j7_edit_login_old_pw")).setText("123456");
		((EditText) view(set, "j7_edit_login_new_pw")).setText("123457");
		// The two password fields differ, so the dialog stays open with a mismatch toast and the
		// server is not called.
		click(set, "j7_btn_confirm_dialog");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) view(set, "j7_edit_login_new_pw")).setText("123456");
		click(set, "j7_btn_confirm_dialog");
		toast("支付密码设置成功");
		// The password is stored on the server account only after the matching second try.
		assertEquals("123456", server.accounts.accounts.get("saver").getString("payPwd"));
		// Balance 0 cannot cover 500.
		until("balance", visible(stand, "j7_layout_less_lejuan"));
		assertEquals(View.GONE, view(stand, "j7_btn_pay").getVisibility());
		shot(stand, "pay-3-checkstand-empty");
		// Credits the server directly. The checkstand shows 800 only after the refresh button has
		// fetched it again.
		server.pay.credit("saver", 800);
		click(stand, "j7_btn_refresh");
		until("pay button", visible(stand, "j7_btn_pay"));
		assertEquals("800", text(stand, "j7_txt_lejuan_detail"));
		click(stand, "j7_btn_pay");
		Dialog input = shown(InputChargePwdDialog.class);
		((EditText) view(input, "j7_edit_input_charge_pw")).setText("12345");
		// Five digits fail the 6 to 18 length rule, so no pay request is started.
		click(input, "j7_btn_confirm_dialog");
		assertEquals("密码为6到18位", ShadowToast.getTextOfLatestToast());
		((EditText) view(input, "j7_edit_input_charge_pw")).setText("123456");
		click(input, "j7_btn_confirm_dialog");
		// Skips other service starts recorded before this one until the PayService intent comes
		// up.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!PayService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// Not sticky: a restart after the process is killed would come without the pay intent.
		assertEquals(Service.START_NOT_STICKY,
				Robolectric.buildService(PayService.class, service).create().get().onStartCommand(service, 0, 1));
		// The pay ends with a PromptDialog, so the test polls for that dialog instead of a fixed
		// delay.
		until("pay result", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() instanceof PromptDialog;
			}
		});
		shot(dialog(), "pay-4-paid");
		assertEquals("支付成功，请返回游戏", text(dialog(), "j7_txt_detail"));
		// 800 credited minus the 500 price leaves 300, both on screen and on the server. The game
		// text reads 0.
		assertEquals("300", text(stand, "j7_txt_lejuan_detail"));
		assertEquals("pay: 0", gameText());
		assertEquals(300, server.accounts.accounts.get("saver").getInt("balance"));
	}

	@Test
	public void mo9ReportsNotPaid() throws Exception {
		// Row 6 opens an external plugin activity. Its result intent is fed back into the list as
		// onActivityResult would receive it.
		AccountPayByCardActivity list = thirdParty(6);
		Intent mo9 = started(MktPayment.class);
		MktPayment plugin = open(MktPayment.class, mo9);
		shadowOf(list).receiveResult(mo9, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		assertNotPaid("MO9", "0");
	}

	@Test
	public void alipayAppReportsNotPaid() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.alipay.android.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// The app's pay service gets the signed order; the user leaves it without paying.
		final String[] order = new String[1];
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.alipay.android.app.IAlixPay").setPackage(app.packageName),
				new ComponentName(app.packageName, "PayService"), new IAlixPay.Stub() {
					// Records the signed order string and answers with status 6001. The server
					// report below must carry that same status.
					public String Pay(String orderInfo) {
						order[0] = orderInfo;
						return "resultStatus={6001};memo={支付未完成};result={}";
					}
				});
		thirdParty(1);
		assertNotPaid("AP", "6001");
		assertTrue(order[0].endsWith("&sign_type=\"RSA\""));
	}

	@Test
	public void unionPayPluginReportsNotPaid() throws Exception {
		ComponentName plugin = new ComponentName("com.unionpay.upomp.lthj.plugin.ui", "Pay");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(plugin);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(plugin, launcher);
		AccountPayByCardActivity list = thirdParty(7);
		final Intent[] started = new Intent[1];
		// The plugin start happens after the charge order comes back, so the test polls for the
		// next started activity.
		until("plugin", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		Intent req = started[0];
		String lanch = new String(req.getByteArrayExtra("xml"), "UTF-8");
		// 17 is the length of "<merchantOrderId>", so the substring starts right after the opening
		// tag and stops at the closing tag.
		String order = lanch.substring(lanch.indexOf("<merchantOrderId>") + 17, lanch.indexOf("</merchantOrderId>"));
		// The plugin's answer: response code 9999, not paid.
		String rsp = "<upomp application='LanchPay.Rsp'><merchantId>M1</merchantId><merchantOrderId>" + order
				+ "</merchantOrderId><merchantOrderTime>T</merchantOrderTime><respCode>9999</respCode></upomp>";
		// The plugin returns RESULT_OK, yet response code 9999 is still reported as not paid with
		// status -1.
		shadowOf(list).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("xml", rsp.getBytes("UTF-8")));
		assertNotPaid("UPOP", "-1");
		// The report sends the order id taken from the plugin's reply back as its result field.
		assertEquals(order, server.last("accountChargeResponse").get("result"));
	}

	@Test
	public void accountChargeWithoutOrder() throws Exception {
		loggedIn("topup", "secret1");
		Intent plain = new Intent(RuntimeEnvironment.getApplication(), AccountPayByCardActivity.class);
		AccountPayByCardActivity list = open(AccountPayByCardActivity.class, plain);
		final ListView cards = (ListView) view(list, "j7_listview_card");
		until("cards", visible(list, "j7_listview_card"));
		assertEquals("0.0元", text(list, "j7_txt_pay_detail"));
		cards.performItemClick(null, 6, 0);
		ChargeAlipayFormByUserActivity form = open(ChargeAlipayFormByUserActivity.class,
				started(ChargeAlipayFormByUserActivity.class));
		final ListView amounts = (ListView) view(form, "j7_listview_calipay");
		// The amount list fills in after loading. Polling for five child views makes sure
		// getChildAt(4) exists before it is clicked.
		until("amount rows", new Callable<Boolean>() {
			public Boolean call() {
				return amounts.getChildCount() == 5;
			}
		});
		shot(form, "pay-6-free-amount");
		// Confirming with no amount picked or typed only shows a toast.
		click(amounts.getChildAt(4), "j7_recharge_amount");
		toast("请选择或输入充值金额");
		// Selecting the first amount row makes the charge go out with amount 1000, as the server
		// request shows.
		amounts.performItemClick(amounts.getChildAt(0), 0, 0);
		click(amounts.getChildAt(4), "j7_recharge_amount");
		Intent mo9 = started(MktPayment.class);
		assertEquals("1000", server.last("accountCharge").get("amount"));
		MktPayment plugin = open(MktPayment.class, mo9);
		shadowOf(form).receiveResult(mo9, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		// The plugin's result counts as a failed charge. The server still receives a report, and
		// the balance stays 0.
		assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
		until("report", reported());
		assertEquals(0, server.accounts.accounts.get("topup").getInt("balance"));
		// The next visit offers the last charge.
		AccountPayByCardActivity next = open(AccountPayByCardActivity.class, plain);
		until("last charge", visible(next, "j7_layout_lastcharge"));
		assertEquals("MO9先玩后付", text(next, "j7_txt_lastcardname"));
		// A saved frame has no drawing clock: show the strip where its slide-in ends.
		view(next, "j7_layout_lastcharge").clearAnimation();
		view(next, "j7_listview_card").clearAnimation();
		shot(next, "pay-7-last-charge");
	}

	@Test
	public void payHistoryPagesFromServiceBar() throws Exception {
		startGame();
		AccountManager manager = loggedIn("history", "secret1");
		manager.accountCharge(1000, "1234", "5678", "SZX", "card-1", "n", "d", 100, 1);
		// The refused card is the oldest row: the other charges go out once it has arrived.
		until("card charge", new Callable<Boolean>() {
			public Boolean call() {
				return server.last("accountCharge") != null;
			}
		});
		// Eleven charges of 500 follow the card charge, which makes 12 charges in all. The wait
		// below counts them among the server's recorded requests.
		for (int i = 0; i < 11; i++) {
			manager.accountCharge(500, "MO9", "o" + i, "n", "d", 500, 1);
		}
		until("charges", new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (Map<String, String> r : server.requests) {
					n += "accountCharge".equals(r.get("method")) ? 1 : 0;
				}
				return n == 12;
			}
		});
		// Marks one charge paid on the server. Afterwards the newest history row reads success
		// with 500, and the balance reads 500.
		server.pay.markPaid(100011);
		AccountPayByCardActivity list = payScreen(100);
		// The customer-service popup must open and close again before the records button is used.
		click(list, "j7_custom_service");
		PopupWindow service = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(service.isShowing());
		click(service.getContentView(), "j7_btn_close");
		assertTrue(!service.isShowing());
		click(list, "j7_consume_records");
		final PayHistoryActivity history = open(PayHistoryActivity.class, started(PayHistoryActivity.class));
		until("first page", visible(history, "j7_list"));
		final ListView rows = (ListView) view(history, "j7_list");
		// The first page holds 10 rows. The footer is not counted.
		assertEquals(10, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		View newest = rows.getAdapter().getView(0, null, rows);
		assertEquals("成功", text(newest, "j7_txt_result_detail"));
		assertEquals("500乐卷", text(newest, "j7_txt_amount_detail"));
		shot(history, "pay-5-history");
		// The adapter inside the header wrapper is also the list's scroll listener, so the test
		// calls onScroll on it directly.
		AbsListView.OnScrollListener pager = (AbsListView.OnScrollListener) ((HeaderViewListAdapter) rows
				.getAdapter()).getWrappedAdapter();
		// First visible 5 plus 5 visible reaches 10 of 11 items (10 rows plus the footer). That
		// request loads page 2, and the count rises to 12.
		pager.onScroll(rows, 5, 5, 11);
		until("second page", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() - rows.getFooterViewsCount() == 12;
			}
		});
		assertEquals("2", server.last("queryUsertTrans").get("pageNo"));
		// Row 11 is the oldest, the refused card charge, shown with its failure layout and the
		// server's message.
		View oldest = rows.getAdapter().getView(11, null, rows);
		assertEquals(View.VISIBLE, view(oldest, "j7_layout_fail").getVisibility());
		assertEquals("充值卡验证失败，请核对卡号和密码", text(oldest, "j7_txt_order_fail_detail"));
		assertEquals(500, server.accounts.accounts.get("history").getInt("balance"));
	}

	@Test
	public void payHistoryReloadsThenShowsEmpty() throws Exception {
		// With the server stopped, loading the history fails and shows the reload view.
		loggedIn("nobody", "secret1");
		server.stop();
		final PayHistoryActivity history = open(PayHistoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PayHistoryActivity.class));
		until("reload", visible(history, "j7_reload"));
		shot(history, "pay-8-reload");
		// Starts a new server and assigns it to the field, so later server checks read the new
		// instance. The reload button then gets an empty list.
		server = PlatformServer.start(PlatformServer.PORT);
		click(view(history, "j7_reload"), "j7_btn_reload");
		until("empty", visible(history, "j7_txt_no_record"));
		shot(history, "pay-9-empty");
	}

	// ---- helpers ----

	/** Opens the game and lets it start the SDK (its splash is not needed here). */
	private void startGame() throws Exception {
		// setup runs create, start and resume. Only the logo activity's start intent is taken;
		// that activity is never opened.
		game = Robolectric.buildActivity(Wly_Uqee.class).setup().get();
		started(logoIconActivity.class);
	}

	/** The game's pay button: enterPay, the SDK's DummyActivity, then the pay-method list. */
	private AccountPayByCardActivity payScreen(int price) throws Exception {
		// The button id is "button" plus the price, for example "button500" for 500.
		click(game, "button" + price);
		// DummyActivity is built from the intent the click started. Its setup starts the pay list.
		dummy = Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		Intent pay = started(AccountPayByCardActivity.class);
		// Pauses and stops DummyActivity as the list would when it covered it. backToGame later
		// resumes it.
		dummy.pause().stop();
		AccountPayByCardActivity list = open(AccountPayByCardActivity.class, pay);
		until("cards", visible(list, "j7_listview_card"));
		return list;
	}

	/** A third-party row of a 10-yuan order; the order is created but stays unpaid. */
	private AccountPayByCardActivity thirdParty(int row) throws Exception {
		startGame();
		loggedIn("other", "secret1");
		AccountPayByCardActivity list = payScreen(1000);
		((ListView) view(list, "j7_listview_card")).performItemClick(null, row, 0);
		// Third-party rows ask the server for a charge order first, so the test waits for that
		// request before returning.
		until("charge order", new Callable<Boolean>() {
			public Boolean call() {
				return server.last("accountCharge") != null;
			}
		});
		return list;
	}

	/**
	 * Waits for the server's charge report, then checks its pay type and status, the game's -3,
	 * and a zero balance for "other".
	 */
	private void assertNotPaid(String type, String status) throws Exception {
		until("report", reported());
		Map<String, String> report = server.last("accountChargeResponse");
		assertEquals(type, report.get("payType"));
		assertEquals(status, report.get("tradeStatus"));
		assertEquals("pay: -3", gameText());
		assertEquals(0, server.accounts.accounts.get("other").getInt("balance"));
	}

	/** The SDK goes to the background and the game shows its pay result. */
	private String backToGame() {
		// Takes DummyActivity back through restart, start and resume, and reads the text the game
		// then shows.
		dummy.restart().start().resume();
		return gameText();
	}

	private String gameText() {
		return text(game, "textField");
	}

	private Callable<Boolean> reported() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return server.last("accountChargeResponse") != null;
			}
		};
	}

	/**
	 * Returns the first dialog of the class that is still showing, or null when none is.
	 */
	private static Dialog shown(Class<? extends Dialog> cls) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (cls.isInstance(d) && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	private Callable<Boolean> visible(final Activity a, final String id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view(a, id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading an on-screen child, so every
	 * position can be read without a layout pass.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(Object parent, String name) {
		view(parent, name).performClick();
	}
}
