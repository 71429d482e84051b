/*
 * Checks the login screen: the picture code on start, the remembered account number, the site's
 * messages for a wrong password or code, the checks made before sending, and the prompts shown
 * without network or without a storage card. Most cases start with openLogin, which waits for the
 * picture code, and then compare the latest toast or dialog. The network case replaces the active
 * network with null before building the screen.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sms.bj.csibiz.R;

public class LoginTest extends SiteTest {

	@Test
	public void startShowsThePictureCodeAndFillsTheRememberedAccount() throws Exception {
		// Typing the number with the remember box ticked makes the next login screen fill it in.
		LoginActivity first = openLogin();
		type(first, R.id.hm, ID);
		((CheckBox) first.findViewById(R.id.save_account_check)).setChecked(true);

		LoginActivity second = openLogin();
		// A second screen shows the saved number; unticking the box there clears it for the third
		// screen.
		assertEquals(ID, ((EditText) second.findViewById(R.id.hm)).getText().toString());
		((CheckBox) second.findViewById(R.id.save_account_check)).setChecked(false);

		// With the box unticked, a third screen starts with an empty number field.
		assertEquals("", ((EditText) openLogin().findViewById(R.id.hm)).getText().toString());
	}

	@Test
	public void logInOpensTheMenu() throws Exception {
		Intent menu = logIn("abc12345");
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndWrongCodeShowTheSitesMessage() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.hm, ID);
		type(login, R.id.mm, "wrong-password");
		type(login, R.id.safeCodeIn, site.code());
		login.findViewById(R.id.commit).performClick();
		// The login request runs in the background, so the toast is polled for instead of read at
		// once.
		waitUntil(() -> "身份证号或密码失败".equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.mm, "abc12345");
		// Prefixing one character makes the code wrong while the password is now right.
		type(login, R.id.safeCodeIn, "x" + site.code());
		login.findViewById(R.id.commit).performClick();
		waitUntil(() -> "附加码输入错误".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failed attempt started another screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeSending() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.hm, ID);
		// With the password empty the screen refuses before sending, showing the error_null
		// string.
		login.findViewById(R.id.commit).performClick();
		assertEquals(login.getString(R.string.error_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.mm, "abc12345");
		login.findViewById(R.id.commit).performClick();
		// After the password is filled, an empty picture code is the next field refused.
		assertEquals("附加码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerOpensTheRegistration() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.register).performClick();
		assertEquals(RegistActivity.class.getName(), next(login));
	}

	@Test
	public void withoutNetworkTheLoginOffersTheSettings() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes AndroidUtils.isConnected return false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String before = site.code();
		Robolectric.buildActivity(LoginActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals("网络不可用", shadowOf(prompt).getTitle().toString());
		// The site's current code is unchanged, showing that no picture code was requested without
		// a network.
		assertEquals(before, site.code());
	}

	@Test
	public void withoutStorageCardTheLoginWarnsOnResume() {
		// A removed card triggers the checkMemoryCard toast when the screen is set up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals("请检查存储卡是否安装", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		Robolectric.buildActivity(LoginActivity.class).setup();
		// With the card mounted again and the toasts cleared, a new screen shows none.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
