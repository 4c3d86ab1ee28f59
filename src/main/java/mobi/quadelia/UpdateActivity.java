/*
 * Shows an update dialog over a blank transparent view, built from the version, build, apkUrl and
 * desc extras of the starting intent. The dialog is created on the first onResume, after which the
 * exit flag makes any later resume finish the activity instead of showing the dialog again.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mobi.quadelia.widget.UpdateDialog;

//空Activiy，用来启动升级对话框
public class UpdateActivity extends Activity{

	private boolean exit = false;
	private Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = new View(this);
		v.setBackgroundResource(android.R.color.transparent);
		setContentView(v);
		Intent intent = getIntent();
		bundle = intent.getExtras();
	}
	
	//显示升级对话框
	@Override
	public void onResume() {
		// 版本更新
			super.onResume();
			if (exit) {
				finish();
				return;
			}
			Dialog d = new UpdateDialog(this, this,
					bundle.getString("version"), bundle.getString("build"),
					bundle.getString("apkUrl"), bundle.getString("desc"), false, true);
			d.show();
			exit = true;
	}
}
