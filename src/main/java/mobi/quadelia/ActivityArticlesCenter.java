/*
 * Hosts three article lists (news, evaluation and strategy) as tabs, and each tab starts
 * ActivityArticlesList with the matching typeId extra. Each tab's tag is its localized label
 * string. onTabChanged matches the tag back against those same strings and hands setTab an index,
 * which paints the selected background on that TabWidget child. The indices only line up because
 * the tabs are added in a fixed order. The back key needs two presses to leave: the first shows a
 * toast and a later one finishes.
 */
package mobi.quadelia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.protocal.ArticleListDataLoaderHandler.ArticleType;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

/**资讯中心界面Activity*/
public class ActivityArticlesCenter extends TabActivity implements TabHost.OnTabChangeListener
{
	private LayoutInflater inflater;
	private TabHost mTabHost;
	private TabWidget tw;
	/**
	 * Counts the back presses this activity has handled. At 0, the exit toast has not been shown
	 * yet.
	 */
	private int backTimes = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		
		//获取屏幕朝向
		J7Control.getIntence(this).isOrientation(this);
		setContentView( EGameUtils.findId( this , "j7_ac_game_mall" , "layout" ) );
		
		mTabHost = this.getTabHost();
		// Tab content here is given as Intents, so the TabHost needs the LocalActivityManager to
		// start and hold the child activities.
		mTabHost.setup( this.getLocalActivityManager() );
		tw = mTabHost.getTabWidget();
		
		inflater = LayoutInflater.from( ActivityArticlesCenter.this );
		
		// The call order fixes the indices: news is 0, evaluation is 1 and strategy is 2. setTab
		// and the setCurrentTab(2) default rely on this order.
		this.setNewsListTab();						//资讯
		this.setEvaluationListTab();				//评测
		this.setStrategyListTab();					//攻略
		
		// 监听TabHost中tab的变化
		mTabHost.setOnTabChangedListener( this );
		
