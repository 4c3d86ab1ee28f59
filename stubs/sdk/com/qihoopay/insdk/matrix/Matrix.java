/*
 * Stand-in for the Qihoo 360 SDK class of the same name: the entry that runs a 360 function
 * (picked by the Intent's int extra "function_code") and hands its JSON answer to the callback.
 * No 360 screens exist here: it answers on the main thread as the user backing out would, and
 * never pays. Login (1) and switch (14) return an authorization code made here, which the
 * platform server exchanges in get360TokenInfo.
 */
package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoopay.sdk.protocols.IDispatcherCallback;

public class Matrix {
	private static Handler handler;
	/** A test's answer for the next request, whatever its function; null answers as below. */
	public static String answer;
	/** The last request received, for tests to read. */
	public static Intent last;

	public static void invokeActivity(Context context, Intent intent,
			IDispatcherCallback callback) {
		answer(intent, callback);
	}

	public static void execute(Context context, Intent intent,
			IDispatcherCallback callback) {
		answer(intent, callback);
	}

	/**
	 * Drops answers not yet delivered.
	 */
	public static void destroy(Context context) {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	private static void answer(Intent intent, final IDispatcherCallback callback) {
		last = intent;
		final String data = answer != null ? answer : answerFor(intent);
		answer = null;
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFinished(data);
				}
			}
		});
	}

	private static String answerFor(Intent intent) {
		switch (intent.getIntExtra("function_code", 0)) {
		case 1: // login
		case 14: // switch account
			return "{\"errno\":0,\"data\":{\"code\":\"" + newCode(intent) + "\"}}";
		case 2: // pay: not paid
			return "{\"error_code\":-1,\"error_msg\":\"cancel\"}";
		case 9: // quit: the user chose to leave the game
			return "{\"which\":2,\"label\":\"退出游戏\"}";
		case 11: // anti-addiction: real-name information present
			return "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}";
		default: // 10 real-name, 20 settings
			return "";
		}
	}

	/**
	 * Authorization code: "qh-", a hash of app key and IMEI, and the time in hex.
	 */
	private static String newCode(Intent intent) {
		String seed = intent.getStringExtra("app_key") + "|"
				+ intent.getStringExtra("app_imei");
		return "qh-" + Integer.toHexString(seed.hashCode() & 0x7fffffff) + "-"
				+ Long.toHexString(System.currentTimeMillis());
	}
}
