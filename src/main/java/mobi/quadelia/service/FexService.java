/*
 * Shows a draggable button in a window drawn over other apps, and signs the user out when the
 * button is tapped. onCreate sets up the window parameters, inflates the layout, adds it to the
 * WindowManager and measures it. The touch handler uses the button's measured size to centre the
 * window under the finger. The touch handler and onDestroy share mWindowManager, mFloatLayout and
 * wmParams, and onDestroy removes the window that onCreate added.
 */
package mobi.quadelia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class FexService extends Service {
    private static final String TAG = "FxService";
    WindowManager mWindowManager;
    /**
     * One object is reused for every move: the touch handler changes x and y in place and passes
     * the same object back to updateViewLayout.
     */
    WindowManager.LayoutParams wmParams;
    LinearLayout mFloatLayout;
    Button mFloatView;
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;

        Log.i(TAG, "oncreat");

        createFloatView();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @SuppressWarnings("static-access")
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();

        mWindowManager = (WindowManager) getApplication()
                .getSystemService(getApplication().WINDOW_SERVICE);
        Log.i(TAG, "mWindowManager--->" + mWindowManager);

        // TYPE_PHONE draws above other apps' windows, which needs the overlay permission.
        // FLAG_NOT_FOCUSABLE sends key input to the window beneath.
        wmParams.type = LayoutParams.TYPE_PHONE;

        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;

        // With left-top gravity, x and y are pixel offsets from the top-left corner of the screen.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        wmParams.x = 0;

        wmParams.y = 0;

        wmParams.width = LayoutParams.WRAP_CONTENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplication());

        // The layout and the button are looked up by resource name through EGameUtils.findId, not
        // by generated ids.
        mFloatLayout = (LinearLayout) inflater.inflate(EGameUtils.findId(this
                , "j7_float_layout", "layout"),
                null);

        mWindowManager.addView(mFloatLayout, wmParams);


        mFloatView = (Button) mFloatLayout.findViewById(EGameUtils.findId(
                this
                , "float_id", "id"));

        // Measuring here gives the button a measured size before the first layout pass, and the
        // touch handler needs that size to centre the window.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        Log.i(TAG, "Width/2--->" + mFloatView.getMeasuredWidth() / 2);
        Log.i(TAG, "Height/2--->" + mFloatView.getMeasuredHeight() / 2);

        mFloatView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Example: raw x 300 with a 100-pixel-wide button gives x = 250; raw y 500 with a
                // 60-pixel-high button gives y = 500 - 30 - 25 = 445.
                wmParams.x = (int) event.getRawX()
                        - mFloatView.getMeasuredWidth() / 2;
                Log.i(TAG, "RawX" + event.getRawX());
                Log.i(TAG, "X" + event.getX());

                wmParams.y = (int) event.getRawY()
                        - mFloatView.getMeasuredHeight() / 2 - 25;
                Log.i(TAG, "RawY" + event.getRawY());
                Log.i(TAG, "Y" + event.getY());

                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                // Returning false leaves the event to the button's own handling, which is what
                // lets the click listener fire.
                return false;
            }
        });

        mFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AccountManager manager = AccountManager
                        .getInstance(context);
                manager.signoff();

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a create that failed before the layout was inflated.
        if (mFloatLayout != null) {

            mWindowManager.removeView(mFloatLayout);
        }

    }

}
