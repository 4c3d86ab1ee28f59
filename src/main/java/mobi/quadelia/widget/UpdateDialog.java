/*
 * Offers an app update by showing the version, build and description. When the user accepts, the
 * dialog starts DownloadService and switches its buttons to a progress bar and a download-cancel
 * button. It registers with DownloadReceiver when created and receives onProgress for app id 1,
 * closing itself at 100. It unregisters on stop, on either cancel, or when the download completes.
 * Both cancel paths can also run accountMng.registerCheck and finish the owning activity,
 * depending on the two constructor flags.
 */
package mobi.quadelia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.service.DownloadReceiver;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

public class UpdateDialog extends Dialog implements DownloadReceiver.DownloadListener {

	private String apkUrl;
	private String desc;
	private String version;
	private String build;
	private Context mContext;
	private Activity activity;
	private AccountManager accountMng;
	/**
	 * When true, closing through either cancel button calls registerCheck.
	 */
	private boolean loginAfterClosed = false;
	/**
	 * When true, closing through either cancel button finishes the owning activity.
	 */
	private boolean closeOwner = false;

	public UpdateDialog(Activity activity, Context context, String version, String build,
			String apkUrl, String desc, boolean loginAfterClosed, boolean closeOwner) {
		super(context,EGameUtils.findId(context,"j7_UpdateDialog","style"));
		this.activity = activity;
		this.version = version;
		this.build = build;
		this.apkUrl = apkUrl;
		this.desc = desc;
		this.loginAfterClosed = loginAfterClosed;
		this.closeOwner = closeOwner;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(mContext,"j7_dl_new_version","layout"));
		EditText appTitle = (EditText)this.findViewById(EGameUtils.findId(mContext,"j7_update_alert","id"));
		String appName = mContext.getResources().getString(EGameUtils.findId(mContext,"app_name","string"));
		String updatePromt = mContext.getResources().getString(EGameUtils.findId(mContext,"j7_update_promt","string"));
		appTitle.setText(appName + updatePromt);
		// AccountManager is fetched with the application context. It supplies the user id for the
		// download URL and runs registerCheck.
		this.accountMng = AccountManager.getInstance(getContext().getApplicationContext());
		Button btnOK = (Button)this.findViewById(EGameUtils.findId(mContext,"j7_dialog_button_ok","id"));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The progress bar and download-cancel button are shown and OK and cancel are
				// hidden, so OK cannot start a second download.
				findViewById(EGameUtils.findId(mContext,"j7_progress","id")).setVisibility(View.VISIBLE);
				findViewById(EGameUtils.findId(mContext,"j7_dialog_button_ok","id")).setVisibility(View.GONE);
				findViewById(EGameUtils.findId(mContext,"j7_dialog_button_cancel","id")).setVisibility(View.GONE);
				findViewById(EGameUtils.findId(mContext,"j7_dialog_button_download_cancel","id")).setVisibility(View.VISIBLE);
	    		String name = getContext().getResources().getString(EGameUtils.findId(mContext,"j7_app_name","string"));
	    		Intent intent = new Intent(getContext(), DownloadService.class);
	    		
	    		// The URL is built from EGMAE_URL, then apkUrl, then the platform id, then the
	    		// current user id. For example, with apkUrl "X" and user id 7, the text after
	    		// EGMAE_URL is "X&platformId=1&userId=7".
	    		String platformUrl = EGameConstants.EGMAE_URL + apkUrl + "&platformId=1" +"&userId="+ accountMng.getUserId();
	    		intent.putExtra("apkUrl", platformUrl);
	    		// App id 1 is the only id that onProgress reacts to.
	    		intent.putExtra("appId", 1);	
	    		intent.putExtra("name", name);	
	    		// The file path is MEMORY followed by the app name and ".apk".
	    		intent.putExtra("apkName", EGameConstants.MEMORY + name + ".apk");
	    		getContext().startService(intent);
			}
		});
		
		Button btnCancel = (Button)this.findViewById(EGameUtils.findId(mContext,"j7_dialog_button_cancel","id"));
		btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The listener is removed right away here. onStop removes it again.
				UpdateDialog.this.dismiss();
				DownloadReceiver.unregisterDownloadListener(UpdateDialog.this);
				if(loginAfterClosed){
					accountMng.registerCheck();
				}
				if(closeOwner){
					activity.finish();
				}
			}
		});
		
		Button btnDownloadCancel = (Button)this.findViewById(EGameUtils.findId(mContext,"j7_dialog_button_download_cancel","id"));
		btnDownloadCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
	    		// The extras are rebuilt exactly as OK builds them, so the service receives a
	    		// request that matches the started download.
	    		String name = getContext().getResources().getString(EGameUtils.findId(mContext,"j7_app_name","string"));
	    		Intent intent = new Intent(getContext(), DownloadService.class);
	    		
	    		String platformUrl = EGameConstants.EGMAE_URL + apkUrl + "&platformId=1" +"&userId="+ accountMng.getUserId();
	    		intent.putExtra("apkUrl", platformUrl);
	    		intent.putExtra("appId", 1);	
	    		intent.putExtra("name", name);	
	    		intent.putExtra("apkName", EGameConstants.MEMORY + name + ".apk");
	    		// The cancel request repeats the start extras with the DOWNLOAD_CANCELLED status added.
	    		intent.putExtra("status", EGameConstants.DOWNLOAD_CANCELLED);
	    		getContext().startService(intent);
		    		
				// After asking the service to cancel, this path closes the dialog the same way the
				// plain cancel button does.
				UpdateDialog.this.dismiss();
				DownloadReceiver.unregisterDownloadListener(UpdateDialog.this);
				if(loginAfterClosed){
					accountMng.registerCheck();
				}
				if(closeOwner){
					activity.finish();
				}
			}
		});

		TextView txtVersion = (TextView)this.findViewById(EGameUtils.findId(mContext,"j7_version","id"));
		txtVersion.setText(getContext().getResources().getString(EGameUtils.findId(mContext,"j7_version","string")) + version);
		TextView txtBuild = (TextView)this.findViewById(EGameUtils.findId(mContext,"j7_build","id"));
		// The build string gets a fixed "build:" prefix.
		txtBuild.setText("build:" + build);
		TextView history = (TextView)this.findViewById(EGameUtils.findId(mContext,"j7_update_history","id"));
		history.setText(desc);
		// The listener is registered after every view is set up, so onProgress can find the
		// progress bar.
		DownloadReceiver.registerDownloadListener(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		// However the dialog closes (Back too), no further progress reaches it.
		DownloadReceiver.unregisterDownloadListener(this);
	}
	
	@Override
	public void onProgress(int appId, int progress) {
		// Progress for any other app id is ignored.
		if(appId == 1){
			ProgressBar progressBar = (ProgressBar)this.findViewById(EGameUtils.findId(mContext,"j7_progress","id"));
			// A progress of 0, or a missing progress bar, changes nothing.
			if(progressBar != null && progress != 0){
				progressBar.setProgress(progress);	
				// On completion, the dialog only closes and unregisters. registerCheck and
				// finishing the activity run only through the cancel buttons.
				if(progress == 100){
					this.dismiss();
					DownloadReceiver.unregisterDownloadListener(this);
				}
			}
		}
	}
}
