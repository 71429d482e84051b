/*
 * An instrumentation test that writes a one-entry Properties set to the app-private file
 * crash-111.log through the test context.
 */
package sms.bj.csibiz.activity;

import android.content.Context;
import android.test.AndroidTestCase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import sms.bj.csibiz.service.CsibizService;

public class ModelTest extends AndroidTestCase {

	/**
	 * Holds the single key/value pair that testSave writes.
	 */
	private Properties mDeviceCrashInfo = new Properties();

	private CsibizService csibizService = CsibizService.getInstance();

	public void testSave() throws FileNotFoundException {
		Context context = this.getContext();
		// Every exception is printed and fails the test.
		try {
			// MODE_PRIVATE creates the file, or replaces it if a file of that name already exists.
			FileOutputStream trace = context
					.openFileOutput("crash-" + "111" + ".log",
							Context.MODE_PRIVATE);
			mDeviceCrashInfo.put("asds", "1321323");
			// store writes a comment header and a date line before the entry.
			mDeviceCrashInfo.store(trace, "");
			trace.close();
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.toString());
		}
	}

}
