/*
 * Shows a three-tab screen whose tabs host child activities for installed games, updatable games
 * and the download list. Each tab uses its localized label string as its tab id, and onTabChanged
 * matches that id back to index 0, 1 or 2. setTab then restyles the tab backgrounds and indicator
 * views through setTabShow and records curTab, which onResume reapplies. The download tab carries
 * a badge fed from EGameUtils' docked download count, and selecting that tab hides the badge and
 * clears the count.
 */
package mobi.quadelia;

import android.app.TabActivity;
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

import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;

/**
 * 游戏管理.
 */
public class ActivityMyGames extends TabActivity implements TabHost.OnTabChangeListener {
	private LayoutInflater inflater;
	/**
	 * One marker view per tab, in tab order; setTabShow makes only the selected tab's marker
	 * visible.
	 */
	private View[] indicators;
	private TabHost mTabHost;
	private Button backButton;
	/**
	 * Its children 0 to 2 are the indicator views in the order the tabs were added, and setTabShow
	 * reads exactly three of them.
	 */
	private TabWidget tw;
	/**
	 * Counts back presses that are not key repeats; it is never reset, so in platform mode only
	 * the first press shows the toast instead of finishing.
	 */
	private int backTimes = 0;
	/**
	 * Index of the last selected tab; it starts at 0 and is reapplied in onResume.
	 */
	private int curTab = 0;
	/**
	 * Badge inside the download tab's indicator; it is null until setMyGameDownloadManagerListTab
	 * runs, which setAppDownloadNum and setTab(2) depend on.
	 */
	private TextView mTextViewDownloadNum;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_ac_game_mall", "layout"));

		mTabHost = getTabHost();
		// Setup with the local activity manager is required because each tab's content is an
		// Intent starting a child activity; plain setup() would make addTab fail for Intent
		// content.
		mTabHost.setup(this.getLocalActivityManager());

		tw = mTabHost.getTabWidget();

		inflater = LayoutInflater.from(this);

		MarqueeTextView tv = (MarqueeTextView)findViewById(
				EGameUtils.findId(this, "j7_catalog_name", "id"));
		tv.setText(this.getResources().getString(
				EGameUtils.findId(this, "j7_title_my_games", "string")));

