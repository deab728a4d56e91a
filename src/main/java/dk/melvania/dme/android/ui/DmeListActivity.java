package dk.melvania.dme.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import dk.melvania.dme.android.data.GApp;

import roboguice.activity.RoboListActivity;

/**
 * Base activity for ListActivity.
 * 
 */
public class DmeListActivity extends RoboListActivity implements IActivityStatusNotification
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window features are requested unconditionally, without checking isSupported.
		DmeActivity.requestWindowFeature(this);
		DmeActivity.disallowScreenshots(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
        GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
        // As in DmeActivity, the activity stays recorded as current while it is paused.
        GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityPause();
	}

	@Override
	public boolean isSupported()
	{
		return true;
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
				// This replaces the whole screenLayout field until the original value is written
				// back after the menu call.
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
