/*
 * Opened by a reminder notification, it launches the main Wly_Uqee activity if none is running,
 * then finishes itself at once.
 */
package com.welvavex.lying.maingamexinji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class PushShowUqeeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeShowActivity();
	}

	public void closeShowActivity()
	{
		//点击后，如果游戏已完全关闭（activity==null)就先打开游戏
		System.err.println("closeShowActivity");
		// A null static activity is read as the game not running; NEW_TASK is set on the intent
		// before it is started.
		if(Wly_Uqee.activity == null)
		{
			Intent i = new Intent(this, Wly_Uqee.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		this.finish();
	}
    
    /**
	  *重写onKeyDown事件
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also goes through the launch check before the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    closeShowActivity();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
