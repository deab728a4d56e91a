package dk.melvania.dme.android.todo.ui.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.melvania.dme.android.todo.ToDoCursor;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;

/**
 * Loads one to-do row by id on a background thread and caches it so that a restart redelivers it
 * without querying again.
 */
public class ToDoItemLoader extends AsyncTaskLoader<ToDoItem> {
	
	private final String[] selectionArgs;
	private static final String SELECTION = "_id = ?";
	private ToDoItem toDoItem;

	public ToDoItemLoader(Context context, long todoId) {
		super(context);
		// The id is passed as a bound selection argument for "_id = ?".
		selectionArgs = new String[] { String.valueOf(todoId) };
	}

	@Override
	public ToDoItem loadInBackground() {
		ContentResolver resolver = getContext().getContentResolver();
		Cursor cursor = resolver.query(ToDoBaseTable.ToDo.CONTENT_URI, null /*projection*/, SELECTION, selectionArgs, null /*sortOrder*/);
		try {
			// Returns null when no row matches; otherwise only the first row is converted.
			return cursor.moveToFirst() ? new ToDoCursor(cursor, true).loadFirst() : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void deliverResult(ToDoItem data) {
		if (isReset()) {
			// An async query came in while the loader is stopped; release the resources.
			if (data != null)
				onReleaseResources(data);
		}
		// Cached so that onStartLoading can redeliver it.
		toDoItem = data;
		// If the Loader is currently started, we can immediately deliver its results.
		if (isStarted()) {
			super.deliverResult(data);
		}
		if (data != null)
			onReleaseResources(data);
	}

	
	@Override
	protected void onStartLoading() {
		if (toDoItem != null) {
			deliverResult(toDoItem);
		}
		// A new query runs only if content changed or nothing is cached yet.
		if (takeContentChanged() || toDoItem == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(ToDoItem data) {
		super.onCanceled(data);
		onReleaseResources(data);
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		if (toDoItem != null) {
			onReleaseResources(toDoItem);
			toDoItem = null;
		}
	}
	
	 protected void onReleaseResources(ToDoItem data) {
		 // A ToDoItem holds nothing that needs releasing.
    }

}
