/*
 * Shows one to-do item read-only, loaded by the id stored in the fragment arguments, and lets the
 * user toggle its completed state, edit it or delete it. newInstance puts the id in the arguments.
 * onCreate gets the provider, and onCreateView binds the views and the toolbar. The loader is
 * started in onActivityCreated and restarted on every onResume. onLoadFinished fills the views,
 * caches the item, dmeID and parentType, and installs the completion toggle, which writes the
 * serialized item back through the content resolver. Both delete paths use the cached dmeID and
 * parentType, so they depend on a load having finished first.
 */
package dk.melvania.dme.android.todo.ui.widget;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ToDoProvider;
import dk.melvania.dme.android.todo.ToDoSerializer;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;
import dk.melvania.dme.android.todo.ui.activity.ToDoCreateActivity;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dmemail.R;

/**
 * Simple Form view
 */

public class ToDoViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<ToDoItem> {
    private static final String TAG = ToDoViewFragment.class.getSimpleName();
    /**
     * Class.hashCode() stays the same for the life of the process, so initLoader and restartLoader
     * always address the same loader.
     */
    private static final int LOADER_ID = ToDoViewFragment.class.hashCode();
    /**
     * Argument key read by the loader, the edit and delete paths, and the toggle's update URI; if
     * the fragment is not built through newInstance, getArguments() returns null.
     */
    protected static final String ITEM_ID = "ITEM_ID";

    private ToDoProvider toDoProvider;

    private CheckBox chkPrivate;

    private TextView tvSubject;
    private TextView tvStartDate;
    private TextView tvDueDate;
    private TextView tvAlarmDateTime;
    private TextView tvPriority;
    private TextView tvDescription;
    private TextView txtTitle;
    private TextView txtCompleted;
    private Button btnCompleted;

    private ImageView imgEdit;
    private ImageView imgPrev;

    /**
     * Date only, with abbreviated weekday and month plus year; used for the start and due dates.
     */
    private static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
    /**
     * Same as DATE_FLAGS with the time of day added; only the alarm uses it.
     */
    private static final int DATE_TIME_FLAGS = DATE_FLAGS | DateUtils.FORMAT_SHOW_TIME;
    
    public static ToDoViewFragment newInstance(long id) {
        ToDoViewFragment f = new ToDoViewFragment();
        Bundle args = new Bundle();
        args.putLong(ITEM_ID, id);
        f.setArguments(args);

        return f;
    }

    /**
     * dmeID and parentType are only assigned in onLoadFinished; before that they are null and 0,
     * which is what a delete would then pass to the sync table.
     */
    private String dmeID;
    private int parentType;
    private ToDoItem toDoItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same provider instance serves the status-update flag in the toggle and both delete
        // paths.
        toDoProvider = GApp.instance.getInjector().getInstance(ToDoProvider.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.todo_fragment_info_form, container, false);

        tvSubject = (TextView) v.findViewById(R.id.tvSubject);
        tvStartDate = (TextView) v.findViewById(R.id.tvStartDate);
        tvDueDate = (TextView) v.findViewById(R.id.tvDueDate);
        tvAlarmDateTime = (TextView) v.findViewById(R.id.tvAlarmDateTime);
        tvPriority = (TextView) v.findViewById(R.id.tvPriority);
        chkPrivate = (CheckBox) v.findViewById(R.id.chkPrivate);
        tvDescription = (TextView) v.findViewById(R.id.tvDescription);
        txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtCompleted = (TextView) v.findViewById(R.id.txtCompleted);
        btnCompleted = (Button) v.findViewById(R.id.btnCompleted);

