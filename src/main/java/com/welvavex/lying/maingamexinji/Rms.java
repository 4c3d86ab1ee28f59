/*
 * Stores and reads string values in the app-private SharedPreferences file named rsname, fetching
 * the preferences from the stored activity on every call.
 */
package com.welvavex.lying.maingamexinji;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Rms {

	private Activity aty;

	private String rsname;

	public Rms(Activity _aty, String _rsname) {
		super();
		aty = _aty;
		rsname = _rsname;
	}

	public void put(String key, String value) {
		Editor sharedata = aty.getSharedPreferences(rsname, Context.MODE_PRIVATE).edit();
		sharedata.putString(key, value);
		// commit writes the change to storage before returning.
		sharedata.commit();
	}

	public String get(String key) {
		SharedPreferences sharePre = aty.getSharedPreferences(rsname, Context.MODE_PRIVATE);
		// A key that was never stored, or was cleared, returns null.
		return sharePre.getString(key, null);
	}
	
	public void clear()
	{
		Editor sharedata = aty.getSharedPreferences(rsname, Context.MODE_PRIVATE).edit();
		sharedata.clear();
		sharedata.commit();
	}

}
