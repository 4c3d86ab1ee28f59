/*
 * Stand-in for the MO9 (mokredit) pay plugin activity of the same name. The real plugin takes
 * the payment and answers result code 10 when paid; no MO9 service is reachable here, so it
 * answers cancelled (RESULT_CANCELED) and closes.
 */
package com.mokredit.payment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MktPayment extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktPluginSetting setting = (MktPluginSetting) getIntent()
				.getSerializableExtra("mokredit_android");
		Log.i("MktPayment", "not paid: "
				+ (setting == null ? null : setting.getUri()));
		setResult(RESULT_CANCELED);
		finish();
	}
}