		/** 默认显示攻略Tab */
		this.setTab( 2 ,true );
		this.mTabHost.setCurrentTab( 2 );
	}
	
	private void setNewsListTab()
	{
		View view = inflater.inflate( EGameUtils.findId( this , "j7_game_mall_tab_indicator" , "layout" ) ,
			null );
		TextView textView = (TextView) view.findViewById( EGameUtils.findId( this , "j7_tab_label" , "id" ) );
		//设置资讯标签文本
		textView.setText( this.getResources().getString( EGameUtils.findId( this , "j7_articles_news" , "string" ) ) );
		
		//设置展示信息列表
		Intent intent = new Intent( this , ActivityArticlesList.class );
		// ActivityArticlesList reads this extra in setContent to choose which list and header to
		// load.
		intent.putExtra( "typeId" , ArticleType.NEWS_ARTICLE );
		// The tag is the label text itself. It must stay identical to the string that onTabChanged
		// compares against, or this tab's highlight will never be set.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec( this.getResources().getString( EGameUtils.findId( this , "j7_articles_news" , "string" ) ) );
		tabSpec.setIndicator( view );
		tabSpec.setContent( intent );
		// 添加 tab
		this.mTabHost.addTab( tabSpec );
	}
	
	private void setEvaluationListTab()
	{
		View view = inflater.inflate( EGameUtils.findId( this , "j7_game_mall_tab_indicator" , "layout" ) ,
			null );
		TextView textView = (TextView) view.findViewById( EGameUtils.findId( this , "j7_tab_label" , "id" ) );
		//设置评测标签文本
		textView.setText( this.getResources().getString( EGameUtils.findId( this , "j7_articles_evaluation" , "string" ) ) );
		
		//设置展示信息列表
		Intent intent = new Intent( this , ActivityArticlesList.class );
		intent.putExtra( "typeId" , ArticleType.EVALUATION_ARTICLE );
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec( this.getResources().getString( EGameUtils.findId( this , "j7_articles_evaluation" , "string" ) ) );
		tabSpec.setIndicator( view );
		tabSpec.setContent( intent );
		// 添加 第二个tab
		this.mTabHost.addTab( tabSpec );
	}
	
	private void setStrategyListTab()
	{
		View view = inflater.inflate( EGameUtils.findId( this , "j7_game_mall_tab_indicator" , "layout" ) ,
			null );
		TextView textView = (TextView) view.findViewById( EGameUtils.findId( this , "j7_tab_label" , "id" ) );
		//设置攻略标签文本
		textView.setText( this.getResources().getString( EGameUtils.findId( this , "j7_articles_strategy" , "string" ) ) );
		
		//设置展示信息列表
		Intent intent = new Intent( this , ActivityArticlesList.class );
		intent.putExtra( "typeId" , ArticleType.STRATEGY_ARTICLE );
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec( this.getResources().getString( EGameUtils.findId( this , "j7_articles_strategy" , "string" ) ) );
		tabSpec.setIndicator( view );
		tabSpec.setContent( intent );
		// 添加 第三个tab
		this.mTabHost.addTab( tabSpec );
	}
	
	@Override
	public void onTabChanged(String tabId)
	{
		// Tags are compared ignoring case, and the first match wins. A tag matching none of the
		// labels leaves the backgrounds unchanged.
		if (tabId.equalsIgnoreCase( this.getResources().getString(
				EGameUtils.findId(this, "j7_articles_news", "string") ) )) {
			this.setTab(0, true);
		} else if (tabId.equalsIgnoreCase( this.getResources().getString(
				EGameUtils.findId(this, "j7_articles_evaluation", "string") ) )) {
			this.setTab( 1 , true );
		} else if (tabId.equalsIgnoreCase( this.getResources().getString(
				EGameUtils.findId(this, "j7_articles_strategy", "string") ) )) {
			this.setTab( 2 , true );
		}
	}
	
	/**
	 * The chosen child gets j7_tab_bg_selected and the other two have their backgrounds cleared.
	 * An index outside 0 to 2 changes nothing. Every case indexes children 0, 1 and 2, so the
	 * widget must already hold three tabs.
	 */
	private void setTab(int tabId , boolean isStartActivity)
	{
		switch( tabId )
		{
			case 0 :
			{
				tw.getChildAt(0).setBackgroundDrawable(
						getResources().getDrawable( EGameUtils.findId( this , "j7_tab_bg_selected" ,
								"drawable" ) ) );
				tw.getChildAt(1).setBackgroundDrawable(null);
				tw.getChildAt(2).setBackgroundDrawable(null);
				break;
			}
			case 1 :
			{
				tw.getChildAt(1).setBackgroundDrawable(
						getResources().getDrawable( EGameUtils.findId( this , "j7_tab_bg_selected" ,
								"drawable" ) ) );
				tw.getChildAt(0).setBackgroundDrawable(null);
				tw.getChildAt(2).setBackgroundDrawable(null);
				break;
			}
			case 2 :
			{
				tw.getChildAt(2).setBackgroundDrawable(
						getResources().getDrawable( EGameUtils.findId( this , "j7_tab_bg_selected" ,
								"drawable" ) ) );
				tw.getChildAt(1).setBackgroundDrawable(null);
				tw.getChildAt(0).setBackgroundDrawable(null);
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// 返回键：第一次提示，再次按下时退出
	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event )
	{
		// Only active when BIN_OUTPUT is OUTPUT_PLATFORM. Otherwise the key is reported as
		// unhandled. A repeat count of 0 ignores auto-repeat while the key is held.
		if( EGameConstants.BIN_OUTPUT == EGameConstants.OUTPUT_PLATFORM && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
		{
			// For example, the first press sees backTimes 0, shows the toast and raises the count
			// to 1. The next press sees 1 and finishes.
			if( backTimes == 0 )
			{
				Toast toast = Toast.makeText( this.getApplicationContext(),
						this.getResources().getString( EGameUtils.findId( this , "j7_exit_alert" ,
								"string" ) ) , Toast.LENGTH_SHORT );
				toast.show();
			}else{
				this.finish();
			}
			backTimes ++;
			
			return true;
		}
		return false;
	}

}
