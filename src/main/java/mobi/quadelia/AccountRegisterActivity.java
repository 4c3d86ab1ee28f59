/*
 * Hosts two registration screens, RegisterPhoneActivity and RegisterActivity, as tabs with custom
 * indicator views. The quickReg extra decides the tab order and is also passed on to the register
 * tab. onTabChanged turns a tab tag back into its position, and setTab records it in curTab while
 * setTabShow restyles both tab backgrounds and the matching indicators entries. onResume reselects
 * curTab, and when EGameConstants.isPlatform() is true the back key needs a second press to leave.
 */
package mobi.quadelia;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;

public class AccountRegisterActivity extends TabActivity implements
		TabHost.OnTabChangeListener {

	private Context mContext;
	private int backTimes = 0;
	private int curTab = 0;
	private boolean quickRegister = false;
	private LayoutInflater inflater;
	private TabWidget tw;
	private TabHost mTabHost;
	private View[] indicators;
	private Button backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(EGameUtils.findId(this, "j7_ac_account_register",
				"layout"));
		mContext = this;
		quickRegister = getIntent().getBooleanExtra("quickReg", false);

		mTabHost = getTabHost();

		// setup with the local activity manager is needed before tabs whose content is an Intent
		// can be added.
		mTabHost.setup(this.getLocalActivityManager());

		tw = mTabHost.getTabWidget();
		inflater = LayoutInflater.from(this);

		((MarqueeTextView) findViewById(EGameUtils.findId(this,
				"j7_catalog_name", "id"))).setText(getResources().getString(
				EGameUtils.findId(this, "j7_account_register", "string")));

		backButton = (Button) findViewById(EGameUtils.findId(this,
				"j7_btn_back", "id"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// indicators[i] lines up with tab position i in setTabShow.
		indicators = new View[2];
		indicators[0] = findViewById(EGameUtils.findId(this, "j7_indicator1",
				"id"));
		indicators[1] = findViewById(EGameUtils.findId(this, "j7_indicator2",
				"id"));

		// add tabs; the order depends on quickRegister
		if (!quickRegister) {
			// Without quickReg the phone tab takes position 0; with it the register tab comes
			// first.
			setPhoneRegisterTab();
			setRegisterTab();
		} else {
			setRegisterTab();
			setPhoneRegisterTab();
		}
		mTabHost.setOnTabChangedListener(this);
	}

	public void onResume() {
		super.onResume();
		// curTab starts at 0, so the first resume highlights position 0, whichever tab was placed
		// there.
		setTab(curTab, true);
		mTabHost.setCurrentTab(curTab);
	}

	private void setRegisterTab() {
		View view = inflater.inflate(EGameUtils.findId(this,
				"j7_game_mall_tab_indicator", "layout"), null);
		((TextView) view.findViewById(EGameUtils.findId(this, "j7_tab_label",
				"id"))).setText(getResources().getString(
				EGameUtils.findId(this, "j7_register", "string")));
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("quickReg", quickRegister);
		// The tab tag is the localized label string, and onTabChanged compares it against the same
		// resource to recognise the tab.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getResources()
				.getString(EGameUtils.findId(this, "j7_register", "string")));
		tabSpec.setIndicator(view);
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);

	}

	private void setPhoneRegisterTab() {
		View view = inflater.inflate(EGameUtils.findId(this,
				"j7_game_mall_tab_indicator", "layout"), null);
		((TextView) view.findViewById(EGameUtils.findId(this, "j7_tab_label",
				"id"))).setText(getResources().getString(
				EGameUtils.findId(this, "j7_phone_register", "string")));
		Intent intent = new Intent(this, RegisterPhoneActivity.class);
		TabHost.TabSpec tabSpec = mTabHost
				.newTabSpec(getResources().getString(
						EGameUtils.findId(this, "j7_phone_register", "string")));
		tabSpec.setIndicator(view);
		tabSpec.setContent(intent);

		mTabHost.addTab(tabSpec);

	}

	/**
	 * Maps a tag back to its position in the same order used in onCreate. For example, with
	 * quickRegister true the register tab is 0 and the phone tab is 1.
	 */
	public void onTabChanged(String tagId) {
		if (tagId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_register", "string")))) {
			if (quickRegister)
				setTab(0, true);
			else
				setTab(1, true);
		}

		else if (tagId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_phone_register", "string")))) {
			if (quickRegister)
				setTab(1, true);
			else
				setTab(0, true);
		}
	}

	/**
	 * Expects exactly two tabs: the chosen index gets the selected background and a visible
	 * indicator, and the other gets the unselected background and an invisible one.
	 */
	private void setTabShow(int index, boolean showAnim) {
		for (int i = 0; i < 2; i++) {
			if (i == index) {
				tw.getChildAt(i)
						.setBackgroundDrawable(
								getResources()
										.getDrawable(
												EGameUtils
														.findId(this,
																"j7_tab_bg_selected_white",
																"drawable")));
				indicators[i].setVisibility(View.VISIBLE);

			} else {
				tw.getChildAt(i)
						.setBackgroundDrawable(
								getResources()
										.getDrawable(
												EGameUtils
														.findId(this,
																"j7_tab_bg_unselected_white",
																"drawable")));
				indicators[i].setVisibility(View.INVISIBLE);

			}
		}

	}

	/**
	 * Only 0 and 1 restyle the tabs, but curTab takes whatever value is given.
	 */
	private void setTab(int tabIndex, boolean showAnim) {

		switch (tabIndex) {
		case 0:
			setTabShow(tabIndex, true);
			break;

		case 1:
			setTabShow(tabIndex, true);
			break;
		}

		curTab = tabIndex;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// Repeats from a held back key are ignored. In platform mode the first press only shows
		// the exit alert, and the count in backTimes makes the next press finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(EGameConstants.isPlatform()&&backTimes==0){
				Toast.makeText(getApplicationContext(), getResources().getString(EGameUtils.findId(this, "j7_exit_alert","string")), Toast.LENGTH_SHORT).show();
			}else{
			finish();
			}
			backTimes++;
			handled = true;
		}
		return handled;
	}
}
