package dk.melvania.dme.android.calendar.fragment;

import static dk.melvania.dme.calendar.Calendars.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.UserState;

/** The invitations: their count in the calendar views and their list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookingListFragmentTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void theCalendarCountsTheInvitationsAndListsThem() throws Exception {
		UserState anna = app.server.user(TestApp.USER);
		Mailbox.mail(anna, "r1", "folder_id", "1", "subject", "Board meeting", "sender", "Carl <carl@x.dk>", "sentDate", "2026-12-01T09:30",
				"ismeetingrequest", "1", "read_mark", "0");
		Mailbox.mail(anna, "r2", "folder_id", "1", "subject", "Kick-off", "sender", "Eva <eva@x.dk>", "sentDate", "2026-12-02T09:30",
				"ismeetingrequest", "1", "read_mark", "0");
		Mailbox.mail(anna, "m1", "folder_id", "1", "subject", "Lunch", "sender", "Bob <bob@x.dk>", "sentDate", "2026-12-03T09:30");
		app.loggedIn();
		// The desktop counts them as it opens, here at the next login
		app.enter(app.lock(), TestApp.USER, TestApp.PASSWORD);
		Activity desktop = app.waitForDesktop();
		app.waitFor(() -> BookingListFragment.getBooking_cnt() == 2);
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		View booking = desktop.findViewById(R.id.frameBooking);
		assertEquals(View.VISIBLE, booking.getVisibility());
		assertEquals("2", ((TextView) desktop.findViewById(R.id.numberOfBooking)).getText().toString());

		booking.performClick();
		app.idle();
		ListView invitations = desktop.findViewById(android.R.id.list);
		app.waitFor(() -> invitations.getChildCount() == 2);
		String shown = shown(invitations);
		assertTrue(shown, shown.contains("Board meeting") && shown.contains("Kick-off") && !shown.contains("Lunch"));
		invitations.performItemClick(invitations.getChildAt(0), 0, 0);
		app.next(MeetingRequestViewerActivity.class);
	}

	/** The calendar tab's count of invitations, or "" when it hides it */
	private String count(Activity desktop) {
		desktop.findViewById(R.id.linear_calendar).performClick();
		app.idle();
		return desktop.findViewById(R.id.frameBooking).getVisibility() != View.VISIBLE ? ""
				: ((TextView) desktop.findViewById(R.id.numberOfBooking)).getText().toString();
	}

	@Test
	public void theCountFollowsTheMailSyncs() throws Exception {
		UserState anna = app.server.user(TestApp.USER);
		Mailbox.mail(anna, "r1", "folder_id", "1", "subject", "Board meeting", "ismeetingrequest", "1");
		Mailbox.mail(anna, "r2", "folder_id", "1", "subject", "Kick-off", "ismeetingrequest", "1");
		Activity desktop = app.loggedIn();
		// the first login's import counts
		assertEquals("2", count(desktop));
		// and so does the next mail sync
		Mailbox.mail(anna, "r3", "folder_id", "1", "subject", "Review", "ismeetingrequest", "1");
		desktop.findViewById(R.id.linear_mailbox).performClick();
		app.idle();
		Mailbox.sync(app, desktop);
		assertEquals("3", count(desktop));
	}
}
