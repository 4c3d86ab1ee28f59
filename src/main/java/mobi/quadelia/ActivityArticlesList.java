/*
 * Lists the articles of one type, paged through ArticleListDataLoaderHandler and PageableAdapter.
 * For some types it adds a header flipper showing up to three top articles, fetched with a cached
 * HTTP request. setContent rebuilds everything from the Intent extras typeId, appId and
 * isFromGame, and runs on every onResume and onRestart. Item clicks turn list positions into
 * indices of the handler's values, skipping the header when present, and open
 * ActivityArticleDetail. Row icons load asynchronously, and each callback finds its ImageView by
 * the image URL stored as the view's tag.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.quadelia.bean.ArticleBean;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.page.AbstractDataLoaderHandler;
import mobi.quadelia.page.AbstractPageableAdapter;
import mobi.quadelia.protocal.ArticleListDataLoaderHandler;
import mobi.quadelia.protocal.ArticleListDataLoaderHandler.ArticleType;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.ViewFlipperLayout;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**资讯列表页面*/
public class ActivityArticlesList extends Activity
{
	/**
	 * One loader serves every row, so each getView call goes through this same instance.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private int appId = 0;
	private int typeId;
	private Context mContext;
	private GalHttpRequest request;
	private LinearLayout viewFlipperLayout;
	private ArticleListDataLoaderHandler handler;
	/**
	 * Records whether the flipper header was added. The click handler uses it to shift positions
	 * by one.
	 */
	private boolean showViewFlipper = false;
	private boolean isFromGame = false;
	
	/**
	 * Keeps its own ListView reference so that image callbacks can search the list for the view
	 * tagged with a given URL.
	 */
	private class PageableAdapter extends AbstractPageableAdapter<ArticleBean>
	{
		
		private ListView listView;
		
		public PageableAdapter(ListView listView , Context context , int loadingViewResourceId ,
				int reloadViewResourceId ,
				AbstractDataLoaderHandler<ArticleBean> handler)
		{
			super( listView, context, loadingViewResourceId , reloadViewResourceId ,
					handler );
			this.listView = listView;
		}
		
		/**
		 * Stored as the row view's tag. It looks up each child view on first request and keeps it
		 * for later rebinds of the same recycled row.
		 */
		public class ArticleViewGroupCache
		{
			private ImageView icon;
			private TextView title;
			private TextView content;
			private TextView ctime;
			private TextView attentions;
			private View baseView;
			
			public ArticleViewGroupCache(View view)
			{
				this.baseView = view;
			}
			
			public ImageView getIcon()
			{
				if( icon == null )
				{
					icon = (ImageView) baseView.findViewById( EGameUtils.findId(
							getContext() , "j7_icon" , "id" ) );
				}
				return icon;
			}
			
			public TextView getTitle()
			{
				if( icon == null )
				{
					title = (TextView) baseView.findViewById( EGameUtils.findId(
							getContext() , "j7_title" , "id" ) );
				}
				return title;
			}
			
			public TextView getContent()
			{
				if( content == null )
				{
					content = (TextView) baseView.findViewById( EGameUtils.findId(
							getContext() , "j7_content" , "id" ) );
				}
				return content;
			}
			
			public TextView getCtime()
			{
				if( ctime == null )
				{
					ctime = (TextView) baseView.findViewById( EGameUtils.findId(
							getContext() , "j7_ctime" , "id" ) );
				}
				return ctime;
			}
			
			public TextView getAttentions()
			{
				if( attentions == null )
				{
					attentions = (TextView) baseView.findViewById( EGameUtils.findId(
							getContext() , "j7_attention" , "id" ) );
				}
				return attentions;
			}
		}
		
