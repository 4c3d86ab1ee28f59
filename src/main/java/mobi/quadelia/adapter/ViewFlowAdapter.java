/*
 * Feeds an endless image strip: it reports an almost unlimited item count and folds each position
 * back onto the imgUrls array, so the same images repeat as the user scrolls. Each row view is
 * inflated once and reused through an AppViewGroupCache stored as the view's tag. Images come from
 * one AsyncImageLoader owned by the adapter. A cached drawable is shown at once; otherwise a
 * placeholder shows until the load callback sets the image. When clicks are enabled, tapping a row
 * opens GameInfoActivity with the id and title at the same folded index.
 */
package mobi.quadelia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import mobi.quadelia.GameInfoActivity;
import mobi.quadelia.bean.AppViewGroupCache;
import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.util.EGameUtils;

public class ViewFlowAdapter extends BaseAdapter
{
    private String[] imgUrls;
    /**
     * Length of imgUrls, fixed at construction; it is the divisor that maps every adapter position
     * into the arrays, so it must be above zero.
     */
    private int SIZE;
    private boolean mIsClick;
    private LayoutInflater mInflater;
    private Context mContext;
    private AppViewGroupCache softwareCache;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    private boolean isSaveIcon;
    private int[] ids;
    private String[] titles;
    private boolean isShowIcon;
    Drawable cachedImage = null;

    public ViewFlowAdapter(Context context, String[] imgUrls, int[] ids, String[] titles, boolean isSaveIcon,
            boolean isShowIcon, boolean isClick)
    {
        this.imgUrls = imgUrls;
        mContext = context;
        this.isSaveIcon = isSaveIcon;
        this.ids = ids;
        this.titles = titles;
        this.isShowIcon = isShowIcon;
        this.SIZE = imgUrls.length;
        this.mContext = context;
        this.mIsClick = isClick;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        // Integer.MAX_VALUE lets the strip scroll as if it had no end; getView wraps each position
        // back into range.
        return Integer.MAX_VALUE;
    }

    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position0, View convertView, ViewGroup parent)
    {
        // Example: with three images, position 7 maps to 7 % 3 = 1, the second image. ids and
        // titles are read at this same index, so with clicks on they need at least SIZE entries.
        final int newPosition = position0 % SIZE;// 坐标转换
        if (convertView == null)
        {
            convertView = mInflater.inflate(EGameUtils.findId(mContext, "j7_viewflow_detail", "layout"), null);
            softwareCache = new AppViewGroupCache(convertView, mContext);
            convertView.setTag(softwareCache);
        }
        else
        {
            softwareCache = (AppViewGroupCache) convertView.getTag();
        }
        // 得到图片,格式化图片
        final ImageView imgIcon = softwareCache.getIcon();
        // Tagging the icon with its URL lets the load callback tell whether this view still wants
        // that image.
        imgIcon.setTag(imgUrls[newPosition]);
        if (isShowIcon)
        {
            // On a cache hit this returns the drawable at once and the callback is not invoked. On
            // a miss it returns null and the callback delivers the result later.
            cachedImage = asyncImageLoader.loadDrawable(imgUrls[newPosition], mContext, isSaveIcon,
                    new AsyncImageLoader.ImageCallback()
                    {

                        public void imageLoaded(Drawable imageDrawable, String imageUrl)
                        {
                            // A recycled view now shows another image: this one is dropped.
                            if (!imageUrl.equals(imgIcon.getTag()))
                            {
                                return;
                            }
                            if (imageDrawable != null)
                            {
                                imgIcon.setImageDrawable(imageDrawable);
                            }
                            else
                            {
                                // A failed load (null drawable) falls back to the same placeholder
                                // shown while loading.
                                imgIcon.setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal",
                                        "drawable"));
                            }
                        }
                    });
            // The load is still pending, so the placeholder stands in until the callback replaces
            // it.
            if (cachedImage == null)
            {
                imgIcon.setImageResource(EGameUtils.findId(mContext, "j7_home_page_horizontal", "drawable"));
            }
            else
            {
                imgIcon.setImageDrawable(cachedImage);
            }
        }
        convertView.setOnTouchListener(new View.OnTouchListener()
        {

            public boolean onTouch(View v, MotionEvent event)
            {

                // Returning false leaves the touch unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        if (mIsClick)
        {
            // The listener captures newPosition, so each view opens the game for the image it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.setClass(mContext, GameInfoActivity.class);

                    intent.putExtra("id", ids[newPosition]);
                    intent.putExtra("name", titles[newPosition]);

                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}
