/*
 * Keeps one lazily created, shared list of activities that screens add themselves to, as
 * ContactUsActivity does in onCreate. exit finishes each listed activity in the order added and
 * then empties the list, so a second exit finds nothing left to finish.
 */
package sms.bj.csibiz.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities, so that exit can close them all.
 */
public class ExitApplication {
	private static ExitApplication instance;
	/**
	 * Nothing is removed from this list when an activity finishes by itself; only exit clears it.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
