package dk.melvania.dme.android.todo;

import dk.melvania.dme.data.DmeItemCollection;

/**
 * To-dos are read and written under the "todos" XML tag, the name the supported fields use.
 */
public class ToDoCollection extends DmeItemCollection<ToDoItem> {

	public ToDoCollection() {
		tagName = "todos";
	}

	@Override
	public ToDoItem createItem() {
		return new ToDoItem();
	}
}
