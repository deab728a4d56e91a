package dk.melvania.dme.android.todo.ui.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.melvania.dme.android.todo.ToDoCursor;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every stored to-do on a background thread. The result is cached for redelivery, and any
 * change to the to-do table (a save, a delete or a sync) loads the list again.
 */
public class ToDoItemsListLoader extends AsyncTaskLoader<List<ToDoItem>> {

	private List<ToDoItem> toDoItems;
	private ForceLoadContentObserver observer;

	public ToDoItemsListLoader(Context context) {
		super(context);
	}

	@Override
	public List<ToDoItem> loadInBackground() {
		ContentResolver resolver = getContext().getContentResolver();
		Cursor cursor = resolver.query(ToDoBaseTable.ToDo.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			return new ArrayList<ToDoItem>();
		}
		return new ToDoCursor(cursor, true).load();
	}

	@Override
	public void deliverResult(List<ToDoItem> data) {
		if (isReset()) {
			return;
		}
		toDoItems = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (toDoItems != null) {
			deliverResult(toDoItems);
		}
		if (observer == null) {
			observer = new ForceLoadContentObserver();
			getContext().getContentResolver().registerContentObserver(ToDoBaseTable.ToDo.CONTENT_URI, true, observer);
		}
		if (takeContentChanged() || toDoItems == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		toDoItems = null;
		if (observer != null) {
			getContext().getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}
}
