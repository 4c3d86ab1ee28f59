/*
 * Stand-in for the Qihoo 360 SDK class of the same name: the activity that hosts the 360
 * screens. Here it is only the target class of the Intents handed to Matrix; nothing starts it.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
