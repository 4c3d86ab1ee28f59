package com.welvavex.lying.maingamexinji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welvavex.xinji.ConfigXinji.Joy7Config;

import mobi.quadelia.sdk.J7ErrorCode;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.sdk.J7Order;
import mobi.quadelia.sdk.OnExitProcessListener;
import mobi.quadelia.sdk.OnInitProcessListener;
import mobi.quadelia.sdk.OnLoginProcessListener;
import mobi.quadelia.sdk.OnPayProcessListener;
import mobi.quadelia.sdk.OnSignoffProcessListener;
import mobi.quadelia.util.EGameUtils;

/**
 * The game's launcher activity. The game engine is not part of this project: its view is a plain
 * stand-in (layout game_demo) whose buttons log in and pay through the SDK.
 */
public class Wly_Uqee extends Activity {

	public static Activity activity;
	public static Handler gameHandler;

	private TextView textField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(Joy7Config.findId(this, "game_demo", "layout"));
		textField = (TextView) findViewById(Joy7Config.findId(this, "textField", "id"));
		findViewById(Joy7Config.findId(this, "buttonLogin", "id")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
		int[] prices = { 100, 500, 1000, 2000, 10000, 20000 };
		for (int i = 0; i < prices.length; i++) {
			final int price = prices[i];
			findViewById(Joy7Config.findId(this, "button" + price, "id")).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pay(price);
						}
					});
		}

		// arg1 = 1 from ResourceMoveToSDCardThread: resources are ready, start the SDK.
		gameHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					initSDK();
				}
			}
		};
		startService(new Intent(this, PushService.class));
		new ResourceMoveToSDCardThread().start();
	}

	private void initSDK() {
		J7GameCenter.getInstance().initSDK(this, new OnInitProcessListener() {
			@Override
			public void finishInitProcess(int code, int data) {
				// 5 continues into the game, 3 ends it (declined or accepted forced upgrade).
				if (code == J7ErrorCode.ERROR_CONTINUE_GAME) {
					login();
				} else if (code == J7ErrorCode.ERROR_EXIT_GAME) {
					Joy7Config.closeApp();
				}
			}
		}, new OnSignoffProcessListener() {
			@Override
			public void finishSignoffProcess(int requestId, Object data) {
				if (requestId == J7ErrorCode.ERROR_SIGNOFF) {
					login();
				}
			}
		}, Integer.parseInt(EGameUtils.getAppInfo("appId")), 1);
	}

	private void login() {
		J7GameCenter.getInstance().login(this, true, new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, int userId, String userName,
					String sessionId) {
				textField.setText("login: " + code + (code == 0 ? " userId=" + userId : ""));
			}
		});
	}

	private void pay(int price) {
		J7Order order = new J7Order();
		order.setProductId(1);
		order.setProductPrice(price);
		order.setSerial(String.valueOf(System.currentTimeMillis()));
		order.setProductName(price / 100 + "元宝");
		order.setDescription(price / 100 + "元宝");
		order.setProductCurrency("元宝");
		J7GameCenter.getInstance().enterPay(this, order, new OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
				textField.setText("pay: " + code);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		J7GameCenter.getInstance().sendMethod(this, "onStart", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		J7GameCenter.getInstance().sendMethod(this, "onStop", null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			J7GameCenter.getInstance().exitGame(this, new OnExitProcessListener() {
				@Override
				public void finishExitProcess(int requestType, int resultCode) {
					if (requestType == J7ErrorCode.ERROR_EXIT_GAME) {
						Joy7Config.closeApp();
					}
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activity = null;
	}
}
