package dk.melvania.dme.android.todo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dme.android.todo.ui.widget.SortModeDialogFragment;
import dk.melvania.dme.android.todo.ui.widget.ToDoListFragment;
import dk.melvania.dmemail.R;

/**
 * Hosts the to-do list and passes the chosen sort mode on to it.
 */
public class ToDoListActivity extends AppCompatActivity implements SortModeDialogFragment.OnModeSelectedListener, IActivityStatusNotification {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments' toolbars, search views and buttons need the AppCompat theme.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
			return;
		}
		DmeActivity.disallowScreenshots(this);
		setContentView(R.layout.todo_activity);
		// The fragment brings its own toolbar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.todo_fragment_container, ToDoListFragment.newInstance(), ToDoListFragment.TAG).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityPause();
	}

	@Override
	public void onModeSelected(String tag, int mode) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(ToDoListFragment.TAG);
		if (fragment instanceof ToDoListFragment) {
			((ToDoListFragment) fragment).sort(mode);
		}
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
