/*
 * Builds a bottom bar with two entries, customer service and consumption records, from an inflated
 * layout that callers get through getBarView. Tapping the service entry or its icon pops a window
 * up above the bar, sized from the screen height passed in. That window's close button hides it,
 * and its detail button opens the phone dialer with a number taken from string resources. Tapping
 * the records entry or its icon opens PayHistoryActivity, with a fast-double-click guard based on
 * lastClickTime. The popup is built once in the constructor, so isServiceShow and dismissWindow
 * work any time after construction.
 */
package mobi.quadelia.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import mobi.quadelia.PayHistoryActivity;
import mobi.quadelia.util.EGameUtils;

public class CustomServiceBar extends LinearLayout implements
		OnClickListener {
	private RelativeLayout bar;// 底部栏根布局
	private LinearLayout btnCustomService, btnConsumeRecords;
	private ImageButton img_records, img_service;
	private Button btn_close, btn_detail;
	Context context;
	int ScreenHeight;
	private PopupWindow popupWindow_Service;
	private int height;// 底部布局的高度
	private boolean hasMeasured = false;// 底部布局的高度是否被测量
	/**
	 * Popup height used when ScreenHeight is 0. Otherwise the constructor sets it to ScreenHeight
	 * minus 130, so 1280 gives 1150.
	 */
	private int POPWINDOW_HEIGHT = 550;//显示联系客服界面高度
	/**
	 * Time of the last accepted records tap in milliseconds, which EGameUtils.isFastDoubleClick
	 * compares with the current time.
	 */
	private long lastClickTime = 0;//最后单击时间

	public CustomServiceBar(Context context, int ScreenHeight) {
		super(context);
		this.context = context;
		this.ScreenHeight = ScreenHeight;
		if(ScreenHeight != 0){
			POPWINDOW_HEIGHT = ScreenHeight -130;
		}
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and is not added to this LinearLayout here;
		// getBarView hands it to the caller to place.
		bar = (RelativeLayout) layoutInflater.inflate(EGameUtils.findId(context, "j7_custom_service_bar", "layout"),
				null);
		ViewTreeObserver vto = bar.getViewTreeObserver();
		// Records the bar's measured height once, on the first pre-draw, because it is 0 before
		// layout has run. Returning true lets every draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!hasMeasured) {
					height = bar.getMeasuredHeight();// 获取底部布局的高
					hasMeasured = true;
				}
				return true;
			}
		});
		btnCustomService = (LinearLayout) bar
				.findViewById(EGameUtils.findId(context, "j7_custom_service", "id"));
		btnConsumeRecords = (LinearLayout) bar
				.findViewById(EGameUtils.findId(context, "j7_consume_records", "id"));
		img_records = (ImageButton) bar
				.findViewById(EGameUtils.findId(context, "j7_img_records", "id"));
		img_service = (ImageButton) bar
				.findViewById(EGameUtils.findId(context, "j7_img_sevice", "id"));
		img_records.setOnClickListener(this);
		img_service.setOnClickListener(this);
		btnCustomService.setOnClickListener(this);
		btnConsumeRecords.setOnClickListener(this);
		
		getPopupWindow();

	}

	public View getBarView() {
		return bar;
	}

	@Override
	    public void onClick(View v) {
		int id = v.getId();
		if (id == EGameUtils.findId(context, "j7_custom_service", "id")
				|| id == EGameUtils.findId(context, "j7_img_sevice", "id")) {
			// The negative y offset lifts the popup from just below the bar to just above it. With
			// a bar of 100 and a popup of 550 the offset is -650, so the popup's bottom meets the
			// bar's top. If the bar is tapped before its first pre-draw, height is still 0 and the
			// popup sits 0 higher.
			popupWindow_Service.showAsDropDown(bar, 0, -height-POPWINDOW_HEIGHT);
			popupWindow_Service.update();
		}else if(id == EGameUtils.findId(context, "j7_consume_records", "id")
				|| id == EGameUtils.findId(context, "j7_img_records", "id")){
			// Drops a records tap that comes too soon after the last accepted one, so the history
			// screen is not started twice.
			if (EGameUtils.isFastDoubleClick(lastClickTime, System.currentTimeMillis())) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			Intent intent = new Intent(context, PayHistoryActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * 初始化自定义客服的PopWindow
	 */
	private void initServicePopWindow() {
		// 加载PopWindow的布局
		View contentView = LayoutInflater.from(context).inflate(
				EGameUtils.findId(context, "j7_customservice_dialog", "layout"), null);
		// Fills the width, and takes its height from POPWINDOW_HEIGHT, which the constructor sets
		// before this runs.
		popupWindow_Service = new PopupWindow(
				contentView,LayoutParams.FILL_PARENT,POPWINDOW_HEIGHT);
		popupWindow_Service.setAnimationStyle(EGameUtils.findId(context, "j7_popup_service_Animation", "style"));
		btn_close = (Button) contentView
				.findViewById(EGameUtils.findId(context, "j7_btn_close", "id"));
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow_Service.dismiss();
			}
		});
		btn_detail = (Button) contentView.findViewById(EGameUtils.findId(context, "j7_btn_detail_custom_service", "id"));
		btn_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String service_phone_number = getResources()
						.getString(EGameUtils.findId(context, "j7_service_phone_number", "string"));//服务专线
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ service_phone_number));
				CustomServiceBar.this.context.startActivity(intent);
			}
		}); 
	}

	/**
	 * On the first call this creates the popup; on later calls it only dismisses the existing one.
	 * The constructor calls it, so popupWindow_Service is set before any click or public call.
	 */
	private void getPopupWindow() {
		if (null != popupWindow_Service) {
			popupWindow_Service.dismiss();
		} else {
			initServicePopWindow();
		}
	}
	

	/**
	 * 客服窗口是否展开显示
	 * @return true:展开
	 */
	public boolean isServiceShow() {
		return popupWindow_Service.isShowing();
	}
	
	/**
	 * 关闭客服窗口
	 */
	public void dismissWindow(){
		popupWindow_Service.dismiss();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
