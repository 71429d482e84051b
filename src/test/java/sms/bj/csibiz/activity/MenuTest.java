/*
 * Checks the main menu's list entries, its options menu and the back key, the login screen's
 * options menu, and the exit dialog. assertOpens selects an options item and compares the class of
 * the next started screen. Screens built with logIn's intent reach the menu as a logged-in user;
 * the back-key check builds the menu with no intent.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import sms.bj.csibiz.R;

public class MenuTest extends SiteTest {

	/**
	 * Also requires a non-empty title, so a blank menu resource fails even when the item works.
	 */
	private static void assertOpens(Activity activity, Menu menu, int item, Class<?> screen) {
		assertTrue(menu.findItem(item).getTitle().length() > 0);
		activity.onOptionsItemSelected(menu.findItem(item));
		assertEquals(screen.getName(), next(activity));
	}

	@Test
	public void menuListsTheFiveJobsAndChecksTheVersion() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn("abc12345")).setup().get();
		// Opening the menu checks for a new version; with the site's version unchanged it toasts
		// that the app is up to date.
		waitUntil(() -> "当前版本为最新".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = menu.findViewById(R.id.menu_listview);
		Class<?>[] screens = { PersonInfoActivity.class, StatementsActivity.class, FourInsurPaymentActivity.class,
				MedicalinsurActivity.class, ModifyPwActivity.class };
		// Five entries, in this order; clicking entry i must start screens[i].
		assertEquals(screens.length, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.main_menuname);
			assertTrue(name.getText().length() > 0);
			// Position i with a null view is enough for the click listener, which only uses the
			// position.
			list.performItemClick(null, i, 0);
			assertEquals(screens[i].getName(), next(menu));
		}
	}

	@Test
	public void menuOptionsAndBack() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn("abc12345")).setup().get();
		RoboMenu options = optionsMenu(menu);
		// The menu screen's options menu has exactly four items, all of which open a screen.
		assertEquals(4, options.size());
		assertOpens(menu, options, R.id.menu_shuoming, ShuoMingActivity.class);
		assertOpens(menu, options, R.id.menu_help, HelpActivity.class);
		assertOpens(menu, options, R.id.contactus, ContactUsActivity.class);
		assertOpens(menu, options, R.id.menu_relogin, LoginActivity.class);
		// Choosing relogin starts the login screen and also finishes the menu.
		assertTrue(menu.isFinishing());

		MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Back from the menu also returns to the login screen and finishes the menu.
		again.onBackPressed();
		assertEquals(LoginActivity.class.getName(), next(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginMenuOpensItsEntries() throws Exception {
		LoginActivity login = openLogin();
		RoboMenu options = optionsMenu(login);
		// Seven items; this test covers six of them, and menu_exit is tested below.
		assertEquals(7, options.size());
		assertOpens(login, options, R.id.menu_shuoming, ShuoMingActivity.class);
		assertOpens(login, options, R.id.contactus, ContactUsActivity.class);
		assertOpens(login, options, R.id.menu_help, HelpActivity.class);
		// The update item opens no screen, only a version check that ends in a toast.
		login.onOptionsItemSelected(options.findItem(R.id.menu_update));
		waitUntil(() -> "当前版本为最新".equals(ShadowToast.getTextOfLatestToast()));
		// Only the title is checked here; the download itself is covered in UpdatesTest.
		assertTrue(options.findItem(R.id.menu_gjj).getTitle().length() > 0);
		assertOpens(login, options, R.id.menu_reset, ResetPasswordActivity.class);
		// Choosing reset finishes the login screen as well as starting the reset form.
		assertTrue(login.isFinishing());
	}

	@Test
	public void exitAndBackAskThenCloseEveryScreen() throws Exception {
		LoginActivity login = openLogin();
		// A second screen that registers itself, so the test can show that exit closes more than
		// the current one.
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		login.onBackPressed();
		// Back asks first; cancelling leaves both screens open.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(!login.isFinishing() && !help.isFinishing());

		login.onOptionsItemSelected(optionsMenu(login).findItem(R.id.menu_exit));
		// Confirming exit finishes every registered screen, not only the login screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing() && help.isFinishing());
	}
}
