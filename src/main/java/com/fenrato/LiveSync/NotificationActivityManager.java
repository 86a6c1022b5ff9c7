/*
 * Tracks the app's visible activities through one lazily created singleton registered as
 * application lifecycle callbacks. Started or resumed activities move to the end of a list and
 * show the notification; paused, stopped or destroyed ones are removed, and the notification is
 * cancelled when the list becomes empty. The last entry counts as the foreground activity.
 */
package com.fenrato.LiveSync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.Vector;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NotificationActivityManager implements Application.ActivityLifecycleCallbacks {

	private static NotificationActivityManager instance;
	private Vector<Activity> activities;

	/**
	 * Only the first call registers with the application; later calls return the same instance
	 * whatever context they pass.
	 */
	public static NotificationActivityManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new NotificationActivityManager();
			((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
			return instance;
		}
	}

	public static void register(Context context) {
		NotificationActivityManager.getInstance(context); 
	}

	public NotificationActivityManager() {
		this.activities = new Vector<Activity>();
	}

	public Activity getForegroundActivity() {
		// Null when no activity is currently started or resumed.
		return this.activities.size() == 0 ? null : this.activities.lastElement();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		bringActivityToFront(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		bringActivityToFront(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		removeActivity(activity);
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		removeActivity(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		removeActivity(activity);
	}

	private void bringActivityToFront(Activity activity) {
		// Removing before adding keeps one entry per activity, so an activity reported by both
		// onStart and onResume appears once, at the end.
		this.activities.remove(activity);
		this.activities.add(activity);
		NotificationActivity.showNotification(activity);
	}

	private void removeActivity(Activity activity) {
		this.activities.remove(activity);
		// Because pause removes an activity, moving from A to B can empty the list briefly: A
		// pauses, the notification is cancelled, then B resumes and shows it again.
		if (this.activities.size() == 0) {
			NotificationActivity.cancelNotification(activity);
		}
	}
}
