package dk.melvania.dme.android.todo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ui.widget.PrioritySelectionDialogFragment;
import dk.melvania.dme.android.todo.ui.widget.ToDoCreateFragment;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dmemail.R;

/**
 * Creates a to-do, or edits the one whose row id is in the extra "item_id". The form's Save menu
 * item shows in this activity's action bar. The chosen priority is passed on to the form.
 */
public class ToDoCreateActivity extends AppCompatActivity implements PrioritySelectionDialogFragment.OnPrioritySelectedListener,
		IActivityStatusNotification {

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
		if (savedInstanceState == null) {
			ToDoCreateFragment fragment;
			if (getIntent().hasExtra("item_id")) {
				fragment = ToDoCreateFragment.newInstance(getIntent().getLongExtra("item_id", 0));
			} else {
				fragment = ToDoCreateFragment.newInstance();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.todo_fragment_container, fragment, ToDoCreateFragment.TAG).commit();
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

	private ToDoCreateFragment getForm() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(ToDoCreateFragment.TAG);
		return (fragment instanceof ToDoCreateFragment) ? (ToDoCreateFragment) fragment : null;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof ToDoCreateFragment) {
			fragment.setHasOptionsMenu(true);
		}
	}

	@Override
	public void onPrioritySelected(String tag, int item) {
		ToDoCreateFragment form = getForm();
		if (form != null) {
			form.setBtnPriorityText(item);
		}
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
