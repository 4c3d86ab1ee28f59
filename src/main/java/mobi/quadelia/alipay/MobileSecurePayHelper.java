package mobi.quadelia.alipay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Checks that the Alipay secure-pay app, which carries out Alipay payments, is installed.
 */
public class MobileSecurePayHelper {
	/** Package of the outside secure-pay app. */
	static final String MSP_PACKAGE = "com.alipay.android.app";

	private Context mContext;

	public MobileSecurePayHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns true when the secure-pay app is installed; otherwise tells the user and returns
	 * false.
	 */
	public boolean detectMobile_sp() {
		boolean isExist = isMobile_spExist(mContext);
		if (!isExist) {
			Toast.makeText(mContext, "您尚未安装支付宝安全支付服务，请安装后再使用支付宝支付",
					Toast.LENGTH_LONG).show();
		}
		return isExist;
	}

	static boolean isMobile_spExist(Context context) {
		try {
			context.getPackageManager().getPackageInfo(MSP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
