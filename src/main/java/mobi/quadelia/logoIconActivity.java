/*
 * Shows a splash layout that matches the orientation reported by J7Control. Two seconds later it
 * initializes the channel through J7GameCenter and closes itself.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.util.EGameUtils;

/**
 * 闪屏，看到闪屏，代表初始化SDK
 * 
 */
public class logoIconActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showSplashScreen();
	}


	/**
	 * 闪屏提示
	 */
	public void showSplashScreen() {
		// One flag picks both the requested screen orientation and the matching splash layout.
		boolean isOrientation = J7Control.getIntence(this).isOrientation();
		if (isOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(EGameUtils
					.findId(this, "j7_splashscreenlandscape",
							"layout"));
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(EGameUtils
					.findId(this, "j7_splashscreenportrait",
							"layout"));
		}

		Runnable sdkInitTask = new Runnable() {
			@Override
			public void run() {
				J7GameCenter.getInstance().initChannel();
				finish();
			}
		};

		// The handler belongs to the main thread, so the task runs there after 2000 ms, with the
		// splash visible until then.
		new Handler().postDelayed(sdkInitTask, 2000);
	}

}
