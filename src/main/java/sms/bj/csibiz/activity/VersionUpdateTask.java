package sms.bj.csibiz.activity;

import android.content.Context;

import sms.bj.csibiz.service.CsibizService;

/**
 * Downloads the app's new version from the update server and opens the installer.
 */
public class VersionUpdateTask extends DownLoadGjjTask {

	VersionUpdateTask(Context context) {
		super(context, CsibizService.UPDATES + "/csibiz.apk", "csibiz.apk");
	}
}
