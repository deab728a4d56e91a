package dk.melvania.dme.android.todo;

/**
 * Reads and removes single to-dos of the local store by row id, and keeps the "changed since the
 * last sync reply" flag that the screens set and ToDoSync clears.
 */
public interface ToDoProvider {

	/**
	 * Returns null when no row has this id.
	 */
	public ToDoItem loadById(long rowId);

	/**
	 * Returns the number of rows deleted.
	 */
	public int delete(long rowId);

	public void SetStatusUpdate(boolean newStatus);
}
