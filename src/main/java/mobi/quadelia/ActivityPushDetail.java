/*
 * Shows a web page with JavaScript enabled in a WebView, using the "url" and "name" intent extras
 * for the page and its title. The back button finishes the activity.
 */
package mobi.quadelia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.MarqueeTextView;

public class ActivityPushDetail extends Activity implements View.OnClickListener{

	private MarqueeTextView articleName;
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_ac_push_detail", "layout"));

		// getStringExtra returns null when the caller omitted the extra.
		String url = this.getIntent().getStringExtra("url");
		String name = this.getIntent().getStringExtra("name");
		articleName = (MarqueeTextView) findViewById(EGameUtils.findId(this,
				"j7_catalog_name", "id"));
		articleName.setText(name);
		btnBack = (Button) findViewById(EGameUtils.findId(this, "j7_btn_back",
				"id"));
		btnBack.setOnClickListener(this);
		WebView webview = (WebView) findViewById(EGameUtils.findId(this, "j7_web", "id"));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back button's id is resolved by name at runtime, so the click is matched by
		// comparing against the looked-up id.
		if(id == EGameUtils.findId(this, "j7_btn_back", "id")) {
			finish();
		}
		
	}

}
