package dk.melvania.dme.android.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started and resumed activities of DME, so that other parts can tell whether the
 * application is in the foreground. GApp registers it.
 */
public class DmeLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private static int resumed;
	private static int paused;
	private static int started;
	private static int stopped;

	/** True while an activity of DME is resumed and has not been paused */
	public static synchronized boolean isApplicationInForeground() {
		return resumed > paused;
	}

	/** True while an activity of DME is started and has not been stopped */
	public static synchronized boolean isApplicationVisible() {
		return started > stopped;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Created activities are not counted: visibility follows start/stop.
	}

	@Override
	public void onActivityStarted(Activity activity) {
		synchronized (DmeLifecycleHandler.class) {
			++started;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (DmeLifecycleHandler.class) {
			++resumed;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		synchronized (DmeLifecycleHandler.class) {
			++paused;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		synchronized (DmeLifecycleHandler.class) {
			++stopped;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Nothing is kept per activity.
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Destroyed activities were already counted as stopped.
	}
}
