/*
 * Stand-in for the Qihoo 360 SDK class of the same name: the callback that receives a 360
 * screen's answer as a JSON string.
 */
package com.qihoopay.sdk.protocols;

public interface IDispatcherCallback {
	public void onFinished(String data);
}
