package dk.melvania.dme.android.ui.desktop;

import android.support.v4.app.Fragment;

import dk.melvania.dme.android.addressbook.ui.widget.SecureContactListFragment;
import dk.melvania.dme.android.calendar.fragment.BookingListFragment;
import dk.melvania.dme.android.calendar.fragment.CalendarDayViewFragment;
import dk.melvania.dme.android.calendar.fragment.CalendarMonthViewFragment;
import dk.melvania.dme.android.calendar.fragment.CalendarWeekViewFragment;
import dk.melvania.dme.android.email.listing.ui.fragments.EmailListFragment;
import dk.melvania.dme.android.filebrowser.AttachmentsFragment;
import dk.melvania.dme.android.todo.ui.widget.ToDoListFragment;
import dk.melvania.dme.android.ui.settings.MoreFragment;

/**
 * Keeps the one instance of each desktop tab fragment and the fragment shown at the moment. Each
 * getter creates its fragment on first use and returns the same instance afterwards, so the
 * desktop can compare fragments by reference.
 */
public class DesktopFragmentManager {

	private static DesktopFragmentManager instance;

	private EmailListFragment inboxFragment;
	private CalendarMonthViewFragment calendarMonthFragment;
	private CalendarDayViewFragment calendarDayFragment;
	private CalendarWeekViewFragment calendarWeekFragment;
	private AttachmentsFragment attachmentsFragment;
	private SecureContactListFragment contactFragment;
	private MoreFragment moreFragment;
	private ToDoListFragment toDoFragment;
	private BookingListFragment bookingFragment;

	private Fragment currentFragment;

	private DesktopFragmentManager() {
	}

	public static synchronized DesktopFragmentManager getInstance() {
		if (instance == null) {
			instance = new DesktopFragmentManager();
		}
		return instance;
	}

	public synchronized EmailListFragment getInboxFragment() {
		if (inboxFragment == null)
			inboxFragment = new EmailListFragment();
		return inboxFragment;
	}

	public synchronized CalendarMonthViewFragment getCalendarMonthFragment() {
		if (calendarMonthFragment == null)
			calendarMonthFragment = new CalendarMonthViewFragment();
		return calendarMonthFragment;
	}

	public synchronized CalendarDayViewFragment getCalendarDayFragment() {
		if (calendarDayFragment == null)
			calendarDayFragment = new CalendarDayViewFragment();
		return calendarDayFragment;
	}

	public synchronized CalendarWeekViewFragment getCalendarWeekFragment() {
		if (calendarWeekFragment == null)
			calendarWeekFragment = new CalendarWeekViewFragment();
		return calendarWeekFragment;
	}

	public synchronized AttachmentsFragment getAttachmentsFragment() {
		if (attachmentsFragment == null)
			attachmentsFragment = new AttachmentsFragment();
		return attachmentsFragment;
	}

	public synchronized SecureContactListFragment getContactFragment() {
		if (contactFragment == null)
			contactFragment = new SecureContactListFragment();
		return contactFragment;
	}

	public synchronized MoreFragment getMoreFragment() {
		if (moreFragment == null)
			moreFragment = new MoreFragment();
		return moreFragment;
	}

	public synchronized ToDoListFragment getToDoFragment() {
		if (toDoFragment == null)
			toDoFragment = ToDoListFragment.newInstance();
		return toDoFragment;
	}

	public synchronized BookingListFragment getBookingFragment() {
		if (bookingFragment == null)
			bookingFragment = new BookingListFragment();
		return bookingFragment;
	}

	public synchronized void SetCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	public synchronized Fragment GetCurrentFragment() {
		return currentFragment;
	}
}
