package mobi.quadelia.alipay;

import android.app.Activity;
import android.os.Handler;

/**
 * Hands an Alipay order to the outside secure-pay app. Its answer would arrive at the Handler as
 * a Message with what = myWhat and obj = "resultStatus={..};memo={..};result={..}".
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
		// This build carries no client interface for the app's pay service, so nothing can be
		// handed over and no result will come.
		BaseHelper.log("MobileSecurePayer", "secure-pay service cannot be bound");
		return false;
	}
}
