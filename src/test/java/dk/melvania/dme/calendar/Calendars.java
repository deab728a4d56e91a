package dk.melvania.dme.calendar;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;

/** Calendar test data as the server sends it, and the text a screen shows. */
public final class Calendars {
	private Calendars() {
	}

	/** An event's fields as the server sends them: a meeting of the given length */
	public static String event(String id, String subject, DateTime start, int minutes) {
		return "<id>" + id + "</id><subject>" + subject + "</subject>" + time("startdatetime", start)
				+ time("enddatetime", start.plusMinutes(minutes)) + "<type>0</type>";
	}

	/** A time field as the server writes it */
	public static String time(String tag, DateTime time) {
		return "<" + tag + ">" + time.toString("yyyy-MM-dd'T'HH:mm") + "</" + tag + ">";
	}

	/** A quick right-to-left swipe along the view's left edge, where the day views show the hours */
	public static void swipeLeft(View view) {
		long down = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 90, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, 50, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** The event's block in a day or week view's layout, or null */
	public static View block(ViewGroup layout, String subject) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (subject.equals(layout.getChildAt(i).getContentDescription())) return layout.getChildAt(i);
		}
		return null;
	}

	/** The texts of the shown text views under the view, joined by "|" */
	public static String shown(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
