/*
 * Opens the help and instructions screens and checks that each loads its bundled asset page into
 * its WebView. assertOpens also reads the asset file itself, so a page that is missing or lacks a
 * body tag fails even when the URL matches.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sms.bj.csibiz.R;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

	/**
	 * Builds and sets up the screen, then compares the WebView's last loaded URL with the asset
	 * path.
	 */
	private static void assertOpens(Class<? extends Activity> screen, int webView, String page) throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		WebView view = activity.findViewById(webView);
		assertEquals("file:///android_asset/" + page, shadowOf(view).getLastLoadedUrl());
		// Reads the asset as UTF-8 and expects an HTML body, proving the file is packaged and not
		// empty.
		try (InputStream in = activity.getAssets().open(page)) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body"));
		}
	}

	@Test
	public void helpAndInstructionsOpenTheirBundledPages() throws Exception {
		// Each screen uses its own WebView id and its own page name.
		assertOpens(HelpActivity.class, R.id.help, "help.html");
		assertOpens(ShuoMingActivity.class, R.id.smweb, "shuoming.html");
	}
}
