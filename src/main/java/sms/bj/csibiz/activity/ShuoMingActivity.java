/*
 * Displays the bundled shuoming.html page from the app's assets in a WebView with JavaScript
 * enabled, then registers the activity with ExitApplication.
 */
package sms.bj.csibiz.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import sms.bj.csibiz.R;

public class ShuoMingActivity extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_shuoming);
		WebView mWebView = (WebView) this.findViewById(R.id.smweb);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("file:///android_asset/shuoming.html");
		ExitApplication.getInstance().addActivity(this);
	}
}
