package dk.melvania.dme.android.todo.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dmemail.R;

/** The to-do screens as a user reaches them, for the to-do tests. */
public class ToDoScreens {
	/** Puts a to-do on the server: its id and field tags */
	public static void seed(TestApp app, String id, String fields) {
		app.server.user(TestApp.USER).collection("todos").put(id, "<id>" + id + "</id>" + fields);
	}

	/**
	 * Logs in, the user's profile turning the to-do sync on (locked, as an administrator sets it),
	 * and opens the list from the desktop's More tab. The profile arrives during the login's own
	 * import, so the list's sync button then imports the to-dos. Waits for that many rows.
	 */
	public static ToDoListFragment openFromDesktop(TestApp app, int rows) throws Exception {
		app.server.user(TestApp.USER).setting("profile.todo_sync_enable", "1", Blocks.LOCKED);
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.linear_todo).performClick();
		app.idle();
		ToDoListFragment list = (ToDoListFragment) ((FragmentActivity) desktop).getSupportFragmentManager().findFragmentById(R.id.container);
		list.getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		app.waitFor(() -> list.getListAdapter().getCount() == rows);
		return list;
	}

	/** Taps the list's row of that subject and shows the to-do it opens */
	public static ToDoViewActivity open(TestApp app, ToDoListFragment list, String subject) throws Exception {
		int row = subjects(list.getListView()).indexOf(subject);
		list.getListView().performItemClick(null, row, list.getListAdapter().getItemId(row));
		ToDoViewActivity view = app.next(ToDoViewActivity.class);
		app.waitFor(() -> text(view, R.id.tvSubject).length() > 0);
		return view;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a date field of the form and sets that day in its picker */
	public static void pickDate(TestApp app, View field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** Taps a time field of the form and sets that time in its picker */
	public static void pickTime(TestApp app, View field, int hour, int minute) {
		field.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** The subjects of the list's rows, top down */
	public static List<String> subjects(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			subjects.add(((ToDoItem) adapter.getItem(i)).getSubject());
		}
		return subjects;
	}
}
