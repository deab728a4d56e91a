package dk.melvania.dme.android.todo.ui.widget;

import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.pickDate;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.pickTime;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.junit.After;
import org.w3c.dom.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ui.activity.ToDoCreateActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.Xml;

/** A new to-do, from the list's "new" button to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToDoCreateFragmentTest {
	private TestApp app;
	private ToDoListFragment list;
	private Activity desktop;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		list = ToDoScreens.openFromDesktop(app, 0);
		desktop = app.current;
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void aNewToDoWithDatesPriorityAndAlarmReachesTheServer() throws Exception {
		ToDoCreateActivity form = newToDo();
		((EditText) form.findViewById(R.id.txtSubject)).setText("Order paper");
		((EditText) form.findViewById(R.id.txtDescription)).setText("A4, 5 boxes");
		pickDate(app, form.findViewById(R.id.btnStartDate), 2027, 0, 10);
		pickDate(app, form.findViewById(R.id.btnDueDate), 2027, 0, 20);
		pickDate(app, form.findViewById(R.id.btnAlarmDate), 2027, 0, 19);
		pickTime(app, form.findViewById(R.id.btnAlarmTime), 9, 30);
		form.findViewById(R.id.btnPriority).performClick();
		app.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("High", ((EditText) form.findViewById(R.id.btnPriority)).getText().toString());

		Element sent = save(form);
		assertEquals("Order paper", Xml.text(sent, "subject"));
		assertEquals("A4, 5 boxes", Xml.text(sent, "description"));
		assertTrue(Xml.text(sent, "startdatetime").startsWith("2027-01-10T"));
		assertTrue(Xml.text(sent, "duedatetime").startsWith("2027-01-20T"));
		assertTrue(Xml.text(sent, "alarmdatetime").startsWith("2027-01-19T09:30 "));
		assertEquals("1", Xml.text(sent, "priority"));
		assertEquals(Arrays.asList("Order paper"), subjects(list.getListView()));
	}

	@Test
	public void aToDoWithoutSubjectIsSavedAndSentWithoutOne() throws Exception {
		ToDoCreateActivity form = newToDo();
		((EditText) form.findViewById(R.id.txtDescription)).setText("Ring back");

		Element sent = save(form);
		assertNull(Xml.text(sent, "subject"));
		assertEquals("Ring back", Xml.text(sent, "description"));
		assertEquals(Arrays.asList(""), subjects(list.getListView()));
	}

	@Test
	public void anAlarmTimeWithoutAnAlarmDateIsForToday() throws Exception {
		ToDoCreateActivity form = newToDo();
		((EditText) form.findViewById(R.id.txtSubject)).setText("Water plants");
		pickTime(app, form.findViewById(R.id.btnAlarmTime), 9, 30);

		String alarm = Xml.text(save(form), "alarmdatetime");
		assertTrue(alarm, alarm.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T09:30 "));
	}

	private ToDoCreateActivity newToDo() throws Exception {
		list.getView().findViewById(R.id.fab).performClick();
		return app.next(ToDoCreateActivity.class);
	}

	/** Saves the form from its menu, back to the list, and returns the one to-do the server then holds */
	private Element save(ToDoCreateActivity form) throws Exception {
		shadowOf(form).clickMenuItem(1);
		assertTrue(form.isFinishing());
		app.finishTo(desktop);
		app.waitForCommands();
		app.waitFor(() -> list.getListAdapter().getCount() == 1);
		Collection<String> items = app.server.user(TestApp.USER).collection("todos").items().values();
		assertEquals(1, items.size());
		return Xml.parse("<todo>" + items.iterator().next() + "</todo>");
	}
}
