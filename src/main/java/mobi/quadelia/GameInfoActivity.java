/*
 * Shows a game's detail screen as four tabs (introduction, strategy articles, evaluation articles,
 * comments), each hosting another activity launched with the game id. The id, name and "showMore"
 * flag are read from the intent first, then the tabs are built in a fixed order so that array
 * indexes 0 to 3 match tab positions. Tab switches are matched by their localized tag strings and
 * restyle the labels, backgrounds and indicators. Header buttons open the comment screen, a share
 * chooser, the game's forum page in a browser, or the recommended-games list; the comment, share
 * and more-games buttons share a fast double-click guard.
 */
package mobi.quadelia;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.protocal.ArticleListDataLoaderHandler.ArticleType;
import mobi.quadelia.protocal.CommentListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

/**
 * 游戏详细信息
 */
public class GameInfoActivity extends TabActivity implements TabHost.OnTabChangeListener,
		View.OnClickListener {
	private Button btn_return, btn_comment, btnShare, btnBBS;
	private TextView tv_title ;
	private TabHost mTabHost;
	/**
	 * Comment type stays fixed to app comments and is passed to GameCommentActivity, which then
	 * sends the addAppComment method.
	 */
	private int gameId,TYPE = CommentListDataLoaderHandler.COMMENT_TYPE_APP, VISIBLE_BTN_COMMENT = 1;
	private String gameName;
	private Handler handler;
	
	/**
	 * Stays null until initShareInfo is called; shareTo shows a wait toast until then.
	 */
	private String shareString = null;
	private String gameBBSAdd = null;
	
	private LayoutInflater inflater;
	private TextView tv1, tv2, tv3, tv4;
	/**
	 * indicators, childs and tvs are all indexed by tab position 0 to 3, filled in initWidget.
	 */
	private View[] indicators;
	private View[] childs;
	private TextView[] tvs;
	private TabWidget tw;
	/**
	 * Must match the four tabs added and the length of the three arrays, since setTabShow loops up
	 * to it over all of them.
	 */
	private int NUM = 4;
	
	/**
	 * Shared by the comment, more-games and share buttons, so a tap on one can suppress a quick
	 * tap on another.
	 */
	private long lastClickTime = 0;
	
	private boolean showMoreGame = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_game_info",
				"layout"));
		mTabHost = getTabHost();// 1.得到tabhost
		// Setup with the local activity manager is needed before tabs whose content is an Intent
		// can be added.
		mTabHost.setup(getLocalActivityManager());

		tw = mTabHost.getTabWidget();
		inflater = LayoutInflater.from(GameInfoActivity.this); // 2.创建inflater对象（获得XML中的资源）
		
		// Runs before initWidget because the title, tab intents and more-games visibility use
		// gameId, gameName and showMoreGame.
		getGameInfo();
		initWidget();
		
		mTabHost.setOnTabChangedListener(this);// 3.设置tab改变时的监听器
		// The listener is set after the first tab is already current, so no callback styles it;
		// this call does it explicitly.
		setTab(0, true);// 4.初始化第一个页面（首页）

	}

	private void initWidget() {
		btn_return = (Button) this.findViewById(EGameUtils.findId(this,
				"j7_btn_back", "id"));
		tv_title = (TextView) this.findViewById(EGameUtils.findId(this,
				"j7_catalog_name", "id"));
		btn_comment = (Button) this.findViewById(EGameUtils.findId(this,
				"j7_btn_comment", "id"));
		btnShare = (Button)this.findViewById(EGameUtils.findId(this,"j7_btn_share","id"));
		btnBBS = (Button)this.findViewById(EGameUtils.findId(this,"j7_btn_bbs","id"));
		
		btn_comment.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnBBS.setOnClickListener(this);
		
		tv_title.setText(gameName);
		
		indicators = new View[4];// 图标
		tvs = new TextView[4];// label标签
		childs = new View[4];
		
		// Call order fixes tab positions, which must match the indexes each method writes into
		// tvs.
		setTab1();
		setTab2();
		setTab3();
		setTab4();
		
		// Tab widget children exist only after the addTab calls above.
		childs[0] = tw.getChildAt(0);
		childs[1] = tw.getChildAt(1);
		childs[2] = tw.getChildAt(2);
		childs[3] = tw.getChildAt(3);
		
		indicators[0] = findViewById(EGameUtils.findId(this,
				"j7_indicator1", "id"));
		indicators[1] = findViewById(EGameUtils.findId(this,
				"j7_indicator2", "id"));
		indicators[2] = findViewById(EGameUtils.findId(this,
				"j7_indicator3", "id"));
		indicators[3] = findViewById(EGameUtils.findId(this,
				"j7_indicator4", "id"));
		
		Button btnMoreGame =(Button)this.findViewById(EGameUtils.findId(this, "j7_signoff", "id"));
		btnMoreGame.setText(getResources().getString(EGameUtils.findId(this, "j7_more_game", "string")));
		btnMoreGame.setOnClickListener(this);
		
		// Visibility depends on the "showMore" extra read in getGameInfo.
		if(showMoreGame)
			btnMoreGame.setVisibility(View.VISIBLE);
		else
			btnMoreGame.setVisibility(View.GONE);
	}
	
	private void getGameInfo() {
		// 第一步：判断传到view的类型，得到参数
		Intent intent = getIntent();
		// Falls back to game id 0 when the extra is missing.
		gameId = intent.getIntExtra("id", 0);
		gameName = intent.getStringExtra("name");
		showMoreGame = intent.getBooleanExtra("showMore", false);
		// The game id is passed to String.format as a string argument, e.g. "12" for game 12.
		gameBBSAdd = String.format(EGameConstants.BBS_URL, gameId+"");
	}

	private void setTab1() {
		View view = inflater.inflate(EGameUtils.findId(
				GameInfoActivity.this, "j7_gameinfo_tab_indicator", "layout"), null);
		tvs[0] = (TextView)view.findViewById(EGameUtils.findId(GameInfoActivity.this, "j7_tab_label", "id"));
		tvs[0].setText(getString(EGameUtils.findId(this, "j7_game_introduce", "string")));
		
		Intent intent = new Intent(GameInfoActivity.this, GameIntroduceActivity.class);
		intent.putExtra("id", gameId);
		// The tab tag is the localized label string, which onTabChanged compares against to find
		// this tab's index.
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				EGameUtils.findId(this, "j7_game_introduce", "string")));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	private void setTab2() {
		View view = inflater.inflate(EGameUtils.findId(
				GameInfoActivity.this, "j7_gameinfo_tab_indicator", "layout"), null);
		tvs[1] = (TextView)view.findViewById(EGameUtils.findId(GameInfoActivity.this, "j7_tab_label", "id"));
		tvs[1].setText(getString(EGameUtils.findId(this, "j7_game_strategy", "string")));
		
		Intent intent = new Intent(GameInfoActivity.this, ActivityArticlesList.class);
		intent.putExtra("appId", gameId);
		intent.putExtra("typeId", ArticleType.STRATEGY_ARTICLE);
		intent.putExtra("isFromGame", true);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				EGameUtils.findId(this, "j7_game_strategy", "string")));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	private void setTab3() {
		View view = inflater.inflate(EGameUtils.findId(
				GameInfoActivity.this, "j7_gameinfo_tab_indicator", "layout"), null);
		tvs[2] = (TextView)view.findViewById(EGameUtils.findId(GameInfoActivity.this, "j7_tab_label", "id"));
		tvs[2].setText(getString(EGameUtils.findId(this, "j7_game_assessment", "string")));
		
		Intent intent = new Intent(GameInfoActivity.this, ActivityArticlesList.class);
		intent.putExtra("appId", gameId);
		intent.putExtra("typeId", ArticleType.EVALUATION_ARTICLE);
		intent.putExtra("isFromGame", true);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				EGameUtils.findId(this, "j7_game_assessment", "string")));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	private void setTab4() {
		View view = inflater.inflate(EGameUtils.findId(
				GameInfoActivity.this, "j7_gameinfo_tab_indicator", "layout"), null);
		tvs[3] = (TextView)view.findViewById(EGameUtils.findId(GameInfoActivity.this, "j7_tab_label", "id"));
		tvs[3].setText(getString(EGameUtils.findId(this, "j7_comment", "string")));
		
		Intent intent = new Intent(GameInfoActivity.this, ActivityCommentsList.class);
		intent.putExtra("id", gameId);
		intent.putExtra("type", CommentListDataLoaderHandler.COMMENT_TYPE_APP);// 0代表游戏
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				EGameUtils.findId(this, "j7_game_comment", "string")));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	/**
	 * Maps a tab index to the styling pass; indexes outside 0 to 3 change nothing.
	 */
	private void setTab(int id, boolean bool) {

		switch (id) {
		case 0:
			setTabShow(0);
			break;
		case 1:
			
			setTabShow(1);
			break;
		case 2:
			setTabShow(2);
			break;
		case 3:
			setTabShow(3);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Selected tab gets opaque RGB 69,139,0 text, the selected background and a visible indicator;
	 * the rest get black text, the unselected background and an invisible but still space-holding
	 * indicator.
	 */
	private void setTabShow(int num){
		for (int i = 0; i < NUM; i++) {
			if (i == num) {
				tvs[i].setTextColor(Color.argb(255, 69, 139, 0));
				childs[i].setBackgroundDrawable(getResources().getDrawable(EGameUtils.findId(this, "j7_tab_bg_selected_white", "drawable")));
				indicators[i].setVisibility(View.VISIBLE);
			} else {
				tvs[i].setTextColor(Color.BLACK);
				childs[i].setBackgroundDrawable(getResources().getDrawable(EGameUtils.findId(this, "j7_tab_bg_unselected_white", "drawable")));
				indicators[i].setVisibility(View.INVISIBLE);
			}
		}
	}


	@Override
	public void onTabChanged(String tabId) {
		// Tags are compared case-insensitively; a tag matching none of the four strings leaves the
		// highlight unchanged.
		if (tabId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_game_introduce", "string")))) {
			setTab(0, true);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_game_strategy", "string")))) {
			setTab(1, true);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_game_assessment", "string")))) {
			setTab(2, true);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				EGameUtils.findId(this, "j7_game_comment", "string")))) {
			setTab(3, true);
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == EGameUtils.findId(this, "j7_btn_back",
				"id")) {
			finish();
		} else if (id == EGameUtils.findId(this, "j7_btn_comment",
				"id")) {
			// The time is recorded only when the tap passes the guard, so rapid repeats do not
			// open the comment screen twice.
			if(!EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis())){
				lastClickTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.putExtra("id", gameId);
				intent.putExtra("name", gameName);
				intent.putExtra("type", TYPE);
				intent.setClass(GameInfoActivity.this, GameCommentActivity.class);
				startActivity(intent);	
			}
		}else if(id == EGameUtils.findId(this, "j7_btn_share",
				"id")){
			shareTo();
		}else if (id == EGameUtils.findId(this, "j7_signoff","id")){
			if(!EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis())){
				lastClickTime = System.currentTimeMillis();
				Intent intent = new Intent(GameInfoActivity.this, ActivityRecommendsList.class);
				startActivity(intent);	
			}
		}
		else if(id == EGameUtils.findId(this, "j7_btn_bbs","id")){
			// Opens the forum address built in getGameInfo in any app that handles ACTION_VIEW,
			// without the double-click guard.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameBBSAdd));
			startActivity(webIntent);
		}

	}
	
	/**
	 * Public so the share text can be supplied from outside this class once it is available.
	 */
	public void initShareInfo(String shareText){
		shareString = shareText;
	}
	
	private void shareTo() {
		if(shareString != null){
			
			if(!EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis())){
				lastClickTime = System.currentTimeMillis();
				Intent shareIntent = new Intent(Intent.ACTION_SEND);      
				shareIntent.setType("text/plain");
				// The chooser's subject is this activity's title; the body is the stored share
				// text.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(shareIntent,getResources().getString(EGameUtils.findId(this, "j7_share_title", "string"))));
			}
			
		}else{
			// Shown while shareString is still null, asking the user to wait.
			Toast.makeText(this, EGameUtils.findId(this, "j7_pls_wait", "string"), Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
