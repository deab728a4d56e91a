package dk.melvania.dme.android.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the started and resumed activities of DME, so that other parts can tell whether the
 * application is in the foreground. GApp registers it.
 */
public class DmeLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private static final Logger logger = Logger.getLogger(DmeLifecycleHandler.class.getSimpleName());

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
		logger.log(Level.FINE, "Created " + activity.getClass().getSimpleName());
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
		logger.log(Level.FINE, "Saving state of " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Destroyed activities were already counted as stopped.
		logger.log(Level.FINE, "Destroyed " + activity.getClass().getSimpleName());
	}
}
