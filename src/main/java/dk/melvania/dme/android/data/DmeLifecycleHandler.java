package dk.melvania.dme.android.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the resumed and paused activities of DME, so that other parts can tell whether the
 * application is in the foreground. GApp registers it.
 */
public class DmeLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private static final Logger logger = Logger.getLogger(DmeLifecycleHandler.class.getSimpleName());

	private static int resumed;
	private static int paused;

	/** True while an activity of DME is resumed and has not been paused */
	public static synchronized boolean isApplicationInForeground() {
		return resumed > paused;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		logger.log(Level.FINE, "Created " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		logger.log(Level.FINE, "Started " + activity.getClass().getSimpleName());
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
		logger.log(Level.FINE, "Stopped " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		logger.log(Level.FINE, "Saving state of " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		logger.log(Level.FINE, "Destroyed " + activity.getClass().getSimpleName());
	}
}
