/*
 * Shows a pause screen with a close button and an ad image. Tapping the ad opens the game's forum
 * address, built from the app id, in whichever app handles the URL, and clears the pause-page flag
 * in Joy7Utils. onStop finishes the activity, so once another screen covers it, it does not come
 * back.
 */
package mobi.quadelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.joy7.Joy7Utils;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

public class pausePageActivity extends Activity implements View.OnClickListener{
    public Context mContext;
    private ImageButton imgbtn_close;
    private ImageView img_ad;
    private AccountManager accountManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EGameUtils.findId(this, "j7_pause_page", "layout"));
        mContext = this;
        accountManager = AccountManager.getInstance(mContext);
        initWidget();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * setBackground needs API level 16, so the NewApi lint check is suppressed for this method.
     */
    @SuppressLint("NewApi")
    private void initWidget() {
        // The close button gets its own listener here. It does not go through the activity's
        // onClick.
        imgbtn_close = (ImageButton) findViewById(EGameUtils.findId(mContext, "j7_imgbtn_close", "id"));
        imgbtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        img_ad = (ImageView) findViewById(EGameUtils.findId(this, "j7_img_ad", "id"));
        img_ad.setBackground(getResources().getDrawable(EGameUtils.findId(this, "j7_paush_page_1", "drawable")));
        img_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appid = EGameUtils.getAppInfo("appId");
                // BBS_URL is used as a format pattern, with the appId string substituted into it.
                String gameBBSAdd = String.format(EGameConstants.BBS_URL, appid);
                // ACTION_VIEW with the parsed URI lets the system pick the app that opens the
                // address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameBBSAdd)));
                // The flag is cleared only after the ad tap has started the viewer.
                Joy7Utils.getIntence(mContext).setPausePage(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == EGameUtils.findId(mContext, "j7_imgbtn_close", "id")){
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that when the forum viewer covers this screen, or the user
        // leaves, the pause page closes rather than staying on the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
