package dk.melvania.dme.android.calendar.ui;

import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** Rooms and resources picked into a meeting from the server's list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoomsAndResourcesListActivityTest {
	private TestApp app;
	private ServerCalendar calendar;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		calendar = ServerCalendar.of(app.server.user(TestApp.USER));
	}

	@After
	public void stop() {
		app.close();
	}

	/** Opens the list from the composer's field, once it has loaded what it shows */
	private RoomsAndResourcesListActivity open(MeetingComposerActivity composer, int field, String shows) throws Exception {
		composer.findViewById(field).performClick();
		RoomsAndResourcesListActivity list = app.next(RoomsAndResourcesListActivity.class);
		app.waitFor(() -> shown(list.getListView()).contains(shows));
		return list;
	}

	/** Taps the list's row with that name */
	private void tap(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shown(list.getChildAt(i)).startsWith(name + "|")) {
				list.performItemClick(list.getChildAt(i), i, 0);
				return;
			}
		}
		throw new AssertionError(name + " not in " + shown(list));
	}

	private int searches() {
		return Collections.frequency(app.server.calls, "POST /search");
	}

	@Test
	public void roomsAndResourcesComeFromTheServerAndArePickedIntoTheMeeting() throws Exception {
		calendar.rooms.add(new ServerCalendar.Room("harbour@corp.dk", "Harbour", "Copenhagen", 8, false));
		calendar.rooms.add(new ServerCalendar.Room("garden@corp.dk", "Garden", "Copenhagen", 4, false));
		calendar.rooms.add(new ServerCalendar.Room("river@corp.dk", "River", "Aarhus", 12, false));
		calendar.rooms.add(new ServerCalendar.Room("projector@corp.dk", "Projector", "Copenhagen", 0, true));
		app.loggedIn();
		MeetingComposerActivity composer = MeetingComposerActivityTest.newMeeting(app);

		RoomsAndResourcesListActivity rooms = open(composer, R.id.btnRooms, "River|");
		assertEquals("Copenhagen|Harbour|8|Garden|4|Aarhus|River|12|", shown(rooms.getListView()));
		((EditText) rooms.findViewById(R.id.txtSearchRoom)).setText("ha");
		app.waitFor(() -> shown(rooms.getListView()).equals("Copenhagen|Harbour|8|"));
		tap(rooms.getListView(), "Harbour");
		rooms.findViewById(R.id.btnDone).performClick();
		app.finishTo(composer);
		assertEquals("harbour@corp.dk", ((TextView) composer.findViewById(R.id.btnRooms)).getText().toString());

		// The resources come from the table the rooms' search filled; an update asks again
		int searches = searches();
		calendar.rooms.add(new ServerCalendar.Room("screen@corp.dk", "Screen", "Copenhagen", 0, true));
		RoomsAndResourcesListActivity resources = open(composer, R.id.btnResources, "Projector|");
		assertEquals(searches, searches());
		((Toolbar) resources.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_update, 0);
		app.waitFor(() -> shown(resources.getListView()).equals("Copenhagen|Projector|Screen|"));
		tap(resources.getListView(), "Screen");
		tap(resources.getListView(), "Projector");
		resources.findViewById(R.id.btnDone).performClick();
		app.finishTo(composer);
		assertEquals("projector@corp.dk,screen@corp.dk", ((TextView) composer.findViewById(R.id.btnResources)).getText().toString());
		assertTrue(searches() > searches);
	}
}
