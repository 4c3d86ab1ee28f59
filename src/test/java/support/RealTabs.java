package support;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabs that run as on a device. Robolectric's own shadows fake them: TabActivity.getTabHost()
 * hands out a detached TabHost, TabHost starts no tab activity, and LocalActivityManager cannot
 * launch one in the test's ActivityThread. Here the Android code of the first three runs, and the
 * manager builds each tab's activity once, pausing the tab left and resuming the tab shown. A
 * test of a TabActivity names these in @Config(shadows = ...).
 */
public final class RealTabs {

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		private final Map<String, ActivityController<? extends android.app.Activity>> tabs =
				new HashMap<String, ActivityController<? extends android.app.Activity>>();
		private ActivityController<? extends android.app.Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends android.app.Activity> tab = tabs.get(id);
			if (current != null && current != tab) {
				current.pause();
			}
			if (tab == null) {
				tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(android.app.Activity.class), intent);
				// Not made visible: the TabHost takes the tab's window into its content.
				tab.create().start().postCreate(null).resume();
				tabs.put(id, tab);
			} else if (current != tab) {
				tab.resume();
			}
			current = tab;
			return tab.get().getWindow();
		}

		@Implementation
		protected android.app.Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}
	}
}
