/*
 * Drives the password-change, registration and password-reset screens against the test site,
 * checking the toast or dialog text each outcome shows. Each case changes the shared account's
 * password and then sets it back to abc12345, because the other tests log in with that password.
 * openForm and fill share the field ids that the registration and reset forms have in common.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sms.bj.csibiz.R;

public class AccountTest extends SiteTest {

	/**
	 * Opens a fresh change-password screen, fills the old, new and repeated password, submits and
	 * waits for the progress dialog to close.
	 */
	private static ModifyPwActivity modify(String oldPassword, String newPassword, String again) throws Exception {
		ModifyPwActivity screen = Robolectric.buildActivity(ModifyPwActivity.class).setup().get();
		type(screen, R.id.oldmm, oldPassword);
		type(screen, R.id.newmm, newPassword);
		type(screen, R.id.newmm1, again);
		screen.findViewById(R.id.modify).performClick();
		// The change runs in the background, so the toast checked by the caller appears only after
		// this wait.
		awaitProgress();
		return screen;
	}

	@Test
	public void changePassword() throws Exception {
		logIn("abc12345");
		modify("abc12345", "newpass123", "newpass123");
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// Logging in again with the new password, and reaching the menu, proves that the site
		// really stored it.
		assertEquals(MenuActivity.class.getName(), logIn("newpass123").getComponent().getClassName());
		// The old password no longer matches, so the site refuses the change.
		modify("abc12345", "other1234", "other1234");
		assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
		// Five characters fail the minimum length; the expected message includes its trailing
		// space.
		modify("newpass123", "short", "short");
		assertEquals("请输入至少8位的新密码 ", ShadowToast.getTextOfLatestToast());
		// Restores the password that the other tests use.
		ModifyPwActivity back = modify("newpass123", "abc12345", "abc12345");
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		back.findViewById(R.id.back).performClick();
		assertTrue(back.isFinishing());
	}

	/**
	 * Waits for the picture code before typing site.code(), because the code is fetched with the
	 * form's first request.
	 */
	private static <T extends Activity> T openForm(Class<T> screen, Intent intent, int type, String card) throws Exception {
		T form = Robolectric.buildActivity(screen, intent).setup().get();
		awaitCode(form);
		((Spinner) form.findViewById(R.id.sbhlx)).setSelection(type);
		type(form, R.id.kh, card);
		type(form, R.id.safeCodeIn, site.code());
		return form;
	}

	private static void fill(Activity form, String id, String password, String again) {
		type(form, R.id.sfzhm, id);
		type(form, R.id.logpass, password);
		type(form, R.id.confirmpass, again);
	}

	@Test
	public void registerWithTheTermsThenLogIn() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.register).performClick();
		// Spinner choice 1 makes the form relabel its number field, as the next assertion checks.
		RegistActivity form = openForm(RegistActivity.class, shadowOf(login).getNextStartedActivity(), 1, "0987654321");
		assertEquals("四险电脑序号:", ((TextView) form.findViewById(R.id.sblxtitle)).getText().toString());
		fill(form, "110108199002022345", "wang12345", "wang12345");
		form.findViewById(R.id.submit_reg).performClick();
		// Submitting before the terms box is ticked is refused with a toast.
		assertEquals("请阅读并同意服务条款", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.agree_rule).performClick();
		// Tapping the terms link starts RuleActivity, which loads the bundled clause page into its
		// WebView.
		RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/clause_html.htm",
				shadowOf((android.webkit.WebView) rule.findViewById(R.id.rule_webview)).getLastLoadedUrl());
		((CheckBox) form.findViewById(R.id.agree_check)).setChecked(true);
		form.findViewById(R.id.submit_reg).performClick();
		awaitProgress();
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		// The new account can log in at once with the ID number and password just registered.
		assertEquals(MenuActivity.class.getName(), logIn("110108199002022345", "wang12345").getComponent().getClassName());

		form.findViewById(R.id.reg_back).performClick();
		// The form's back button starts the login screen.
		assertEquals(LoginActivity.class.getName(), next(form));
	}

	/**
	 * Opens the reset form from the login screen's options menu, submits the shared account's ID
	 * with the two passwords, and returns the latest alert dialog's message.
	 */
	private static String reset(String password, String again) throws Exception {
		LoginActivity login = openLogin();
		login.onOptionsItemSelected(optionsMenu(login).findItem(R.id.menu_reset));
		ResetPasswordActivity form = openForm(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivity(), 0,
				"10012345678");
		fill(form, ID, password, again);
		form.findViewById(R.id.submit_reg).performClick();
		awaitProgress();
		// On a mismatch no new dialog is shown, so this returns an older dialog's message, which
		// the mismatch case ignores.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		assertEquals("密码重置成功，请用新密码登录", reset("reset1234", "reset1234"));
		assertEquals(MenuActivity.class.getName(), logIn("reset1234").getComponent().getClassName());
		// Clears earlier toasts so the next check sees only the mismatch toast.
		ShadowToast.reset();
		reset("abc12345", "abc12346");
		assertEquals("密码两次输入不一致", ShadowToast.getTextOfLatestToast());
		// Resets the password back to abc12345 for the other tests.
		assertEquals("密码重置成功，请用新密码登录", reset("abc12345", "abc12345"));
	}
}
