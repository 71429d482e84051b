/*
 * Shows the bundled help page from the app's assets in a WebView with JavaScript enabled, and
 * registers this screen with ExitApplication like the other activities.
 */
package sms.bj.csibiz.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import sms.bj.csibiz.R;

public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.csibiz_help);
		WebView mWebView = (WebView) findViewById(R.id.help);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("file:///android_asset/help.html");
		ExitApplication.getInstance().addActivity(this);
	}

}
