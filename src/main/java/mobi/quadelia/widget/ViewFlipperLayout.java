/*
 * Builds a three-page image carousel: the constructor inflates a layout holding a ViewFlipper,
 * three ImageViews and three dot views, then marks the dot that matches the displayed child.
 * Callers fill the pages with setImageAppDisplay or setImageDisplay, which take each image from
 * AsyncImageLoader either at once or through its callback, and fall back to a placeholder drawable
 * when none is ready. Paging goes through showLeft, showRight, the per-image touch listener or
 * onFling. Each one sets the slide animations before changing the child and then calls
 * setDotsDisplay, so the focused dot follows the flipper.
 */
package mobi.quadelia.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import mobi.quadelia.ActivityArticleDetail;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.util.EGameUtils;

public class ViewFlipperLayout extends LinearLayout implements GestureDetector.OnGestureListener{
	ViewFlipper viewFlipper;
	private Context mContext = this.getContext();
	private LinearLayout layout1;
	private View view;
	private List<ImageView> imageViews ;
	/**
	 * Article ids, titles and type are stored by setImageDisplay and read by the touch listener
	 * when a tap opens the detail screen; mIds[i] and mTitles[i] belong to image i.
	 */
	private int[] mIds;
	private String[] mTitles;
	private int mTypeId;
	
	/**
	 * Holds the X of the last ACTION_DOWN on any image; all three touch listeners share it and
	 * compare it on ACTION_UP to tell a swipe from a tap.
	 */
	float startX;
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private List<Drawable> drawables;
	/**
	 * 判断是否已经加载过数据
	 * */
	private boolean isLoad = false;
	
	private List<View> dots;
	
	private int currentPosition;
	/**
	 * top中图片的个数
	 * */
	private int imageSize;
	/**
	 * 前一个点
	 * */
	private int oldPosition;
	
	public ViewFlipperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		view = LayoutInflater.from(mContext).inflate(EGameUtils.findId(mContext, "j7_viewflipper_layout", "layout"), this, true);
		viewFlipper = (ViewFlipper) view.findViewById(EGameUtils.findId(mContext, "j7_viewflipper", "id"));

		// Views are added in the order j7_img0, j7_img2, j7_img4, so list index i is the image fed
		// by iconUrl[i]; the dots list below follows the same order.
		imageViews = new ArrayList<ImageView>(imageSize);
		imageViews.add((ImageView) view.findViewById(EGameUtils.findId(mContext, "j7_img0", "id")));
		imageViews.add((ImageView) view.findViewById(EGameUtils.findId(mContext, "j7_img2", "id")));
		imageViews.add((ImageView) view.findViewById(EGameUtils.findId(mContext, "j7_img4", "id")));
		
		dots = new ArrayList<View>();
		dots.add(view.findViewById(EGameUtils.findId(mContext, "j7_v_dot0", "id")));
		dots.add(view.findViewById(EGameUtils.findId(mContext, "j7_v_dot1", "id")));
		dots.add(view.findViewById(EGameUtils.findId(mContext, "j7_v_dot2", "id")));
		// This fixed count matches the three image views and three dots found above.
		imageSize = 3;
		currentPosition = 0;
		drawables = new ArrayList<Drawable>(imageSize);
		
