package sms.bj.csibiz.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sms.bj.csibiz.R;
import standin.SiteServer;

/** Starts the site stand-in for the tests and drives the app's screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
	static final String ID = "110101198001011234";
	static SiteServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = SiteServer.start(Integer.getInteger("site.port"));
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the screen's progress dialog is gone. */
	static void awaitProgress() throws InterruptedException {
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Presses a button of the newest dialog. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until a screen shows its picture code. */
	static void awaitCode(Activity activity) throws InterruptedException {
		waitUntil(() -> ((ImageView) activity.findViewById(R.id.safecode)).getDrawable() != null);
	}

	/** Opens the login screen and waits for its picture code. */
	static LoginActivity openLogin() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		awaitCode(login);
		return login;
	}

	/** The options menu that the screen creates. */
	static RoboMenu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The class of the screen that the activity started last. */
	static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Logs in through the login screen and returns the intent that opens the menu. */
	static Intent logIn(String password) throws InterruptedException {
		return logIn(ID, password);
	}

	static Intent logIn(String id, String password) throws InterruptedException {
		LoginActivity login = openLogin();
		type(login, R.id.hm, id);
		type(login, R.id.mm, password);
		type(login, R.id.safeCodeIn, site.code());
		login.findViewById(R.id.commit).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}
}
