/*
 * Logs in before each case, then runs the person-info, statements, payment and medical queries
 * against the test site and compares the texts and list rows shown. search sets the screen's
 * spinners, presses search and waits for the progress dialog; rows and cell read the list's
 * adapter beneath its header. Expected row counts and dates come from the current date, so they
 * change with the month the tests run in.
 */
package sms.bj.csibiz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sms.bj.csibiz.R;

public class QueriesTest extends SiteTest {
	/**
	 * The current year, used in expected dates and titles.
	 */
	private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Calendar.MONTH counts from zero, so adding one gives the months elapsed this year: in March
	 * MONTH is 2 and MONTHS is 3, the expected row count.
	 */
	private static final int MONTHS = Calendar.getInstance().get(Calendar.MONTH) + 1;

	@Before
	public void logInFirst() throws Exception {
		logIn("abc12345");
	}

	/**
	 * The choices are applied to the screen's spinners in order; more choices than that screen has
	 * spinners would run past the array.
	 */
	private static <T extends Activity> T search(Class<T> screen, int... choices) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// Only the payment screen has two spinners; the other screens have one.
		int[] spinners = screen == FourInsurPaymentActivity.class ? new int[] { R.id.xz, R.id.nd } : new int[] { R.id.cxny };
		for (int i = 0; i < choices.length; i++) {
			((Spinner) activity.findViewById(spinners[i])).setSelection(choices[i]);
		}
		activity.findViewById(R.id.search).performClick();
		awaitProgress();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The list has header views, so the adapter is a HeaderViewListAdapter; its wrapped adapter
	 * holds only the data rows and is null when a search found nothing.
	 */
	private static ListAdapter rows(Activity activity, int list) {
		return ((HeaderViewListAdapter) ((ListView) activity.findViewById(list)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds the row's view fresh from the adapter rather than reading an on-screen child, so rows
	 * outside the visible area can be read too.
	 */
	private static String cell(Activity activity, int list, int row, int id) {
		ListView view = activity.findViewById(list);
		return ((TextView) rows(activity, list).getView(row, null, view).findViewById(id)).getText().toString();
	}

	@Test
	public void personInfoFillsEveryField() throws Exception {
		// The screen queries as soon as it opens, so waiting for the progress dialog is enough.
		PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		awaitProgress();
		Properties data = new Properties();
		// The relative path is resolved against the working directory the tests run in.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/site/persons.properties"), "UTF-8")) {
			data.load(in);
		}
		int fields = 0;
		// Walks every id in R.id and checks only those that both have a p1. entry and exist on
		// this screen.
		for (java.lang.reflect.Field id : R.id.class.getFields()) {
			String value = data.getProperty("p1." + id.getName());
			if (value != null && info.findViewById(id.getInt(null)) != null) {
				assertEquals(id.getName(), value, text(info, id.getInt(null)));
				fields++;
			}
		}
		// Exactly 48 fields must match, so a field that stops showing, or a view id that is
		// renamed, lowers the count and fails.
		assertEquals(48, fields);
	}

	@Test
	public void statementsShowTheYearsRowsAndTotals() throws Exception {
		StatementsActivity statements = search(StatementsActivity.class, 1);
		assertEquals("100000001 张三 " + ID + " 0123456789", text(statements, R.id.zzjgdm) + " "
				+ text(statements, R.id.xm) + " " + text(statements, R.id.gmsfzhm) + " " + text(statements, R.id.dnxh));
		assertEquals(12, rows(statements, R.id.statementsList).getCount());
		// Row index 11 is the twelfth and last row, showing month 12.
		assertEquals("12", cell(statements, R.id.statementsList, 11, R.id.month));
		assertEquals("896.00", cell(statements, R.id.statementsList, 0, R.id.yldwjf));
		// substring(2) drops the first two characters of the cell and compares the rest.
		assertEquals("城镇职工", cell(statements, R.id.statementsList, 0, R.id.rylb).substring(2));
		assertEquals("4800.00 5376.00 0.00 10320.00 144.00 2年0个月", text(statements, R.id.ylbxgrzhsnjz) + " "
				+ text(statements, R.id.ylbxbnjrgrzhhj) + " " + text(statements, R.id.ylbxbnbjjrgrzhbf) + " "
				+ text(statements, R.id.ylbxgrzhbxhj) + " " + text(statements, R.id.bnlx) + " " + text(statements, R.id.ljjfnx));
		// In 2024 this expects the title to name 2022, two years back.
		assertEquals("至" + (THIS_YEAR - 2) + "年末累计实际缴费年限 :", text(statements, R.id.ljjfnxTitle));
	}

	@Test
	public void monthlyPaymentsOfEachInsuranceType() throws Exception {
		FourInsurPaymentActivity pension = search(FourInsurPaymentActivity.class, 0, 0);
		assertEquals("北京示例科技有限公司 张三 " + ID, text(pension, R.id.dwmc) + " " + text(pension, R.id.xm) + " "
				+ text(pension, R.id.gmsfzh));
		// One row per month elapsed this year, so in March three rows.
		assertEquals(MONTHS, rows(pension, R.id.fourinsurpaymentList).getCount());
		assertEquals(THIS_YEAR + "-01-15(个人)", cell(pension, R.id.fourinsurpaymentList, 0, R.id.jfrqgr));
		assertEquals("496.00 个人账户", cell(pension, R.id.fourinsurpaymentList, 0, R.id.grjf) + " "
				+ cell(pension, R.id.fourinsurpaymentList, 0, R.id.zhlx));

		// Changing only the first spinner to 1 gives different amounts for the same months.
		FourInsurPaymentActivity unemployment = search(FourInsurPaymentActivity.class, 1, 0);
		assertEquals(MONTHS, rows(unemployment, R.id.fourinsurpaymentList).getCount());
		assertEquals("12.40", cell(unemployment, R.id.fourinsurpaymentList, 0, R.id.grjf));

		FourInsurPaymentActivity injury = search(FourInsurPaymentActivity.class, 2, 0);
		// This choice shows a row with another layout of fields, read through the jsrq and dwjf
		// ids.
		assertEquals(THIS_YEAR + "01 24.80", cell(injury, R.id.fourinsurpaymentList, 0, R.id.jsrq) + " "
				+ cell(injury, R.id.fourinsurpaymentList, 0, R.id.dwjf));
	}

	@Test
	public void medicalPaymentsOfTheYear() throws Exception {
		MedicalinsurActivity medical = search(MedicalinsurActivity.class, 0);
		assertEquals("张三 " + ID, text(medical, R.id.xm) + " " + text(medical, R.id.gmsfzhm));
		assertEquals(MONTHS, rows(medical, R.id.medicalinsurList).getCount());
		assertEquals("620.00 127.00 173.60 北京示例科技有限公司", cell(medical, R.id.medicalinsurList, 0, R.id.dwjf) + " "
				+ cell(medical, R.id.medicalinsurList, 0, R.id.grjf) + " " + cell(medical, R.id.medicalinsurList, 0, R.id.grzhhj)
				+ " " + cell(medical, R.id.medicalinsurList, 0, R.id.jfdwmc));
	}

	@Test
	public void aYearWithoutPaymentsShowsNoData() throws Exception {
		// These choices select periods with no payments on the site, one for each query screen.
		Activity[] empty = { search(FourInsurPaymentActivity.class, 0, 1), search(StatementsActivity.class, 0),
				search(MedicalinsurActivity.class, 10) };
		int[] lists = { R.id.fourinsurpaymentList, R.id.statementsList, R.id.medicalinsurList };
		for (int i = 0; i < empty.length; i++) {
			// No rows at all means no wrapped adapter, not an empty one.
			assertNull(rows(empty[i], lists[i]));
		}
		// Exactly three toasts in this test, one for each empty search, all with the same text.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("查询结果为空!", ShadowToast.getTextOfLatestToast());
	}
}
