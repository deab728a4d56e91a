package dk.melvania.dme.android.todo.ui.widget;

import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.seed;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.subjects;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ui.activity.ToDoListActivity;
import dk.melvania.dmemail.R;

/** The to-do list, from the desktop's More tab and from the View menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToDoListFragmentTest {
	private TestApp app;
	private ToDoListFragment list;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		seed(app, "A", "<subject>Call Bo</subject><priority>1</priority><status>0</status><duedatetime>2027-03-01T09:00</duedatetime>");
		seed(app, "B", "<subject>Book hall</subject><priority>2</priority><status>1</status><duedatetime>2027-01-01T09:00</duedatetime>");
		seed(app, "C", "<subject>Ask Al</subject><priority>3</priority><status>0</status><duedatetime>2027-02-01T09:00</duedatetime>");
		list = ToDoScreens.openFromDesktop(app, 3);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void theTabsShowAllPriorityAndNotCompletedToDos() throws Exception {
		assertEquals(new HashSet<String>(Arrays.asList("Book hall", "Ask Al", "Call Bo")), new HashSet<String>(subjects(list.getListView())));
		list.tabHost.setCurrentTab(1);
		assertEquals(Arrays.asList("Call Bo"), subjects(list.getListView()));
		list.tabHost.setCurrentTab(2);
		assertEquals(Arrays.asList("Ask Al", "Call Bo"), subjects(list.getListView()));
	}

	@Test
	public void sortsBySubjectAndPriorityOnTheDesktopAndInItsOwnScreen() throws Exception {
		sort(list, 0);
		assertEquals(Arrays.asList("Ask Al", "Book hall", "Call Bo"), subjects(list.getListView()));

		shadowOf(app.current).clickMenuItem(2013);
		ToDoListActivity screen = app.next(ToDoListActivity.class);
		ToDoListFragment own = (ToDoListFragment) screen.getSupportFragmentManager().findFragmentByTag(ToDoListFragment.TAG);
		app.waitFor(() -> own.getListAdapter().getCount() == 3);
		sort(own, 1);
		assertEquals(Arrays.asList("Call Bo", "Book hall", "Ask Al"), subjects(own.getListView()));
	}

	@Test
	public void aTabKeepsItsToDosAndOrderAfterAToDoIsOpened() throws Exception {
		list.tabHost.setCurrentTab(2);
		sort(list, 1);
		ToDoScreens.open(app, list, "Ask Al").onBackPressed();
		app.finishTo(list.getActivity());
		assertEquals(Arrays.asList("Call Bo", "Ask Al"), subjects(list.getListView()));
	}

	@Test
	public void aTabKeepsItsToDosWhenTheListReloads() throws Exception {
		list.tabHost.setCurrentTab(1);
		seed(app, "D", "<subject>Dig pit</subject><priority>1</priority><status>1</status><duedatetime>2027-04-01T09:00</duedatetime>");
		list.getView().findViewById(R.id.action_sync).performClick();
		app.waitForCommands();
		app.waitFor(() -> list.getListAdapter().getCount() != 1);
		assertEquals(new HashSet<String>(Arrays.asList("Call Bo", "Dig pit")), new HashSet<String>(subjects(list.getListView())));
	}

	/** Picks the sort mode in the dialog of the list's Sort menu item */
	private void sort(ToDoListFragment list, int mode) {
		android.support.v7.widget.Toolbar toolbar = list.getView().findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0);
		app.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		app.idle();
	}
}
