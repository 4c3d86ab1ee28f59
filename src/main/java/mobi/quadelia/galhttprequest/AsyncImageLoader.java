/*
 * Loads images by URL and keeps a soft-referenced cache, so cached drawables can be reclaimed when
 * memory is short. Each call either returns a still-live cached drawable at once, or starts an
 * asynchronous request and returns null. In the second case the result arrives later through
 * ImageCallback.
 */
package mobi.quadelia.galhttprequest;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import mobi.quadelia.util.EGameConstants;

public class AsyncImageLoader {
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private String imageUrl;
	private ImageCallback callback;

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final String imageUrl, final Context context,
			final boolean isSaveIcon, final ImageCallback callback) {
		this.imageUrl = imageUrl;
		this.callback = callback;
		// An entry whose drawable was cleared by the collector counts as a miss and is fetched
		// again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable cached = softReference.get();
			if (cached != null) {
				return cached;
			}
		}

		GalHttpRequest request = GalHttpRequest.requestWithURL(context,
				imageUrl);
		// Only when isSaveIcon is set does the request turn on its own cache, with the
		// IMG_CACHE_SECONDS expiry.
		if (isSaveIcon) {
			request.setCacheEnable(true);
			request.setCacheExpire(EGameConstants.IMG_CACHE_SECONDS);
		}
		request.startAsynRequestImage(new GalHttpRequest.GalHttpLoadImageCallBack() {
			@Override
			public void imageLoaded(Drawable drawable) {
				// Null results are not cached, but the callback still receives them, so callers
				// can show a fallback.
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
				}
				callback.imageLoaded(drawable, imageUrl);
			}
		});
		return null;
	}
}
