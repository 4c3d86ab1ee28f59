/*
 * Shows one article: it reads the article id, type and name from the launching Intent, labels the
 * header by type, shows the name, and loads the server's article page into a WebView with
 * JavaScript enabled. The back, comment and share buttons all route through onClick. Comment and
 * share pass through one shared lastClickTime guard, so a tap on either button soon after an
 * accepted tap on the other is dropped. Comment opens the comment list for this article. Share
 * builds a plain-text message carrying the same page URL and offers a chooser.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import mobi.quadelia.protocal.ArticleListDataLoaderHandler.ArticleType;
import mobi.quadelia.protocal.CommentListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;

public class ActivityArticleDetail extends Activity implements View.OnClickListener{
	
	private TextView articleName;
	private MarqueeTextView articleType;
	private String name;
	private int articleId;
	
	private Button btn_comment;
	private Button btn_share;
	private Button btnBack;
	private long lastClickTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(EGameUtils.findId(this, "j7_ac_article_detail",
				"layout"));
		// Missing extras fall back to 0 for the id and type, and to null for the name.
		articleId = getIntent().getIntExtra("articleId", 0);			//从列表获得资讯ID
		// A type that matches none of the three ArticleType constants takes the default branch, so
		// the header keeps whatever text the layout gives it.
		int type = getIntent().getIntExtra("articleType", 0);			//从列表获得资讯类型
		name = getIntent().getStringExtra("articleName");				//从列表获得资讯名字
		J7Control.getIntence(this).isOrientation(this);
		
		articleType = (MarqueeTextView) findViewById(EGameUtils.findId(this, "j7_catalog_name", "id"));
		
		//根据资讯类型设置显示文本
		switch (type) {
		
		case ArticleType.NEWS_ARTICLE:
			articleType.setText(getResources().getString(EGameUtils.findId(this, "j7_articles_news", "string")));
			break;
		case ArticleType.EVALUATION_ARTICLE:
			articleType.setText(getResources().getString(EGameUtils.findId(this, "j7_articles_evaluation", "string")));
			break;
		case ArticleType.STRATEGY_ARTICLE:
			articleType.setText(getResources().getString(EGameUtils.findId(this, "j7_articles_strategy", "string")));
			break;
		default:
			break;
		}
		
		//显示资讯名字
		articleName = (TextView) findViewById(EGameUtils.findId(this, "j7_article_name", "id"));
		articleName.setText(name);
		
		//三个按钮
		btnBack = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back",
				"id"));
		btn_comment = (Button) findViewById(EGameUtils.findId(this, "j7_btn_comment_article",
				"id"));
		btn_share = (Button) findViewById(EGameUtils.findId(this, "j7_btn_share_article",
				"id"));
		
		//按钮监听
		btnBack.setOnClickListener(this);
		btn_comment.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		
		//网页加载资讯信息
		WebView webview = (WebView)findViewById(EGameUtils.findId(this, "j7_web", "id"));
		webview.getSettings().setJavaScriptEnabled(true);
		// The query is appended straight after SERVER_URL, so that constant must end where a
		// parameter can start. For example, articleId 42 gives SERVER_URL +
		// "method=articlePage&articleId=42".
		StringBuilder urlStr = new StringBuilder();
		urlStr.append( EGameConstants.SERVER_URL );
		urlStr.append( "method=articlePage" );
		urlStr.append( "&articleId=" ).append( articleId );
		webview.loadUrl( urlStr.toString() );	
	}
	
	private void go2Comment()
	{
		// shareTo reads and writes the same lastClickTime, so the fast-click window covers both
		// buttons, not just this one.
		if( !EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis()) )
		{
			// The timestamp moves only when a click is accepted, so rejected taps do not extend
			// the window.
			lastClickTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.putExtra( "id" , articleId );
			intent.putExtra( "name" , name );
			// The comment list reads its extras under the keys "id", "name" and "type". This type
			// value marks the id as an article rather than another kind of item.
			intent.putExtra( "type" , CommentListDataLoaderHandler.COMMENT_TYPE_ARTICLE );
			intent.setClass(this, ActivityCommentsList.class);
			startActivity(intent);
		}
	}
	
	private String getShareInfo()
	{
		// Each part is followed by the j7_blank string, including the last one, so the text ends
		// with a separator after the URL.
		String blank = getResources().getString(EGameUtils.findId(this, "j7_blank", "string"));
		StringBuilder builder = new StringBuilder();
		builder.append( this.getTitle() ).append(blank);
		builder.append( this.name ).append(blank);
		builder.append( this.getResources().getString(EGameUtils.findId(this, "j7_leqi", "string")) ).append(blank);
		builder.append( this.getResources().getString(EGameUtils.findId(this, "j7_to_detail", "string")) ).append(blank);
		// This is the same page URL the WebView loads, so the recipient opens the page shown here.
		builder.append( EGameConstants.SERVER_URL ).append("method=articlePage&articleId=").append(articleId).append(blank);
		
		return builder.toString();
	}
	
	private void shareTo() {
		if( !EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis()) )
		{
			lastClickTime = System.currentTimeMillis();
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, this.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, getShareInfo());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getResources().getString(EGameUtils.findId(this, "j7_share_title", "string"))));
		}
	}

	
	public void onClick(View view) {
		// Button ids are resolved by resource name on every click and compared in turn. A view
		// whose id matches none of the three is ignored.
		int id = view.getId();
		if( id == EGameUtils.findId(this, "j7_btn_back",
				"id") )
		{
			finish();
		}
		else if( id == EGameUtils.findId(this, "j7_btn_comment_article",
				"id") )
		{
			go2Comment();
		}
		else if( id == EGameUtils.findId(this, "j7_btn_share_article",
				"id") )
		{
			shareTo();
		}
	}

}
