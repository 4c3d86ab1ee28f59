/*
 * Base class for store tests that start the way the game does. Before each test it clears the
 * static download task list so earlier tests leave no tasks behind. It then starts the game, takes
 * the logo start and logs in "player". center opens the recommended list through DummyActivity.
 * nextStarted polls for any activity start. runServices runs the recorded service starts in order.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import com.welvavex.lying.maingamexinji.Wly_Uqee;

import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.service.DownloadService;
import support.Flow;
import support.RealTabActivity;

/**
 * Store flows start as the game does: the game runs, init shows its splash, the player is logged
 * in; storage reads as mounted so downloads have somewhere to go.
 */
@Config(shadows = { RealTabActivity.class, RealTabActivity.Host.class,
		RealTabActivity.Spec.class, RealTabActivity.NoSandbox.class,
		RealTabActivity.Child.class })
public abstract class StoreFlow extends Flow {

	protected Wly_Uqee game;

	@Before
	public void startGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listTask is static, so tasks from an earlier test would otherwise still be there in this
		// one.
		DownloadService.listTask.clear();
		game = Robolectric.buildActivity(Wly_Uqee.class).setup().get();
		started(logoIconActivity.class);
		loggedIn("player", "secret1");
	}

	/** The game's enterCenter, through the SDK's DummyActivity, opens the recommended list. */
	protected ActivityRecommendsList center() throws Exception {
		// enterCenter must return 0 here. A refusal would fail the test before any screen opens.
		assertEquals(0, J7GameCenter.getInstance().enterCenter(game, 0));
		open(DummyActivity.class, started(DummyActivity.class));
		final ActivityRecommendsList list = open(ActivityRecommendsList.class,
				started(ActivityRecommendsList.class));
		// The list counts as loaded once its loading view is gone.
		until("first page", new Callable<Boolean>() {
			public Boolean call() {
				return view(list, "j7_load").getVisibility() == View.GONE;
			}
		});
		return list;
	}

	/** The next activity intent started, whatever it opens (a browser, a chooser, a game). */
	protected Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		until("an activity start", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Runs every service start recorded so far, in order, as the system would. */
	protected void runServices() {
		Intent intent;
		// Each recorded start builds a new service instance, creates it, and passes it the intent,
		// until no starts are left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
						.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}
}
