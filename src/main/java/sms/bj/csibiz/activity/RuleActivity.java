/*
 * Shows the bundled clause_html.htm page from the app's assets in a WebView on a black background,
 * then registers the activity with ExitApplication.
 */
package sms.bj.csibiz.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import sms.bj.csibiz.R;

public class RuleActivity extends BaseActivity {
	private WebView rule_webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.caibiz_rule_webview);
		rule_webview = (WebView) this.findViewById(R.id.rule_webview);
		rule_webview.setBackgroundColor(Color.BLACK);
		rule_webview.loadUrl("file:///android_asset/clause_html.htm");
		ExitApplication.getInstance().addActivity(this);
	}
}
