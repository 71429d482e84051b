/*
 * Runs the ad SDK setup once, in a static initializer, when any subclassing activity class is
 * first loaded.
 */
package sms.bj.csibiz.activity;

import android.app.Activity;

import net.youmi.android.AdManager;

public class BaseActivity extends Activity {
	
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String APP_SEC = "YOUR_APP_SECRET";
	
	static{
		//初始化SDK
		AdManager.init(APP_ID, APP_SEC, 5, false);
	}
}
