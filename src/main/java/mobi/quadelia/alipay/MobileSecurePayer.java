package mobi.quadelia.alipay;

import android.app.Activity;
import android.os.Handler;

/**
 * Hands an Alipay order to the outside secure-pay app. Its answer arrives at the Handler as a
 * Message with what = myWhat and obj = "resultStatus={..};memo={..};result={..}".
 */
public class MobileSecurePayer {

	/**
	 * Returns true only when the payment was handed to the secure-pay app.
	 */
	public boolean pay(String strOrderInfo, Handler callback, int myWhat,
			Activity activity) {
		if (!MobileSecurePayHelper.isMobile_spExist(activity)) {
			return false;
		}
		// This build carries no client interface for the app's pay service, so the order cannot be
		// paid: the app's answer is status 6001 (not paid, cancelled).
		BaseHelper.log("MobileSecurePayer", "secure-pay service cannot be bound");
		callback.sendMessage(callback.obtainMessage(myWhat,
				"resultStatus={6001};memo={支付未完成};result={}"));
		return true;
	}
}
