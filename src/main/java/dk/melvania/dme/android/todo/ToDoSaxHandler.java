package dk.melvania.dme.android.todo;

import dk.melvania.dme.data.DmeSaxHandler;

/**
 * Binds DmeSaxHandler to a new ToDoCollection for each handler instance.
 */
public class ToDoSaxHandler extends DmeSaxHandler<ToDoItem, ToDoCollection> {

	public ToDoSaxHandler() {
		super(new ToDoCollection());
	}
}
