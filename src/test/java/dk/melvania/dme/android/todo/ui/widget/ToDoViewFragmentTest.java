package dk.melvania.dme.android.todo.ui.widget;

import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.seed;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.subjects;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ui.activity.ToDoCreateActivity;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.PimCollection;

/** One to-do, opened from the list: shown, completed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToDoViewFragmentTest {
	private TestApp app;
	private PimCollection todos;
	private ToDoListFragment list;
	private Activity desktop;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		todos = app.server.user(TestApp.USER).collection("todos");
		seed(app, "A", "<subject>Call Bo</subject><description>About the hall</description><priority>0</priority><status>0</status>"
				+ "<duedatetime>2027-03-01T09:00</duedatetime>");
		seed(app, "B", "<subject>Ask Al</subject><priority>2</priority><status>0</status><duedatetime>2027-04-01T09:00</duedatetime>");
		list = ToDoScreens.openFromDesktop(app, 2);
		desktop = app.current;
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void showsTheToDoMarksItCompleteAndNotAndEditsIt() throws Exception {
		ToDoViewActivity view = ToDoScreens.open(app, list, "Call Bo");
		assertEquals("Call Bo", text(view, R.id.tvSubject));
		assertEquals("About the hall", text(view, R.id.tvDescription));
		assertEquals("Normal", text(view, R.id.tvPriority));
		assertEquals("Not completed", text(view, R.id.btnCompleted));
		view.findViewById(R.id.btnCompleted).performClick();
		assertEquals("This to-do is completed.", text(view, R.id.txtCompleted));
		view.findViewById(R.id.btnCompleted).performClick();
		assertEquals("Not completed", text(view, R.id.btnCompleted));
		view.findViewById(R.id.btnCompleted).performClick();

		view.findViewById(R.id.btnEdit).performClick();
		ToDoCreateActivity form = app.next(ToDoCreateActivity.class);
		assertTrue(view.isFinishing());
		EditText subject = form.findViewById(R.id.txtSubject);
		assertEquals("Call Bo", subject.getText().toString());
		assertEquals("Normal", text(form, R.id.btnPriority));
		subject.setText("Call Bo Berg");
		shadowOf(form).clickMenuItem(1);
		app.finishTo(desktop);
		app.waitForCommands();
		assertTrue(todos.get("A"), todos.get("A").contains("Call Bo Berg"));
		assertTrue(todos.get("A"), todos.get("A").contains("<status>1</status>"));
		app.waitFor(() -> subjects(list.getListView()).contains("Call Bo Berg"));
	}

	@Test
	public void aDeletedToDoLeavesTheServerAtTheNextSync() throws Exception {
		ToDoViewActivity view = ToDoScreens.open(app, list, "Ask Al");
		assertEquals("Ask Al", text(view, R.id.tvSubject));
		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		assertTrue(view.isFinishing());
		app.finishTo(desktop);
		app.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertTrue(todos.items().containsKey("B"));

		list.getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		assertFalse(todos.items().containsKey("B"));
		assertEquals(Arrays.asList("Call Bo"), subjects(list.getListView()));
	}
}
