/*
 * Shows a dialog that asks AccountManager for the latest version as soon as it is created, then
 * compares the reply with the installed package's versionName. onCreate registers this dialog as
 * the version-check callback and starts the check. versionChecked then either opens an
 * UpdateDialog when the versions differ or shows an up-to-date toast, and after that removes the
 * callback and closes itself. onStop also removes the callback, so a dialog closed before the
 * reply comes is taken off AccountManager's callback.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class CheckUpdateDialog extends Dialog implements AccountManager.VersionCheckCallback {
	Context context;
	private AccountManager accountMng;
	private Button btn_confirm;
    private String local_version;
	public CheckUpdateDialog(Context context) {
		super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(context, "j7_dialog_checkupdate", "layout"));
		accountMng = AccountManager.getInstance(getContext());
		btn_confirm = (Button) findViewById(EGameUtils.findId(context, "j7_btn_confirm", "id"));
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}); 
		
		// The callback has to be set before versionCheck starts, so that the reply has somewhere
		// to go.
		accountMng.setVersionCheckCallback(this);
		accountMng.versionCheck();
	}
	
	/**
	 * Reads the versionName of this app's own package into local_version. If the lookup fails, the
	 * stack trace is printed and local_version keeps its earlier value.
	 */
	private void getLocalVersion() {
	    try {
	      PackageManager pm = context.getPackageManager();
	      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
	      local_version = packageInfo.versionName;
	    }catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	    }
	}

	@Override
	public void versionChecked(String version, String build, String apkUrl,
			String desc) {
		getLocalVersion();
		Log.i("versionChecked", "version: "+version + " build: " + build + " apkUrl: "+ apkUrl+" desc: "+desc);
		// An update is offered only when the server sent a version and it differs from the local
		// one as a string. So "1.2" against "1.10" just counts as different, not as newer. A null
		// server version falls through to the up-to-date toast.
		if(version != null && local_version.equals(version) == false) {
			UpdateDialog updateDialog = new UpdateDialog(null, context, version, build, apkUrl, desc, false, false);
			updateDialog.show();
		} else {
			Toast.makeText(context, context.getResources().getString(EGameUtils.findId(context, "j7_leqi_latest_v", "string")), Toast.LENGTH_SHORT)
			.show();
		}
		accountMng.removeVersionCheckCallback(this);
		dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		accountMng.removeVersionCheckCallback(this);
	}	
}