		/**
		 * New rows are inflated with attachToRoot false, because the ListView attaches them
		 * itself. Recycled rows reuse the cache found in their tag.
		 */
		@Override
		public View getView( int position , View convertView , ViewGroup parent )
		{
			ArticleViewGroupCache cache;
			if( convertView == null )
			{
				convertView = getLayoutInflater().inflate(
						EGameUtils.findId( getContext() , "j7_article_item" , "layout" ) ,
						parent , false );
				cache = new ArticleViewGroupCache( convertView );
				convertView.setTag( cache );
			} else
			{
				cache = (ArticleViewGroupCache) convertView.getTag();
			}
			ArticleBean entity = this.getItem( position );
			
			TextView txtTitle = cache.getTitle();
			txtTitle.setText( entity.title );

			TextView txtContent = cache.getContent();
			txtContent.setText( entity.content );
			
			TextView txtTime = cache.getCtime();
			txtTime.setText( entity.ctime );
			
			TextView txtAttentions = cache.getAttentions();
			String attentStr = getString( EGameUtils.findId( getContext() , "j7_attention" , "string" ) );
			// j7_attention is a format string, and the article's attentions value fills its
			// placeholder.
			txtAttentions.setText( String.format( attentStr, entity.attentions ) );
			
			ImageView imgIcon = cache.getIcon();
			// The tag is set before the load starts. If the row is recycled for another article,
			// its tag changes, so the callback for the old URL no longer finds this view.
			imgIcon.setTag( entity.icon );
			// A non-null return is shown at once. A null return gets the placeholder now, and the
			// callback may replace it later.
			Drawable icon = imageLoader.loadDrawable( entity.icon , getContext() , true ,
					new AsyncImageLoader.ImageCallback()
					{
						
						@Override
						public void imageLoaded( Drawable imageDrawable , String imageUrl )
						{
							ImageView imageView = (ImageView) listView.findViewWithTag( imageUrl );
							if( imageView != null )
							{
								// A failed load leaves a null drawable, which is shown as the same
								// placeholder used while loading.
								if( imageDrawable != null )
								{
									imageView.setImageDrawable( imageDrawable );
								} else
								{
									imageView.setImageResource( EGameUtils.findId( getContext() ,
											"j7_home_page_horizontal" , "drawable" ) );
								}
							}
						}
					} );
			
			if( icon == null )
			{
				imgIcon.setImageResource( EGameUtils.findId( getContext() ,
						"j7_home_page_horizontal" , "drawable" ) );
			}else{
				imgIcon.setImageDrawable( icon );
			}
			
			return convertView;
		}
		
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		//获取屏幕朝向
		J7Control.getIntence(this).isOrientation(this);
	}
	
	@Override
	public void onRestart()
	{
		// Restarting a stopped activity also leads to onResume, so on that path setContent runs
		// twice.
		super.onRestart();
		
		this.setContent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		this.setContent();
	}
	
