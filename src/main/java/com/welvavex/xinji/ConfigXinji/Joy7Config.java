/*
 * getGameConfig reads a channel setting from a string resource chosen by flag name, findId
 * resolves a resource name and type to its id in the running app's package, and closeApp ends the
 * app's process.
 */
package com.welvavex.xinji.ConfigXinji;

import android.app.ActivityManager;
import android.content.Context;

import com.welvavex.lying.maingamexinji.Wly_Uqee;

/**
 *  Reads the channel configuration from string resources
 *  and provides resource lookup and app shutdown helpers.
 */
public class Joy7Config {
	
	public static String getGameConfig(Context context ,String flag)
	{
		// Any flag other than the two handled returns the empty string.
		String values = "";
		if(flag.equals("configSwitchAccount"))
			values = context.getString(Joy7Config.findId(context, "j7_config_switch", "string"));
		else if(flag.equals("configUserAccount"))
			values = context.getString(Joy7Config.findId(context, "j7_config_user_account", "string"));
		return values;
	}
	
	//find resource id
    public static int findId(final Context context, final String p_id, final String p_type) {
        // getIdentifier returns 0 when no resource matches, and passing 0 to getString throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier( p_id, p_type, context.getApplicationContext().getPackageName() );
    }
	
	public static void closeApp() {
    	
		// Kills the current process by its own pid.
		android.os.Process.killProcess(android.os.Process.myPid());
	
    	ActivityManager am = (ActivityManager) Wly_Uqee.activity.getSystemService(Context.ACTIVITY_SERVICE);
	
    	am.restartPackage(Wly_Uqee.activity.getPackageName());
    }
	
}