		//默认显示第一个点
		setDotsDisplay(viewFlipper.getDisplayedChild());
	}
    /**
     * Focuses dot num and grays the other two; only 0, 1 and 2 are handled, and any other value
     * leaves every dot unchanged. The drawable ids are looked up by name on each call.
     */
    private void setDotsDisplay(int num){
		switch(num){
		case 0:
			dots.get(num).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_focused", "drawable")));
			dots.get(1).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			dots.get(2).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			break;
		case 1:
			dots.get(num).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_focused", "drawable")));
			dots.get(0).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			dots.get(2).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			break;
		case 2:
			dots.get(num).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_focused", "drawable")));
			dots.get(1).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			dots.get(0).setBackgroundDrawable(mContext.getResources().getDrawable(EGameUtils.findId(mContext, "j7_dot_gray", "drawable")));
			break;
		}
	}
	
	/**
	 * 设置轮播图片
	 * */
	public void setImageAppDisplay(final String[] iconUrl){ 
		// Loads one image per URL into imageViews at the same index, so the three views allow at
		// most three URLs. A non-null return from loadDrawable is shown at once; otherwise the
		// placeholder is shown, and the callback later sets the loaded image, or the placeholder
		// again if it receives null.
		for (int i = 0; i < iconUrl.length; i++) {
			final int num = i;
			//应用
			Drawable mDrawable = asyncImageLoader.loadDrawable(iconUrl[i], mContext, true,
					new AsyncImageLoader.ImageCallback() {
				        @Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {
								imageViews.get(num).setImageDrawable(imageDrawable);
							}else {
								imageViews.get(num).setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal", "drawable"));
							}
						}
					});
			if (mDrawable == null) {
				imageViews.get(num).setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal", "drawable"));
			}else {
				imageViews.get(num).setImageDrawable(mDrawable);
			}				
		}
	}
	
	/**
	 * 下一张
	 * */
	public void showLeft(){
		// The animations must be set before showNext so that this change uses the right-to-left
		// slide; the dots then follow the index the flipper reports after the move, which wraps
		// from the last child to the first.
		viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_rightleft", "anim"));  
        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_rightleft", "anim"));
        viewFlipper.showNext(); 
        setDotsDisplay(viewFlipper.getDisplayedChild());
	}
	
	/**
	 * 上一张
	 * */
	public void showRight(){
		viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_leftright", "anim"));  
        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_leftright", "anim"));
        viewFlipper.showPrevious(); 
        setDotsDisplay(viewFlipper.getDisplayedChild());
	}
    /**
     * 设置图片轮播，点击图片打开文章详情
     * */
	public void setImageDisplay(final String[] iconUrl,final int[] ids,final int typeId,final String[] titles){ 
		// Stored in fields because the touch listeners read them on each tap, not when the
		// listeners are created.
		mIds = ids;
		mTypeId = typeId;
		mTitles = titles;
		isLoad = true;
		
		for (int i = 0; i < iconUrl.length; i++) {
			final int num = i;
			Drawable mDrawable = asyncImageLoader.loadDrawable(iconUrl[i], mContext, true,
					new AsyncImageLoader.ImageCallback() {
				        @Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {
								imageViews.get(num).setImageDrawable(imageDrawable);
							}else {
								imageViews.get(num).setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal", "drawable"));
							}
						}
					});
			if (mDrawable == null) {
				imageViews.get(num).setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal", "drawable"));
			}else {
				imageViews.get(num).setImageDrawable(mDrawable);
			}
			// Adds one listener per image; returning true consumes the gesture, so ACTION_UP also
			// reaches this listener.
			imageViews.get(num).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						// The swipe threshold is 10 pixels either way. Example: down at x=100 and
						// up at x=130 gives 30 > 10, so the previous page shows; up at x=60 gives
						// -40, so the next page shows; up at x=105 gives 5, which counts as a tap
						// and opens the article.
						if (event.getX() - startX > 10) {
							viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_leftright", "anim"));  
					        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_leftright", "anim"));
					        viewFlipper.showPrevious(); 
						} else if (event.getX() - startX < -10) {
							viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_rightleft", "anim"));  
					        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_rightleft", "anim"));
					        viewFlipper.showNext(); 
						}else{
							// A tap opens ActivityArticleDetail with the id and title at this
							// image's index plus the shared type id, so ids and titles need at
							// least as many entries as there are URLs.
							Intent intent = new Intent(mContext, ActivityArticleDetail.class);
							intent.putExtra("articleId", mIds[num]);
					    	intent.putExtra("articleType", mTypeId);
					    	intent.putExtra("articleName", mTitles[num]);
							mContext.startActivity(intent);
						}
						// Runs after swipes and taps alike, so the dots always track the flipper's
						// displayed child.
						setDotsDisplay(viewFlipper.getDisplayedChild());
						break;
					}
					return true;
				}
			});
					
		}
	}
	
	
	/**
	 * The GestureDetector callbacks other than onFling do nothing and return false.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Direction comes only from the start and end X: a move to the left (e1 right of e2) shows
		// the next page, and a move to the right shows the previous one; velocity is ignored.
		// Equal X values return false, so the fling is not consumed.
		if (e1.getX()>e2.getX()) {
			viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_rightleft", "anim"));  
	        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_rightleft", "anim"));
	        viewFlipper.showNext(); 
	        //设置点显示 
	        setDotsDisplay(viewFlipper.getDisplayedChild());
		} else if(e1.getX()<e2.getX()){
			viewFlipper.setInAnimation(mContext, EGameUtils.findId(mContext, "j7_in_leftright", "anim"));  
	        viewFlipper.setOutAnimation(mContext, EGameUtils.findId(mContext, "j7_out_leftright", "anim"));
	        viewFlipper.showPrevious(); 
	        //设置点显示 
	        setDotsDisplay(viewFlipper.getDisplayedChild());
		}else {
			return false;
		}
		return true;
	}

}