		backButton = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back",
				"id"));
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityMyGames.this.finish();
			}
		});

		// These markers come from the activity layout, not from the tab indicator views, and their
		// order must match the tab order.
		indicators = new View[3];

		indicators[0] = findViewById(EGameUtils.findId(this, "j7_indicator1",
				"id"));
		indicators[1] = findViewById(EGameUtils.findId(this, "j7_indicator2",
				"id"));
		indicators[2] = findViewById(EGameUtils.findId(this, "j7_indicator3",
				"id"));

		// The call order fixes the tab indices 0, 1 and 2 that onTabChanged and setTabShow assume.
		setMyGameInstalledListTab();
		setMyGameUpdatableListTab();
		setMyGameDownloadManagerListTab();

		// Registered only after all three tabs exist, because the first addTab selects tab 0 and a
		// listener already set would run setTabShow while the widget has fewer than three
		// children.
		mTabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTab(curTab, true);
		// TabHost ignores selecting the tab that is already current and fires no change event, so
		// setTab above applies the styling directly.
		mTabHost.setCurrentTab(curTab);
	}

	private void setMyGameInstalledListTab() {
		View localInflaterLabela = inflater.inflate(EGameUtils
				.findId(this, "j7_game_mall_tab_indicator", "layout"), null);
		TextView locTxtLabela = (TextView) localInflaterLabela
				.findViewById(EGameUtils
						.findId(this, "j7_tab_label", "id"));
		locTxtLabela.setText(this.getResources().getString(EGameUtils.findId(
				this, "j7_tab_my_game_installed", "string")));
		Intent localIntentRecommand = new Intent(this, ActivityMyGameList.class);
		// The tab id is the same string as the label; onTabChanged compares against it.
		TabHost.TabSpec localtsRecommand = mTabHost.newTabSpec(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_installed", "string")));
		localtsRecommand.setIndicator(localInflaterLabela);
		localtsRecommand.setContent(localIntentRecommand);
		mTabHost.addTab(localtsRecommand);
	}

	private void setMyGameUpdatableListTab() {
		View localInflaterLabela = inflater.inflate(EGameUtils
				.findId(this, "j7_game_mall_tab_indicator", "layout"), null);
		TextView locTxtLabela = (TextView) localInflaterLabela
				.findViewById(EGameUtils.findId(this, "j7_tab_label",
						"id"));
		locTxtLabela.setText(this.getResources().getString(EGameUtils.findId(
				this, "j7_tab_my_game_updatable", "string")));
		Intent localIntentRecommand = new Intent(this, ActivityUpdatableList.class);
		TabHost.TabSpec localtsRecommand = mTabHost.newTabSpec(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_updatable", "string")));
		localtsRecommand.setIndicator(localInflaterLabela);
		localtsRecommand.setContent(localIntentRecommand);
		mTabHost.addTab(localtsRecommand);
	}
	
	/**
	 * Shows the docked download count on the badge, plus one when updataEntry is true. Counts
	 * above 9 show "N", so a count of 9 with updataEntry true gives 10 and "N". With a count of 0
	 * and updataEntry false, the visibility is left unchanged.
	 */
	public void setAppDownloadNum(boolean updataEntry) {
		int num = EGameUtils.getDockedDownloadNum(this);
		if (num > 0 || updataEntry) {
			if (updataEntry) {
				num++;
			}
			mTextViewDownloadNum.setVisibility(View.VISIBLE);
			if (num > 9) {
				mTextViewDownloadNum.setText("N");
			} else {
				mTextViewDownloadNum.setText(num + "");
			}
		}
	}
	
	private void setMyGameDownloadManagerListTab() {
		View localInflaterLabela = inflater.inflate(EGameUtils
				.findId(this, "j7_game_mall_tab_indicator", "layout"), null);
		TextView locTxtLabela = (TextView) localInflaterLabela
				.findViewById(EGameUtils.findId(this, "j7_tab_label",
						"id"));
		locTxtLabela.setText(this.getResources().getString(EGameUtils.findId(
				this, "j7_tab_my_game_download", "string")));
		
		// The badge lives in this tab's own indicator, so it must be assigned before the call to
		// setAppDownloadNum below.
		mTextViewDownloadNum = (TextView) localInflaterLabela
				.findViewById(EGameUtils.findId(this, "j7_tab_label_num", "id"));
		
		setAppDownloadNum(false);
		Intent localIntentRecommand = new Intent(this, ActivityDownloadList.class);
		TabHost.TabSpec localtsRecommand = mTabHost.newTabSpec(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_download", "string")));
		localtsRecommand.setIndicator(localInflaterLabela);
		localtsRecommand.setContent(localIntentRecommand);
		mTabHost.addTab(localtsRecommand);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The ids are compared ignoring case; an id matching none of the three labels changes
		// nothing.
		if (tabId.equalsIgnoreCase(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_installed",
						"string")))) {
			setTab(0, true);
		} else if (tabId.equalsIgnoreCase(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_updatable",
						"string")))) {
			setTab(1, true);
		} else if (tabId.equalsIgnoreCase(this.getResources().getString(
				EGameUtils.findId(this, "j7_tab_my_game_download",
						"string")))) {
			setTab(2, true);
		}
	}

	/**
	 * Gives child i the selected background and shows its marker, and gives the other two the
	 * unselected look; an i outside 0 to 2 leaves every tab unselected.
	 */
	private void setTabShow(int i, boolean reloadData) {
		for(int j = 0; j<3; j++) {
			if (j == i) {
				tw.getChildAt(j).setBackgroundDrawable(
						getResources().getDrawable(
								EGameUtils.findId(this,
										"j7_tab_bg_selected_white",
										"drawable")));
				indicators[j].setVisibility(View.VISIBLE);
			} else {
				tw.getChildAt(j).setBackgroundDrawable(
						getResources().getDrawable(
								EGameUtils.findId(this,
										"j7_tab_bg_unselected_white",
										"drawable")));
				indicators[j].setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setTab(int i, boolean reloadData) {
		switch (i) {
		case 0: {
			setTabShow(i, true);
			break;
		}
		case 1: {
			setTabShow(i, true);
			break;
		}
		case 2: {
			// Opening the download tab hides the badge and clears the stored count, so a later
			// setAppDownloadNum call reads zero.
			mTextViewDownloadNum.setVisibility(View.GONE);
			EGameUtils.clearDockedDownloadNum(this);
			setTabShow(i, true);
			break;
		}
		}
		curTab = i;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is handled; other keys, and repeats, return
		// false without being handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// 平台模式下第一次按返回键只弹出提示，之后再按才退出
			if(EGameConstants.isPlatform() && backTimes == 0) {
				Toast.makeText(this.getApplicationContext(),
						this.getResources().getString(EGameUtils.findId(this, "j7_exit_alert", "string")), Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			backTimes ++;
			return true;
		} 
		return false;
	}
	
}
