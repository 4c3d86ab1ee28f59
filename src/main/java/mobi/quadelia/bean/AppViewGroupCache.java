/*
 * Holds one inflated view and looks up its child widgets on demand, caching each one after the
 * first lookup so repeated binds skip findViewById. Each getter resolves the widget's id by
 * resource name and type through EGameUtils.findId with the stored context, then casts the result
 * to the expected widget type.
 */
package mobi.quadelia.bean;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.DownloadButton;

public class AppViewGroupCache {
	private View baseView;
	private Context mContext;
	private TextView name;
	private TextView attention;
	private TextView size;
	private ImageView icon;
	private LinearLayout heat;
	private DownloadButton download;

	/**
	 * Leaves mContext null, and every getter passes mContext on to EGameUtils.findId.
	 */
	public AppViewGroupCache(View base) {
		this.baseView = base;
	}

	public AppViewGroupCache(View base, Context context) {
		this.baseView = base;
		this.mContext = context;
	}

	public TextView getName() {
		// A null result is not cached, so a widget that is not found is searched for again on each
		// call.
		if (name == null) {
			name = (TextView) baseView.findViewById(EGameUtils.findId(
					mContext, "j7_app_name", "id"));
		}
		return name;
	}

	public TextView getAttention() {
		if (attention == null) {
			attention = (TextView) baseView.findViewById(EGameUtils.findId(
					mContext, "j7_app_attention", "id"));
		}
		return attention;
	}

	public TextView getSize() {
		if (size == null) {
			size = (TextView) baseView.findViewById(EGameUtils.findId(mContext,
					"j7_app_size", "id"));
		}
		return size;
	}

	public ImageView getIcon() {
		if (icon == null) {
			icon = (ImageView) baseView.findViewById(EGameUtils.findId(
					mContext, "j7_app_icon", "id"));
		}
		return icon;
	}

	public LinearLayout getHeat() {
		if (heat == null) {
			heat = (LinearLayout) baseView.findViewById(EGameUtils.findId(
					mContext, "j7_app_heat", "id"));
		}
		return heat;
	}

	public DownloadButton getDownload() {
		if (download == null) {
			download = (DownloadButton) baseView.findViewById(EGameUtils
					.findId(mContext, "j7_action", "id"));
		}
		return download;
	}
}
