/*
 * Shared registry of open screens. getInstance lazily makes one object whose list every screen
 * appends to. finishAllActivity finishes each screen and then empties the list.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every screen that registers itself, so the app can close them all when it exits.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		if (instance == null) {
			// A plain instance made here, not the one the system creates, but every caller gets
			// this same object.
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing drops the references, so finished screens are not held or finished again.
		activityList.clear();
	}
}