	/**
	 * This replaces the layout, header, handler and adapter on each call, so the list starts again
	 * from its first page.
	 */
	private void setContent()
	{
		this.typeId = this.getIntent().getIntExtra( "typeId" , 0 );
		this.appId = this.getIntent().getIntExtra( "appId" , 0 );
		this.isFromGame = this.getIntent().getBooleanExtra( "isFromGame" , false );
		
		this.setContentView( EGameUtils.findId( this , "j7_ac_article_list" , "layout" ) );
		// mContext must be set before loadTopShow runs, because the request below is created with
		// it.
		this.mContext = this;
		ListView lv_list = (ListView) findViewById( EGameUtils.findId( this , "j7_list" , "id" ) );
		this.viewFlipperLayout = (LinearLayout) getLayoutInflater().inflate(
				EGameUtils.findId( this , "j7_recommend_viewflipper" , "layout" ) , null , false );
		
		// The news list always gets the header. Evaluation and strategy get it only when not
		// opened from a game. Any other typeId gets no header and no top-list request.
		if( typeId == ArticleType.NEWS_ARTICLE )
		{
			loadTopShow( ArticleType.NEWS_ARTICLE );
			showViewFlipper = true;
			lv_list.addHeaderView( viewFlipperLayout );
		}
		else if( typeId == ArticleType.EVALUATION_ARTICLE )
		{
			loadTopShow( ArticleType.EVALUATION_ARTICLE );
			if( !isFromGame )
			{
				showViewFlipper = true;
				lv_list.addHeaderView( viewFlipperLayout );
			}
		}else if( typeId == ArticleType.STRATEGY_ARTICLE )
		{
			loadTopShow( ArticleType.STRATEGY_ARTICLE );
			if( !isFromGame )
			{
				showViewFlipper = true;
				lv_list.addHeaderView( viewFlipperLayout );
			}
		}
		
		this.handler = new ArticleListDataLoaderHandler( this , this.typeId ,this.appId , false);
		PageableAdapter adapter = new PageableAdapter( lv_list , this ,
				EGameUtils.findId( this , "j7_loading" , "layout" ) , EGameUtils.findId( this ,
						"j7_reloading" , "layout" ) , this.handler );
		lv_list.setSelector( EGameUtils.findId( this ,
				"j7_articlelist_selector_background" , "drawable" ) );
		lv_list.setAdapter( adapter );
		// The adapter also receives the list's scroll events.
		lv_list.setOnScrollListener( adapter );
		lv_list.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent , View view , int position , long id )
			{
				ArrayList<ArticleBean> values = handler.getValues();
				
				ArticleBean entity;
				// 有轮播头部时第0项为头部
				if( showViewFlipper )
				{
					if( position == 0 ) return;
					entity = values.get( position - 1 );
				}else{
					entity = values.get( position );
				}
				
				Intent intent = new Intent( ActivityArticlesList.this , ActivityArticleDetail.class );
				intent.putExtra( "articleId" , entity._id );
				intent.putExtra( "articleType" , typeId );
				intent.putExtra( "articleName" , entity.title );
				startActivity( intent );
			}
		} );
	}
	
	private void loadTopShow(int typeId)
	{
		// This stores the same value the caller passes in, so the flipper below is labelled with
		// the list's own type.
		this.typeId = typeId;
		this.request = GalHttpRequest.requestWithURL(mContext, getSpotNews( typeId ));

		// Responses are cached for ARTICLE_GALLARY_CACHE_SECONDS, so reopening the list within
		// that time reuses the cached response.
		request.setCacheEnable( true );
		request.setCacheExpire( EGameConstants.ARTICLE_GALLARY_CACHE_SECONDS );
		request.startAsynRequestString( new GalHttpRequest.GalHttpLoadTextCallBack()
		{
			@Override
			public void textLoaded(String text)
			{
				// A null response leaves the flipper untouched.
				if( text != null )
				{
					try
					{
						// Up to three entries are read, matching pageSize=3; fewer fill fewer
						// pages of the flipper.
						JSONArray jsonArray = new JSONObject( text ).getJSONObject( "data" ).getJSONArray( "list" );
						// For example, a list of 5 entries yields 3 beans, while a list of 2
						// yields 2.
						ArticleBean[] beans = new ArticleBean[ Math.min( 3, jsonArray.length() ) ];

						JSONObject object;
						for( int i = 0; i < beans.length; i++ )
						{
							object = jsonArray.getJSONObject( i );

							beans[ i ] = new ArticleBean();
							// Icon paths from the server are relative, so they are prefixed with
							// IMG_URL.
							beans[ i ].icon = EGameConstants.IMG_URL + object.getString( "icon" );
							beans[ i ].title = object.getString( "title" );
							beans[ i ]._id = object.getInt( "id" );
						}

						// These are parallel arrays in which index i describes the same article in
						// all three.
						String[] thumbs = new String[ beans.length ];
						int[] articleIds = new int[ beans.length ];
						String[] titles = new String[ beans.length ];
						for( int i = 0; i < thumbs.length; i++ )
						{
							thumbs[ i ] = beans[ i ].icon;
							articleIds[ i ] = beans[ i ]._id;
							titles[ i ] = beans[ i ].title;
						}
						
						ViewFlipperLayout viewFlipper = (ViewFlipperLayout)viewFlipperLayout.findViewById( EGameUtils.findId( mContext , "j7_recommend_viewflipper" , "id") );
						viewFlipper.setImageDisplay( thumbs , articleIds , ActivityArticlesList.this.typeId , titles);
					} catch( JSONException err )
					{
						err.printStackTrace();
					} catch( Exception err )
					{
						err.printStackTrace();
					}
				}
			}
		} );
	}
	

	/**
	 * Builds the top-list query by appending each pair to SERVER_URL. For typeId t this gives
	 * SERVER_URL + "method=articleTopList&type=t&pageSize=3&pageNo=1&", with a trailing "&".
	 */
	private String getSpotNews(int typeId)
	{
		String url_request = EGameConstants.SERVER_URL;
		
		ArrayList<NameValuePair> url_array = new ArrayList<NameValuePair>();
		url_array.add( new BasicNameValuePair( "method" , "articleTopList" ) );
		url_array.add( new BasicNameValuePair( "type" , typeId + "" ) );
		url_array.add( new BasicNameValuePair( "pageSize" , "3" ) );
		url_array.add( new BasicNameValuePair( "pageNo" , "1" ) );
		
		if( url_array.size() > 0 )
		{
			for( NameValuePair nvp : url_array )
			{
				url_request += nvp.getName() + "=" + nvp.getValue() + "&";
			}
		}
		return url_request;
	}
	
	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event )
	{
		// Every key is reported as unhandled, and the superclass is not called.
		return false;
		
	}
	
}
