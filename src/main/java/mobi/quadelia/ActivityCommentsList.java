/*
 * Shows a paged list of comments for one item, whose type and id arrive as intent extras. onCreate
 * reads those extras and either shows an article header, with a comment button, a back button and
 * the title, or hides the title bar. It then builds a CommentListDataLoaderHandler and passes it
 * to a PageableAdapter, which acts as both the ListView's adapter and its scroll listener.
 * onResume checks a shared preference flag and, when it is set, clears it and refreshes the
 * adapter and the handler. Each row is bound in PageableAdapter.getView through a cached
 * CommentViewGroup holder: the avatar loads asynchronously and stars are filled by grade.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.quadelia.bean.CommentBean;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.page.AbstractDataLoaderHandler;
import mobi.quadelia.page.AbstractPageableAdapter;
import mobi.quadelia.protocal.CommentListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;

public class ActivityCommentsList extends Activity implements View.OnClickListener{
	private Drawable[] imgFaces;
	
	/**
	 * One loader instance serves every row, so avatar requests from all rows go through the same
	 * object.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private PageableAdapter adapter;
	
	private CommentListDataLoaderHandler handler;
	
	private Context mContext;
	
	private String title;
	private int id;
	
	private int SIZE = 8;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(this, "j7_ac_comment_list", "layout"));
		mContext = this;
		J7Control.getIntence(mContext).isOrientation(this);
		
		// With no extras, type falls back to COMMENT_TYPE_APP and id falls back to 0.
		int type = getIntent().getIntExtra("type", CommentListDataLoaderHandler.COMMENT_TYPE_APP);
		id = getIntent().getIntExtra("id", 0);
		
		// Only the article type shows the comment header. Every other type value takes the else
		// branch and hides the title bar instead.
		if(type == CommentListDataLoaderHandler.COMMENT_TYPE_ARTICLE)
		{
			((RelativeLayout)findViewById(EGameUtils.findId(this, "j7_comment", "id"))).setVisibility(RelativeLayout.VISIBLE);
			title = getIntent().getStringExtra("name");
			Button button = (Button)findViewById(EGameUtils.findId(this, "j7_btn_comment", "id"));
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// lastClickTime changes only when a tap passes isFastDoubleClick, so taps it
					// judges too quick never start another comment screen.
					if(!EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis()))
					{
						lastClickTime = System.currentTimeMillis();
						Intent intentToGameCommentActivity = new Intent(ActivityCommentsList.this,GameCommentActivity.class);  
						// Forwards this screen's id and title and the article type, so the comment
						// screen targets the same item.
						intentToGameCommentActivity.putExtra("id", id);		
						intentToGameCommentActivity.putExtra("name", title);
						intentToGameCommentActivity.putExtra("type", CommentListDataLoaderHandler.COMMENT_TYPE_ARTICLE);
						startActivity(intentToGameCommentActivity);
					}
				}
			});
			Button btnBack = (Button)findViewById(EGameUtils.findId(this, "j7_btn_back", "id"));
			btnBack.setOnClickListener(this);
			MarqueeTextView txtTitle = (MarqueeTextView)findViewById(EGameUtils.findId(this, "j7_catalog_name", "id"));
			txtTitle.setText(title);
		}
		else
		{
			((RelativeLayout)findViewById(EGameUtils.findId(this, "j7_title", "id"))).setVisibility(RelativeLayout.GONE);
		}

		ListView listView = (ListView) findViewById(EGameUtils.findId(this, "j7_list", "id"));
		// The handler must exist before the adapter, because the adapter takes it and getView
		// later reads handler.getMaxItems().
		handler = new CommentListDataLoaderHandler(this,type,id);
		adapter = new PageableAdapter(listView, this, EGameUtils.findId(this, "j7_loading", "layout"), EGameUtils.findId(this, "j7_reloading", "layout"),handler);
		listView.setSelected(false);
		listView.setDividerHeight(5);
		listView.setAdapter(adapter);
		// The same adapter object receives scroll events as well as supplying rows.
		listView.setOnScrollListener(adapter);
	}
	public void onResume() {
        super.onResume();
        SharedPreferences pfList = getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
      	// The flag defaults to false. It is cleared with a synchronous commit before refreshing,
      	// so one set flag causes one refresh.
      	if (pfList.getBoolean("refreshCommentList", false)) {
      		pfList.edit()
      				.putBoolean("refreshCommentList", false)
      				.commit();
      		adapter.refresh();
      		handler.refresh();
    	} 
	}
	/**
	 * Holds the time, in milliseconds, of the last accepted tap on the comment button. It is read
	 * and written by that button's anonymous listener.
	 */
	private long lastClickTime = 0;
	/**
	 * Back closes this screen. Every key is reported as unhandled, so other keys keep their usual
	 * effect.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}
    public void onClick(View v) {
    	// This local id hides the item id field. It holds the clicked view's id, and only the back
    	// button is handled.
    	int id = v.getId();
    	if (id == EGameUtils.findId(this, "j7_btn_back", "id")) {
    		this.finish();
    	} 
    }
    /**
     * Binds CommentBean items to rows. Paging and loading behaviour comes from
     * AbstractPageableAdapter and the handler passed in.
     */
    private class PageableAdapter extends AbstractPageableAdapter<CommentBean>
	{
		public PageableAdapter(ListView view, Context context, int pendingResource, int retryResource, AbstractDataLoaderHandler<CommentBean> dataLoaderHandler)
		{
			super(view, context, pendingResource, retryResource, dataLoaderHandler);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			CommentViewGroup vGroup = null;
			// A null convertView means no row is free for reuse, so a new row is inflated and its
			// holder is stored as the tag. Recycled rows reuse the stored holder.
			if (convertView == null)
			{				
				convertView = getLayoutInflater().inflate(EGameUtils.findId(this.getContext(), "j7_comment_item", "layout"), parent, false);
				vGroup = new CommentViewGroup(convertView);
				convertView.setTag(vGroup);
			}
			else
			{
				vGroup = (CommentViewGroup) convertView.getTag();
			}
			final CommentBean commentInfo = getItem(position);
			
			TextView txtName = vGroup.getName();
			txtName.setText(commentInfo.nickName);
			
			TextView txtTime = vGroup.getTime();
			txtTime.setText(commentInfo.ctime);
			
			TextView txtIndex = vGroup.getIndex();
			// The floor label counts down from the handler's total. With getMaxItems() of 20,
			// position 0 shows "20楼" and position 19 shows "1楼".
			txtIndex.setText((new Integer(handler.getMaxItems() - position)).toString() + "楼");
			
			TextView txtContent = vGroup.getContent();
			txtContent.setText(commentInfo.content);
			
			final ImageView imgFace = vGroup.getFace();
			// loadDrawable returns a drawable straight away or null. The callback later sets the
			// loaded image, or the placeholder if loading produced nothing.
			Drawable appIconCache = asyncImageLoader.loadDrawable(commentInfo.faceUrl, mContext, true, new AsyncImageLoader.ImageCallback() {  
		            public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
		                if (imageDrawable != null){  
		                    imgFace.setImageDrawable(imageDrawable);  
		                }
		                else{
		                	imgFace.setImageResource(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_holderimage_small", "drawable"));
		                }
		            }


		    }); 
			  
			// When nothing is returned yet, the placeholder fills the slot until the callback
			// runs. This also hides a recycled row's old avatar.
			if (appIconCache == null) {
				imgFace.setImageResource(EGameUtils.findId(this.getContext(), "j7_holderimage_small", "drawable"));
			}
			else{
				imgFace.setImageDrawable(appIconCache);
			}
			
			// All five stars are reset to the empty image first, because a recycled row still
			// shows the previous comment's stars.
			LinearLayout heat = vGroup.getHeat();
			((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star4", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star3", "drawable"));
			((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star3", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star3", "drawable"));
			((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star2", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star3", "drawable"));
			((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star1", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star3", "drawable"));
			((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star0", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star3", "drawable"));
			// The cases fall through on purpose, filling stars from the grade's entry point down
			// to star0. For example, grade 3 enters at case 3 and fills star2, star1 and star0,
			// then breaks. Grades outside 1 to 5 match no case and leave every star empty.
			switch(commentInfo.grade) {
	        case 5:
	        {
	        	((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star4", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star_all3", "drawable"));
	        }
	        case 4:
	        {
	        	((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star3", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star_all3", "drawable"));
	        }
	        case 3:
	        {
	        	((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star2", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star_all3", "drawable"));
	        }
	        case 2:
	        {
	        	((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star1", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star_all3", "drawable"));
	        }
	        case 1:
	        {
	        	((ImageView)heat.findViewById(EGameUtils.findId(this.getContext(), "j7_star0", "id"))).setImageResource(EGameUtils.findId(this.getContext(), "j7_star_all3", "drawable"));
	        }
				break;
	        }
			
			return convertView;
		}
		
		/**
		 * A row holder that looks up each child view on first request and keeps it, so later binds
		 * of the same row skip findViewById.
		 */
		public class CommentViewGroup {
			private View baseView;
			private ImageView imgFace;
			private TextView name;
			private TextView index;
			private TextView time;
			private TextView content;
			private LinearLayout heat;
			
			public CommentViewGroup(View view)
			{
				baseView = view;
			}
			
			/**
			 * Each getter follows the same pattern: resolve the resource id through the adapter's
			 * context, look the view up in baseView once, then return the cached field.
			 */
			public ImageView getFace() {
				if (imgFace == null) {
					imgFace = (ImageView) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_usericon", "id"));
				}
				return imgFace;
			}

			public TextView getName() {
				if (name == null) {
					name = (TextView) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_username", "id"));
				}
				return name;
			}
			
			public TextView getIndex() {
				if (index == null) {
					index = (TextView) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_index", "id"));
				}
				return index;
			}
			
			public TextView getTime() {
				if (time == null) {
					time = (TextView) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_time", "id"));
				}
				return time;
			}
			
			public TextView getContent() {
				if (content == null) {
					content = (TextView) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_content", "id"));
				}
				return content;
			}
			
			public LinearLayout getHeat(){
				if(heat == null){
					heat = (LinearLayout) baseView.findViewById(EGameUtils.findId(PageableAdapter.this.getContext(), "j7_app_heat", "id"));
				}
				return heat;
			}
		}
	}
}
