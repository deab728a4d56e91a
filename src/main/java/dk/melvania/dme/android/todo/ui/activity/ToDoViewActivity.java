package dk.melvania.dme.android.todo.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ui.widget.ToDoViewFragment;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dmemail.R;

/**
 * Shows one to-do. The row id comes in the intent extra "item_id" and is handed to the fragment,
 * which keeps it under its own argument name.
 */
public class ToDoViewActivity extends AppCompatActivity implements IActivityStatusNotification {

	private static final String TAG = "ToDoViewFragment";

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
		if (savedInstanceState == null) {
			long id = getIntent().getLongExtra("item_id", 0);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.todo_fragment_container, ToDoViewFragment.newInstance(id), TAG).commit();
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
	public boolean isSupported() {
		return true;
	}
}
