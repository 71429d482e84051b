/*
 * Checks the version-update offer and download, the second app's download, the contact mail and
 * the error report mailed after a page fails to parse. assertInstalls waits for the view intent
 * that opens the downloaded file and compares its bytes with those that the site server sent.
 * After each test the site's version returns to 1.0, so no other test sees an update offer.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sms.bj.csibiz.R;
import sms.bj.csibiz.util.AndroidUtils;

public class UpdatesTest extends SiteTest {

	/**
	 * Runs even after a failed test, so a 2.0 left set here can't make later menu screens show the
	 * update dialog.
	 */
	@After
	public void offerNoNewVersion() {
		site.setVersion("1.0");
	}

	/** Waits for the installer and checks that it opens the bytes that the stand-in sent. */
	private static void assertInstalls(Activity activity, String apk) throws Exception {
		// The download runs in the background, so the installer intent is polled for.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk, installer.getData().getLastPathSegment());
		// The whole file must match the served bytes, so a truncated download fails.
		assertArrayEquals(site.apk(apk), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	private static void choose(Activity activity, int item) {
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(item));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		site.setVersion("2.0");
		// With a newer version on the site, the menu opens the update dialog on its own when
		// started.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		awaitProgress();
		assertEquals("系统更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		LoginActivity login = openLogin();
		choose(login, R.id.menu_update);
		awaitProgress();
		// Accepting the offer starts VersionUpdateTask's download of csibiz.apk.
		press(DialogInterface.BUTTON_POSITIVE);
		assertInstalls(login, "csibiz.apk");
	}

	@Test
	public void housingFundAppIsDownloaded() throws Exception {
		LoginActivity login = openLogin();
		choose(login, R.id.menu_gjj);
		// This item downloads at once, without any offer dialog, and installs the second package.
		assertInstalls(login, "BJHousingFund.apk");

		String address = System.getProperty("csibiz.download");
		// Port 0 can't be connected to, so the download fails and no installer is started.
		System.setProperty("csibiz.download", "http://127.0.0.1:0");
		try {
			choose(login, R.id.menu_gjj);
			awaitProgress();
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			// Restores the address even if an assertion above fails.
			System.setProperty("csibiz.download", address);
		}
	}

	@Test
	public void contactUsMailsTheAuthor() {
		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		type(contact, R.id.subject, "建议");
		type(contact, R.id.content, "希望增加公积金查询");
		contact.findViewById(R.id.submit).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity();
		// The mail is addressed through a mailto URI and carries the typed subject and text as
		// extras.
		assertEquals("mailto:" + AndroidUtils.AUTHOR_EMAIL, mail.getDataString());
		assertEquals("建议", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("希望增加公积金查询", mail.getStringExtra(Intent.EXTRA_TEXT));
		contact.findViewById(R.id.back).performClick();
		assertTrue(contact.isFinishing());
	}

	@Test
	public void anUnreadablePageIsReportedToTheAuthor() throws Exception {
		// Logging in and then opening a fresh login screen sets up the state under which the
		// statements search below fails to parse its page.
		logIn("abc12345");
		openLogin();
		StatementsActivity statements = Robolectric.buildActivity(StatementsActivity.class).setup().get();
		statements.findViewById(R.id.search).performClick();
		awaitProgress();
		assertEquals("对不起,页面解析失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Choosing send mails the stack trace that sendErrorToAuthor captured.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(statements).getNextStartedActivity();
		assertEquals("mailto:" + AndroidUtils.AUTHOR_EMAIL, mail.getDataString());
		// The trace names the exception behind the failure, here a NullPointerException.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("NullPointerException"));
	}
}
