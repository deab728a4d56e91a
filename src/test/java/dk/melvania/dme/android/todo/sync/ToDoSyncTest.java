package dk.melvania.dme.android.todo.sync;

import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dme.android.todo.ui.widget.ToDoListFragment;
import dk.melvania.dme.android.todo.ui.widget.ToDoScreens;
import dk.melvania.dme.android.ui.view.AllSyncronizeActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.UserState;

/** To-do sync: the first sync imports, a later one from the More tab's "synchronize all" screen or the server's command. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToDoSyncTest {
	private TestApp app;
	private ToDoListFragment list;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		seed(app, "A", "<subject>Buy milk</subject><status>0</status>");
		list = ToDoScreens.openFromDesktop(app, 1);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void theFirstSyncImportsAndALaterOneSendsTheChangesBothWaysAndReportsItsEnd() throws Exception {
		Activity desktop = app.current;
		ToDoViewActivity view = ToDoScreens.open(app, list, "Buy milk");
		view.findViewById(R.id.btnCompleted).performClick();
		view.findViewById(R.id.btnPrev).performClick();
		app.finishTo(desktop);
		seed(app, "B", "<subject>Pay rent</subject><status>0</status>");

		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.all_sync_container).performClick();
		AllSyncronizeActivity sync = app.next(AllSyncronizeActivity.class);
		((CheckBox) sync.findViewById(R.id.check_todo)).setChecked(true);
		sync.findViewById(R.id.txtsyncall).performClick();
		app.waitForCommands();
		app.idle();
		assertEquals(View.VISIBLE, sync.findViewById(R.id.accept_todo).getVisibility());
		assertEquals(View.GONE, sync.findViewById(R.id.progressBar_todo).getVisibility());
		String sent = app.server.user(TestApp.USER).collection("todos").get("A");
		assertTrue(sent, sent.contains("<status>1</status>"));

		app.finishTo(desktop);
		desktop.findViewById(R.id.linear_todo).performClick();
		app.waitFor(() -> list.getListAdapter().getCount() == 2);
	}

	@Test
	public void aSyncTheServerAsksForBringsItsToDos() throws Exception {
		UserState anna = app.server.user(TestApp.USER);
		seed(app, "B", "<subject>Pay rent</subject><status>0</status>");
		anna.commands.add(anna.commands.text(8));
		shadowOf(app.current).clickMenuItem(2034);
		app.waitForCommands();
		app.waitFor(() -> list.getListAdapter().getCount() == 2);
	}
}
