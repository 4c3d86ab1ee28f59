/*
 * Gives each flow test a fresh SDK and a running PlatformServer. Before each test it nulls the
 * static self-typed fields of the listed SDK classes, primes the server URL and starts the server;
 * after each test it stops the server. until() is the waiting step every helper builds on: it
 * advances the main looper's clock in 100 ms steps while worker threads get real time. The other
 * helpers take started activities, build them fully, find views and strings by resource name, and
 * render views to PNG files.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7ServerUtils;
import mobi.quadelia.util.EGameUtils;
import platform.PlatformServer;

/**
 * Base of the flow tests: the stand-in platform server on its port, the SDK's singletons
 * cleared between tests, the main looper driven until a condition holds, started activities
 * built as the system would, and screens saved as PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Flow {

	/** Singletons kept in static fields of these classes are cleared before each test. */
	private static final String[] SINGLETONS = { "mobi.quadelia.sdk.J7GameCenter",
			"mobi.quadelia.protocal.AccountManager", "mobi.quadelia.sdk.J7ServerUtils",
			"mobi.quadelia.sdk.J7Control", "mobi.quadelia.protocal.qihoo.PureAccountManager",
			"mobi.quadelia.sdk.qihoo.QihooUtils", "mobi.quadelia.logcat.LogcatUtils",
			"mobi.quadelia.logcat.LogcatHelper", "mobi.quadelia.util.ErrorLogcatHelper",
			"mobi.quadelia.db.DBAdapter" };

	/**
	 * A new server for each test, started in startServer() and stopped in stopServer().
	 */
	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		// Only static fields whose declared type is exactly the class itself are nulled, so no
		// singleton state carries over from one test to the next; fields of any other type keep
		// their values.
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// EGameConstants builds its URLs once, from these, when first used.
		J7ServerUtils.getIntence(RuntimeEnvironment.getApplication()).getServerUrl();
		// Listens on the fixed PlatformServer.PORT, so a server left running would clash with the
		// next test's start.
		server = PlatformServer.start(PlatformServer.PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
	protected void until(String what, Callable<Boolean> condition) throws Exception {
		// The 15 s deadline is real time, not looper time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each round moves the looper's clock 100 ms and runs what is due, then sleeps 20 ms
			// so background threads progress. Within 15 s this gives at most about 750 rounds, so
			// up to about 75 s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/**
	 * Registers an account on the stand-in server and logs it in through the SDK's
	 * AccountManager, as the login screen does.
	 */
	protected AccountManager loggedIn(String name, String pwd) throws Exception {
		// Registered with no device, unlike a registration tied to a MAC.
		server.accounts.register(name, pwd, null);
		J7ServerUtils.getIntence(RuntimeEnvironment.getApplication()).getServerUrl();
		final AccountManager manager = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		// login() returns before the result; isLogined() is polled until it turns true.
		manager.login(name, pwd);
		until("login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.isLogined();
			}
		});
		return manager;
	}

	/** Waits for the next activity start and returns its intent, which must be for the class. */
	protected Intent started(final Class<? extends Activity> cls) throws Exception {
		final Intent[] next = new Intent[1];
		until(cls.getSimpleName() + " start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll consumes the next started activity, and the first one found must be of
				// the class. An earlier unrelated start therefore fails the test, whereas
				// startedService() skips such starts.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		if (!cls.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " but started " + next[0]);
		}
		return next[0];
	}

	/** Builds the activity that the intent starts, through its whole start-up. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the whole start-up sequence through resume and visibility.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The id of a view by its name. */
	protected static int id(String name) {
		return EGameUtils.findId(RuntimeEnvironment.getApplication(), name, "id");
	}

	protected static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(
				EGameUtils.findId(RuntimeEnvironment.getApplication(), name, "string"));
	}

	/** The view of that name in an activity, a dialog or a view. */
	protected static View view(Object parent, String name) {
		// Anything that is neither an Activity nor a Dialog is cast to View.
		if (parent instanceof Activity) {
			return ((Activity) parent).findViewById(id(name));
		} else if (parent instanceof Dialog) {
			return ((Dialog) parent).findViewById(id(name));
		}
		return ((View) parent).findViewById(id(name));
	}

	protected static String text(Object parent, String name) {
		return ((TextView) view(parent, name)).getText().toString();
	}

	/** Clicks a view and runs what the click posts (dialog buttons post their clicks). */
	protected static void click(View view) {
		view.performClick();
		// Idling runs the click handlers that dialog buttons post instead of calling at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a toast with this text. */
	protected void toast(final String text) throws Exception {
		until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast counts; an earlier toast with this text is missed if
				// another follows it.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The dialog shown last, or null. */
	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Saves the activity's window as target/screens/NAME.png. */
	protected void shot(Activity activity, String name) throws Exception {
		shot(activity.getWindow().getDecorView(), name);
	}

	protected void shot(Dialog dialog, String name) throws Exception {
		shot(dialog.getWindow().getDecorView(), name);
	}

	protected void shot(View view, String name) throws Exception {
		// Pending work is run first so the view is drawn in its current state.
		shadowOf(Looper.getMainLooper()).idle();
		// A view that was never laid out is measured at exactly 480 px wide and at most 800 px
		// high.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Relative to the working directory the tests run in.
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
