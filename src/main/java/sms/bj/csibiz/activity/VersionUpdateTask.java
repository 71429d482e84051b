package sms.bj.csibiz.activity;

import android.content.Context;

/**
 * Downloads the app's new version from the update server and opens the installer.
 */
public class VersionUpdateTask extends DownLoadGjjTask {

	VersionUpdateTask(Context context) {
		super(context, System.getProperty("csibiz.updates", "https://updates.example") + "/csibiz.apk",
				"csibiz.apk");
	}
}
