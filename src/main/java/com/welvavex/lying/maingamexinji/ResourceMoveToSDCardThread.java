/*
 * When run, it only posts a message with arg1 set to 1 to Wly_Uqee.gameHandler.
 */
package com.welvavex.lying.maingamexinji;

import android.os.Message;

public class ResourceMoveToSDCardThread extends Thread {

	public ResourceMoveToSDCardThread()
	{
		super();
	}
	
	@Override
	public void run() {
		super.run();

		Message  msg = new Message();
		msg.arg1 = 1;
		Wly_Uqee.gameHandler.sendMessage(msg);
	}

}