        // The checkbox only mirrors the privacy flag; with no click listener yet, the completed
        // button does nothing until a load installs one.
        chkPrivate.setEnabled(false);
        btnCompleted.setOnClickListener(null);
        initToolbar(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting drops any cached result, so each resume reloads the row from storage.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<ToDoItem> onCreateLoader(int id, Bundle args) {
        // If the key is missing, getLong returns 0 and the loader is asked for id 0.
        long toDoId = getArguments().getLong(ITEM_ID);
        return new ToDoItemLoader(getActivity(), toDoId);
    }

    @Override
    public void onLoadFinished(Loader<ToDoItem> loader, ToDoItem toDoItem) {
    	this.toDoItem = toDoItem;
        tvSubject.setText(toDoItem.getSubject());
        txtTitle.setText(toDoItem.getSubject());

        // A timestamp of zero or less counts as unset, e.g. a start of 0 shows qtn_none instead of
        // a formatted date; the same rule applies to due and alarm.
        if (toDoItem.getStartDateTime() > 0) {
            tvStartDate.setText(DateUtils.formatDateTime(getActivity(), toDoItem.getStartDateTime(), DATE_FLAGS));
        } else {
            tvStartDate.setText(R.string.qtn_none);
        }

        if (toDoItem.getDueDateTime() > 0) {
            tvDueDate.setText(DateUtils.formatDateTime(getActivity(), toDoItem.getDueDateTime(), DATE_FLAGS));
        } else {
            tvDueDate.setText(R.string.qtn_none);
        }

        if (toDoItem.getAlarmDateTime() > 0) {
            tvAlarmDateTime.setText(DateUtils.formatDateTime(getActivity(), toDoItem.getAlarmDateTime(), DATE_TIME_FLAGS));
        } else {
            tvAlarmDateTime.setText(R.string.qtn_none);
        }

        tvPriority.setText(getPriorityText(toDoItem.getPriority()));
        
        // Only status 1 gets the Completed label; any other value gets the undo look and message.
        if (1 ==  toDoItem.getStatus())
   		{
   			btnCompleted.setText(getResources().getText(R.string.Completed));
   			btnCompleted.setBackgroundColor(getResources().getColor(R.color.password_generation_popup_content_description));
   			btnCompleted.setTextColor(getResources().getColor(R.color.white));
   			txtCompleted.setText(getResources().getText(R.string.qtn_todo_compmessage));
    	}
    	else
    	{
    		btnCompleted.setText(getResources().getText(R.string.qtn_todo_undo));
    		btnCompleted.setBackgroundColor(getResources().getColor(R.color.white));
    		btnCompleted.setTextColor(getResources().getColor(R.color.accessibility_date_picker_year));
    		txtCompleted.setText(getResources().getText(R.string.qtn_todo_undomessage));
    	}
        // The listener is replaced on every load. It decides which way to flip by comparing the
        // button's current text with the Completed string, not by reading the item's status, so
        // the label is what tracks state between clicks.
        btnCompleted.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if(btnCompleted.getText().equals(getResources().getText(R.string.Completed)))
    			{
    				btnCompleted.setText(getResources().getText(R.string.qtn_todo_undo));
    				btnCompleted.setBackgroundColor(getResources().getColor(R.color.white));
    				btnCompleted.setTextColor(getResources().getColor(R.color.accessibility_date_picker_year));
    				txtCompleted.setText(getResources().getText(R.string.qtn_todo_undomessage));
    				// Flags the provider and refreshes the desktop activity before the row is
    				// written.
    				toDoProvider.SetStatusUpdate(true);
    		    	G.instance.getStatus().updateDesktopActivity();
    		    	// Status must change before writeDetails runs, or the stored details would
    		    	// keep the old state.
    		    	ToDoViewFragment.this.toDoItem.setStatus(0);
    				ContentValues values = new ContentValues();
    				// Runs before the sync_state put, because a later put under the same key
    				// replaces any earlier value; sync_state therefore always ends as UPDATED.
    				DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, ToDoViewFragment.this.toDoItem);
    				values.put("details", ToDoSerializer.writeDetails(ToDoViewFragment.this.toDoItem));
    				values.put("sync_state", Integer.valueOf(SyncState.UPDATED));
    				// The row URI comes from the argument id, not from the loaded item.
    				Uri uri = Uri.withAppendedPath(ToDoBaseTable.ToDo.CONTENT_URI, String.valueOf(getArguments().getLong(ITEM_ID)));
    				getActivity().getContentResolver().update(uri, values, null, null);
    			}
    			else
    			{
    				btnCompleted.setText(getResources().getText(R.string.Completed));
    				btnCompleted.setBackgroundColor(getResources().getColor(R.color.password_generation_popup_content_description));
    				btnCompleted.setTextColor(getResources().getColor(R.color.white));
    				txtCompleted.setText(getResources().getText(R.string.qtn_todo_compmessage));
    				toDoProvider.SetStatusUpdate(true);
    		    	G.instance.getStatus().updateDesktopActivity();
    		    	// Mirror of the branch above: status 1, same column set and same URI.
    		    	ToDoViewFragment.this.toDoItem.setStatus(1);
    				ContentValues values = new ContentValues();
    				DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, ToDoViewFragment.this.toDoItem);
    				values.put("details", ToDoSerializer.writeDetails(ToDoViewFragment.this.toDoItem));
    				values.put("sync_state", Integer.valueOf(SyncState.UPDATED));
    				Uri uri = Uri.withAppendedPath(ToDoBaseTable.ToDo.CONTENT_URI, String.valueOf(getArguments().getLong(ITEM_ID)));
    				getActivity().getContentResolver().update(uri, values, null, null);
    			}
    		}
    		});
        // Cached for the delete paths, which have no item reference of their own.
        dmeID = toDoItem.getDmeId();
        parentType = toDoItem.parentType;
        // Checked means private, so it is the inverse of the public flag.
        chkPrivate.setChecked(!toDoItem.getPublicflag());
        tvDescription.setText(toDoItem.getDescription());
    }

    @Override
    public void onLoaderReset(Loader<ToDoItem> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the same menu as the toolbar, so onOptionsItemSelected repeats the toolbar's
        // edit and delete handling.
        inflater.inflate(R.menu.todo_contextmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long toDoId = getArguments().getLong(ITEM_ID);

        switch (item.getItemId()) {
        case R.id.menu_edit: {
            Intent intent = new Intent(getActivity(), ToDoCreateActivity.class);
            intent.putExtra("item_id", toDoId);
            startActivity(intent);
            // Finishing after launching the editor keeps this screen off the back stack, so the
            // user never returns to stale data.
            getActivity().finish();
            return true;
        }

        case R.id.menu_delete: {
            // The provider returns the number of rows removed; only a positive count touches the
            // sync table.
            int toDoItemDeleted = toDoProvider.delete(toDoId);
            if (0 < toDoItemDeleted)
            {
            	Log.i(TAG, "Deleted item with id: " + toDoId);
            	// Any existing sync entry for this dmeID is removed first, so the DELETED entry
            	// added next is the one left for sync.
            	G.instance.getSyncTableProvider().delete(dmeID);
            	G.instance.getSyncTableProvider().add(dmeID, SyncState.DELETED, parentType, null);
            }
            else
            	Log.i(TAG, "Delete FAILED with item: " + toDoId);
            // The activity finishes whether or not the delete succeeded.
            getActivity().finish();

            return true;
        }
        }

        return super.onOptionsItemSelected(item);
    }
    private void initToolbar(View view) {

		Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);

		// The toolbar inflates its own copy of the menu, separate from the options menu.
		toolbar.inflateMenu(R.menu.todo_contextmenu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Handle the menu item
				switch(item.getItemId()) {
					case R.id.menu_edit:
						onEditForm(null);
						break;
					case R.id.menu_delete:
						onDeleteTodoItem();
						break;

					default:
						break;
				}
				// Every toolbar item click counts as handled, including ids not matched above.
				return true;
			}
		});

		// Shared listener for the edit and back images
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId()) {
					case R.id.btnEdit:
						onEditForm(null);
						break;
					case R.id.btnPrev:
						// The back image just closes the host activity.
						getActivity().finish();
						break;
					default:
						break;
				}
			}
		};

		// Edit Image
		imgEdit = (ImageView) view.findViewById(R.id.btnEdit);
		imgEdit.setOnClickListener(onClickListener);

		// Prev Image
		imgPrev = (ImageView) view.findViewById(R.id.btnPrev);
		imgPrev.setOnClickListener(onClickListener);

	}
	/**
	 * Same launch-and-finish sequence as the menu_edit case of onOptionsItemSelected; the view
	 * parameter is not read.
	 */
	private void onEditForm(View v) {
		long toDoId = getArguments().getLong(ITEM_ID);
		Intent intent = new Intent(getActivity(), ToDoCreateActivity.class);
		intent.putExtra("item_id", toDoId);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Toolbar counterpart of the menu_delete case, with the same success check, sync-table update
	 * and finish.
	 */
	private void onDeleteTodoItem() {
		long toDoId = getArguments().getLong(ITEM_ID);

		int toDoItemDeleted = toDoProvider.delete(toDoId);
		if (0 < toDoItemDeleted)
		{
			Log.i(TAG, "Deleted item with id: " + toDoId);
			G.instance.getSyncTableProvider().delete(dmeID);
			G.instance.getSyncTableProvider().add(dmeID, SyncState.DELETED, parentType, null);
		}
		else
			Log.i(TAG, "Delete FAILED with item: " + toDoId);
		getActivity().finish();

	}
    /**
     * Maps 1 to High and 3 to Low; every other value, such as 0 or 2, shows Normal.
     */
    private String getPriorityText(int priority) {
        switch (priority) {
        case 1: return "High";
        case 3: return "Low";
        default: return "Normal";
        }
    }
}
