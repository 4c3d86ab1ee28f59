package mobi.quadelia.alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

/**
 * Hands an Alipay order to the outside secure-pay app. Its answer arrives at the Handler as a
 * Message with what = myWhat and obj = "resultStatus={..};memo={..};result={..}".
 */
public class MobileSecurePayer {

	/** Action of the secure-pay app's pay service. */
	static final String PAY_SERVICE = "com.alipay.android.app.IAlixPay";

	private final Object lock = new Object();
	private IAlixPay payService;
	private boolean connected = false;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				payService = IAlixPay.Stub.asInterface(service);
				connected = true;
				lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			payService = null;
		}
	};

	/**
	 * Returns true only when the payment was handed to the secure-pay app's pay service.
	 */
	public boolean pay(final String strOrderInfo, final Handler callback, final int myWhat,
			Activity activity) {
		if (!MobileSecurePayHelper.isMobile_spExist(activity)) {
			return false;
		}
		final Context context = activity.getApplicationContext();
		Intent intent = new Intent(PAY_SERVICE);
		intent.setPackage(MobileSecurePayHelper.MSP_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return false;
		}
		// The app's Pay call blocks until the user is done, so it runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				try {
					synchronized (lock) {
						while (!connected) {
							lock.wait();
						}
					}
					result = payService.Pay(strOrderInfo);
				} catch (Exception e) {
					BaseHelper.log("MobileSecurePayer", "pay service failed: " + e);
				} finally {
					context.unbindService(connection);
				}
				callback.sendMessage(callback.obtainMessage(myWhat, result));
			}
		}).start();
		return true;
	}
}
