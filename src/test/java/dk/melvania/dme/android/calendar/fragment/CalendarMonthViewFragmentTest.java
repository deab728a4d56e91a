package dk.melvania.dme.android.calendar.fragment;

import static dk.melvania.dme.calendar.Calendars.event;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.calendar.Calendars;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.ServerCalendar;

/** The month view of the desktop's calendar tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarMonthViewFragmentTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private ViewSwitcher switcher() {
		return app.current.findViewById(R.id.calendar_switcher);
	}

	private GridView grid() {
		return (GridView) switcher().getCurrentView();
	}

	/** The grid cell of the date */
	private View cell(LocalDate date) {
		GridView grid = grid();
		for (int i = 0; i < grid.getCount(); i++) {
			if (grid.getItemAtPosition(i).equals(date)) return grid.getChildAt(i - grid.getFirstVisiblePosition());
		}
		throw new AssertionError("no cell " + date);
	}

	private void tap(LocalDate date) {
		GridView grid = grid();
		View cell = cell(date);
		grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
		app.idle();
	}

	/** Where the month coming in starts: 1 from the right, -1 from the left */
	private float slideFrom() {
		Animation in = switcher().getInAnimation();
		in.initialize(1, 1, 1, 1);
		in.start();
		Transformation transformation = new Transformation();
		in.getTransformation(0, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	private String heading() {
		return ((TextView) app.current.findViewById(R.id.txtDate_Subject)).getText().toString();
	}

	@Test
	public void gridMarksEventDaysSwipesToDecemberAndStepsIntoJanuary() throws Exception {
		LocalDate december = new LocalDate().withMonthOfYear(12).withDayOfMonth(1);
		LocalDate january = december.plusMonths(1);
		ServerCalendar calendar = ServerCalendar.of(app.server.user(TestApp.USER));
		// Three evenings in December, three mornings in January: more than the list shows at once
		for (int day = 2; day <= 4; day++) {
			calendar.put("d" + day, event("d" + day, "Party", december.withDayOfMonth(day * 3).toDateTime(new DateTime().withTime(18, 0, 0, 0)), 60));
			calendar.put("j" + day, event("j" + day, "Kick-off", january.withDayOfMonth(day).toDateTime(new DateTime().withTime(9, 0, 0, 0)), 60));
		}
		app.loggedIn();
		app.current.findViewById(R.id.linear_calendar).performClick();
		app.idle();

		while (!heading().startsWith("December")) {
			String shown = heading();
			Calendars.swipeLeft(grid());
			assertEquals(1f, slideFrom(), 0);
			app.waitFor(() -> !heading().equals(shown));
		}
		assertEquals(View.VISIBLE, cell(december.withDayOfMonth(9)).findViewById(R.id.exist_event).getVisibility());
		assertEquals(View.INVISIBLE, cell(december.withDayOfMonth(10)).findViewById(R.id.exist_event).getVisibility());

		tap(january.withDayOfMonth(2));
		app.waitFor(() -> heading().startsWith("January"));
		assertEquals(1f, slideFrom(), 0);
		tap(january.withDayOfMonth(2));
		String day = new DateTime(january.withDayOfMonth(2).toDate()).toString("EEEE");
		app.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return Calendars.shown(app.current.findViewById(R.id.list)).startsWith(day);
		});
	}
}
