package dk.melvania.dme.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import dk.melvania.dme.android.data.GApp;

import roboguice.activity.RoboActivity;

/**
 * Base class of the application's activities.
 * 
 */
public abstract class DmeActivity extends RoboActivity implements IActivityStatusNotification
{
	/**
	 * Base activity: it blocks screenshots, requests the title-bar window features and records
	 * itself as the current activity on resume and pause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		disallowScreenshots(this);
		// requestWindowFeature must run before setContentView, so subclasses set their content
		// after super.onCreate. A subclass that returns false skips the features.
		if(isSupported())
		{
			requestWindowFeature(this);
		}
	}

	public static void requestWindowFeature(Activity activity)
	{
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
		activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		activity.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		activity.requestWindowFeature(Window.FEATURE_RIGHT_ICON);
	}
	
	public static void disallowScreenshots(Activity activity)
	{
		// FLAG_SECURE blocks screenshots and is applied only from API level 11 (Honeycomb) up.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	/**
	 * Saves the current active activity every time an activity is resumed.
	 */
	protected void onResume()
	{
		super.onResume();
		GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityResume();
	}

	@Override
	/**
	 * Keeps this activity as the current one and notifies the application that an activity was paused.
	 */
	protected void onPause()
	{
		super.onPause();
		// The activity is recorded again on pause, so GApp keeps referring to it while it is
		// paused.
		GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityPause();
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	/**
	 * Go to dashboard.
	 * 
	 * @param button
	 *           according to the "View : onClick" property in the layout file.
	 */
	public void goToDashboard(View button)
	{
		goToDashboard();
	}
	
	public void goToDashboard()
	{
		Intent i = new Intent("dk.melvania.dme.android.dashboard.GO_TO_DASHBOARD");
		i.addCategory("android.intent.category.DEFAULT");
		// CLEAR_TOP finishes any activities that sit above an existing dashboard in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Triggered when the actionbar overflow button is pressed.
	 * 
	 * @param button
	 */
	public void onActionBarOverflowMenuBtnClick(View button)
	{
		openOptionsMenu();		
	}

	@Override
	// On screens larger than "large" the screen layout is temporarily reported as "large"
	// while the options menu is opened.
	public void openOptionsMenu() {

		// Falls back to the default behaviour if anything fails.
		try
		{
			Configuration config = getResources().getConfiguration();
			// Only the size bits are compared, and xlarge is the one size value above large.
			if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				int originalScreenLayout = config.screenLayout;
				// This replaces the whole screenLayout field, not just the size bits, until the
				// next line restores it.
				config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
				super.openOptionsMenu();
				config.screenLayout = originalScreenLayout;
			}
			else
			{
				super.openOptionsMenu();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			super.openOptionsMenu();
		}
	}
}
