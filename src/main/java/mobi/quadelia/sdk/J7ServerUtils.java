/*
 * Loads three server URLs from string resources into public static fields. getIntence keeps the
 * context from its first call only, and getServerUrl must run before the fields are read, since
 * they hold empty strings until then.
 */
package mobi.quadelia.sdk;

import android.content.Context;

import mobi.quadelia.util.EGameUtils;

/**
 * 服务器地址
 * 
 */
public class J7ServerUtils {

	public static String PRODUCT_URL = "";
	public static String PAY_URL = "";
	public static String PUSH_URL = "";

	private static J7ServerUtils serverUtils = null;
	public Context context;

	public static J7ServerUtils getIntence(Context context) {
		if (serverUtils == null) {
			serverUtils = new J7ServerUtils(context);
		}
		return serverUtils;
	}

	/**
	 * 单例支撑
	 * 
	 * @param context
	 */
	public J7ServerUtils(Context context) {
		this.context = context;
	}

	/**
	 * 路径获取
	 */
	public void getServerUrl() {
		PRODUCT_URL = context.getResources().getString(
				EGameUtils.findId(context, "j7_product_url", "string"));

		PAY_URL = context.getResources().getString(
				EGameUtils.findId(context, "j7_pay_url", "string"));

		PUSH_URL = context.getResources().getString(
				EGameUtils.findId(context, "j7_push_url", "string"));
	}

}
