/*
 * Base for expandable-list screens: it requests the shared window features and the secure flag on
 * creation, and reports resume and pause to the application, recording itself as the current
 * activity on resume.
 */
package dk.melvania.dme.android.ui;

import android.app.ExpandableListActivity;
import android.os.Bundle;

import dk.melvania.dme.android.data.GApp;

/**
 * Base activity for ExpandableListActivities.
 * 
 */
public class DmeExpandableListActivity extends ExpandableListActivity implements IActivityStatusNotification
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features take effect only if they are requested before a content view is set.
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
		// Unlike resume, pause does not update the current activity.
		GApp.instance.onActivityPause();
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}
}
