package mobi.quadelia.upomp;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.nio.charset.Charset;

/**
 * Starts the outside UnionPay plugin with a LanchPay request. The plugin answers in
 * onActivityResult with the response XML as byte array extra "xml".
 */
public class StarUpompPay {
	/** Package of the outside UnionPay plugin. */
	private static final String PLUGIN_PACKAGE = "com.unionpay.upomp.lthj.plugin.ui";

	public void start_upomp_pay(Activity activity, String lanchPay) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
				PLUGIN_PACKAGE);
		if (intent == null) {
			Toast.makeText(activity, "您尚未安装银联支付插件，请安装后再使用银联支付",
					Toast.LENGTH_LONG).show();
			return;
		}
		intent.putExtra("action_cmd", UpompPayInfo.CMD_PAY_PLUGIN);
		intent.putExtra("xml", lanchPay.getBytes(Charset.forName("UTF-8")));
		intent.putExtra("merchantPackageName", activity.getPackageName());
		activity.startActivityForResult(intent, 1);
	}
}
