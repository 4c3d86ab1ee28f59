/*
 * Reads switches from app info and holds a screen orientation setting shared through one static
 * instance. getIntence creates that instance on first use and rebinds its context on every call,
 * so isLoginChannel reads the batch id through the most recently passed context.
 * isOrientation(Activity) applies the stored flag and also makes the window fullscreen. The static
 * switches compare configured strings against "0", "1" or "2".
 */
package mobi.quadelia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class J7Control {

	private boolean orientation = false; // 设置横竖屏
	private static J7Control j7Control = null;
	private Context context;

	/**
	 * 单例支撑
	 * 
	 * @param context
	 */
	public J7Control(Context context) {
		this.context = context;
	}

	/**
	 * 获取当前所在Activity的上下文引用
	 * 
	 * @param context
	 * @return
	 */
	public static J7Control getIntence(Context context) {
		if (j7Control == null) {
			j7Control = new J7Control(context);
		}
		j7Control.setContext(context);
		return j7Control;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 提示信息
	 * 
	 * @return
	 */
	public boolean isPrompt() {
		String promptId = EGameUtils.getAppInfo("promptId");
		// Any value other than exactly "0", including null, gives true.
		if ("0".equals(promptId)) {
			return false;
		}
		return true;
	}

	/**
	 * 是否取用户名称
	 * 
	 * @param accountMng
	 * @return
	 */
	public static String isGetName(AccountManager accountMng) {
		String userName = null;
		String isGetName = EGameUtils.getAppInfo("isGetName");
		if ("1".equals(isGetName)) {
			// Stays null unless isGetName is "1", so the login callback passes a null name by
			// default.
			userName = accountMng.getUserName();
		}
		return userName;
	}

	/**
	 * 渠道Id，取批次号最后一个"_"之后的部分
	 * 
	 * @return
	 */
	public String isLoginChannel() {
		String batchId = EGameUtils.getFactoryBatchId(context);
		// For "abc_BAB" this gives "BAB"; with no underscore lastIndexOf is -1, so the whole batch
		// id comes back.
		String channelStr = batchId.substring(batchId.lastIndexOf("_") + 1,
				batchId.length());

		return channelStr;
	}

	/**
	 * 屏幕设备
	 * 
	 * @param context
	 * @param isOrientation
	 */
	public void setOrientation(Context context, boolean isOrientation) {
		// Goes through the singleton, so the shared flag is set even when this is called on
		// another instance.
		getIntence(context).setOrientation(isOrientation);
	}

	/**
	 * 屏幕设备
	 * 
	 * @param isOrientation
	 */
	public void setOrientation(boolean isOrientation) {
		orientation = isOrientation;
	}

	/**
	 * 横竖屏
	 * 
	 * @return
	 */
	public boolean isOrientation() {
		return orientation;
	}

	/**
	 * 全屏并按设置切换横竖屏
	 * 
	 * @param activity
	 */
	public void isOrientation(Activity activity) {
		try {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
			// Reads the flag from the singleton, not from this object: true requests landscape,
			// false portrait.
			if (getIntence(activity).isOrientation()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否测试
	 * 
	 * @return 配置为"1"返回1；为"2"返回2；否则返回0
	 */
	public static int isTest() {
		String str = EGameUtils.getAppInfo("isTest");
		if ("1".equals(str)) {
			return 1;
		} else if ("2".equals(str)) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * 日志输出
	 * 
	 * @return
	 */
	public static boolean isOutPut() {
		String str = EGameUtils.getAppInfo("isOutPut");
		if ("1".equals(str)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否更新测试
	 * 
	 * @return
	 */
	public static boolean isUpdateTest() {
		String str = EGameUtils.getAppInfo("isUpdateTest");
		if ("1".equals(str)) {
			return true;
		} else {
			return false;
		}
	}

}
