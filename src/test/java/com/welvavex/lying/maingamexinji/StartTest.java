/*
 * Starts the game activity Wly_Uqee under Robolectric and follows each screen it leads to in turn:
 * the splash, the wait dialog while the upgrade check runs, the transparent DummyActivity and the
 * login intent for AccountHomeActivity. Along the way it checks the requests the platform server
 * recorded. The second test raises the server's game versionCode to 2 so the check finds an
 * optional upgrade, then clicks through the notice and declines the upgrade. waitDialog and the
 * until-conditions on dialog() follow whichever dialog is current. Each opened activity comes from
 * the intent the previous one started, so the order of steps is the order of screens.
 */
package com.welvavex.lying.maingamexinji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import mobi.quadelia.AccountHomeActivity;
import mobi.quadelia.logoIconActivity;
import mobi.quadelia.sdk.DummyActivity;
import support.Flow;

/**
 * The program's start, as a user runs it: the game opens, the SDK shows its splash, checks for
 * an upgrade with the platform, reports 5 to the game, and the game's login opens the SDK.
 * Screens are saved under target/screens.
 */
public class StartTest extends Flow {

	@Test
	public void gameStartsSdkAndLogin() throws Exception {
		ActivityController<Wly_Uqee> controller = Robolectric.buildActivity(Wly_Uqee.class).setup();
		Wly_Uqee game = controller.get();
		// The game keeps its running instance in the static activity field; it is cleared again on
		// destroy.
		assertTrue(Wly_Uqee.activity == game);
		shot(game, "start-1-game");

		logoIconActivity splash = open(logoIconActivity.class, started(logoIconActivity.class));
		shot(splash, "start-2-splash");

		// After the splash's 2 s the wait dialog shows while the upgrade check runs.
		final Dialog wait = waitDialog();
		shot(wait, "start-3-wait");
		// The wait dialog closing marks the upgrade answer's arrival.
		until("upgrade answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !wait.isShowing();
			}
		});
		// Init's records need no answer; they have arrived by the time the upgrade answer has.
		assertEquals("1001", server.last("sdkActionRecord").get("actionType"));
		assertNotNull(server.last("channelVersion"));
		// The splash has finished once the answer is in.
		assertTrue(splash.isFinishing());

		// Init reported 5: the game logs in, which opens the SDK's transparent DummyActivity.
		DummyActivity dummy = open(DummyActivity.class, started(DummyActivity.class));
		shot(dummy, "start-4-login");
		// No remembered account: version check, register check, then the login screen.
		Intent login = started(AccountHomeActivity.class);
		// The SDK marks the login it starts with SDKLogin set to true.
		assertTrue(login.getBooleanExtra("SDKLogin", false));
		assertNotNull(server.last("eGameVersionCheck"));
		assertNotNull(server.last("accountCheckRegister"));

		// Destroying the game must clear Wly_Uqee.activity, so a later start does not see a stale
		// instance.
		controller.pause().stop().destroy();
		assertTrue(Wly_Uqee.activity == null);
	}

	@Test
	public void optionalUpgradeShowsNoticeThenContinues() throws Exception {
		// The platform holds a newer version of the game than this build's versionCode 1.
		server.data.getJSONObject("game").put("versionCode", 2);
		Robolectric.buildActivity(Wly_Uqee.class).setup();
		open(logoIconActivity.class, started(logoIconActivity.class));
		until("notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The notice is the first dialog that is not the wait ProgressDialog.
				return dialog() != null && !(dialog() instanceof ProgressDialog);
			}
		});
		final AlertDialog notice = (AlertDialog) dialog();
		shot(notice, "start-5-notice");
		// Accepting the notice replaces it with the upgrade dialog, which the next wait detects as
		// a different dialog.
		notice.getButton(Dialog.BUTTON_POSITIVE).performClick();
		until("upgrade dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog() != notice;
			}
		});
		AlertDialog upgrade = (AlertDialog) dialog();
		shot(upgrade, "start-6-upgrade");
		// Declining an optional upgrade goes on into the game (5), which logs in.
		upgrade.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// started fails unless DummyActivity was started, so this confirms the game went on to log
		// in.
		started(DummyActivity.class);
	}

	/**
	 * Waits for the current dialog to be a ProgressDialog and returns it.
	 */
	private Dialog waitDialog() throws Exception {
		until("wait dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog() instanceof ProgressDialog;
			}
		});
		return dialog();
	}
}
