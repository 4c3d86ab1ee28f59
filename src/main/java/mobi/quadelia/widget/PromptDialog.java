/*
 * Shows a title and description with one close button. With the first constructor, close and back
 * only dismiss the dialog. With the second, both also finish every given activity, and when
 * cardType is 0 the close button first calls accountManager.isPaySuccess(true,
 * "rechargeableCard").
 */
package mobi.quadelia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class PromptDialog extends Dialog {

	private String title;
	private String desc;
	private Context mContext;
	private List<Activity> activities = null;
	/**
	 * Set only by the second constructor, which is also the only way activities can be non-null,
	 * so it is always present where it is used.
	 */
	private AccountManager accountManager;
	private int cardType = 0;

	public PromptDialog(Context context, String title, String desc) {
		super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
		this.title = title;
		this.desc = desc;
		mContext = context;
	}

	public PromptDialog(Context context, String titile, String desc, List<Activity> activities, int cardType) {
		super(context, EGameUtils.findId(context, "j7_UpdateDialog", "style"));
		title = titile;
		this.desc = desc;
		mContext = context;
		this.cardType = cardType;
		this.activities = activities;
		accountManager = AccountManager.getInstance(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the views below are looked up.
		setContentView(EGameUtils.findId(mContext, "j7_toast_dialog", "layout"));
		TextView txt_title =  (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_title", "id"));
		txt_title.setText(title);
		TextView txt_desc =  (TextView) findViewById(EGameUtils.findId(mContext, "j7_txt_detail", "id"));
		txt_desc.setText(desc);
		Button btn_confirm = (Button) findViewById(EGameUtils.findId(mContext, "j7_btn_close", "id"));
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activities != null) {
					if (cardType == 0) {
						// Called before the activities finish, and only from the close button; the
						// back key never calls it.
						accountManager.isPaySuccess(true, "rechargeableCard");
					}
					for (Activity mActivity : activities) {
						mActivity.finish();
					}
				}
				dismiss();
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the given activities, closes this dialog and is consumed. Other keys
		// return false without reaching Dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (activities != null) {
				for (Activity mActivity : activities) {
					mActivity.finish();
				}
			}
			dismiss();
			return true;
		}
		return false;
	}

}
