/*
 * Maps a feature flag name to "true" or "false", or to a fixed package path for apk_name, reading
 * two of the flags from channel string resources through Joy7Config with the main activity as
 * context.
 */
package com.welvavex.xinji.ConfigXinji;

import com.welvavex.lying.maingamexinji.Wly_Uqee;

/**
 * The controller of the xinji setting.
 */
public class ConfigXinji {

	public static String getXinJiConfig(String flag)
	{
		// A flag that matches no branch returns this empty string.
		String value = "";
		//是否隐藏logo 
		if(flag.equals("logo"))
		{
			value = "false"; //不显示
		}
		//是否开放账号管理功能
		else if(flag.equals("account_manage"))
		{
			System.out.println("yujun get account_manage:"+Joy7Config.getGameConfig(Wly_Uqee.activity, "configUserAccount"));
			//"configUserAccount"="0"显示账号
			if(Joy7Config.getGameConfig(Wly_Uqee.activity, "configUserAccount").equals("0"))
				value = "true"; //显示
			else
				value = "false";
		}
		//获取安装包路径
		else if(flag.equals("apk_name"))
		{
			String temp = Joy7Config.getGameConfig(Wly_Uqee.activity, "configPackageName");
			System.out.println("yujun get temp:"+temp);
			// The returned path is fixed; the configPackageName value only appears in the log.
			value = "com/welvavex/lying/maingamexinji/";
		}
		//是否开放个人中心功能
		else if(flag.equals("personal_center"))
		{
			value = "false"; //不开放
		}
		else if(flag.equals("forum"))
		{
			value = "false";  //不开放
		}
		else if(flag.equals("change_account"))
		{
			System.out.println("yujun get change_account:"+Joy7Config.getGameConfig(Wly_Uqee.activity, "configSwitchAccount"));
			//"configSwitchAccount"="0"是否显示添加切换账号功能。
			if(Joy7Config.getGameConfig(Wly_Uqee.activity, "configSwitchAccount").equals("0"))
				value = "true"; //显示
			else
				value = "false";
		}
		
		System.out.println("yujun "+flag+":"+value);
		return value;
	}
}
