/*
 * Base for the month, week and day calendar fragments, holding the host DesktopActivity, the
 * selected date and helpers shared by subclasses. These helpers pick the sync command by server
 * version, switch views while saving the last view in preferences, and open the booking list or
 * meeting composer. Subclasses supply next, previous and goToDate, and CalendarGestureListener
 * turns horizontal flings into goToPrevious or goToNext.
 */
package dk.melvania.dme.android.calendar.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarMonthViewActivity;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;

import org.joda.time.DateTime;

public abstract class CalendarBaseFragment extends Fragment {

    /**
     * View ids passed to changeView and saved as CALENDAR_LAST_VIEW.
     */
    public static final int VIEW_MONTH = 0;
    public static final int VIEW_WEEK  = 1;
    public static final int VIEW_DAY   = 2;

    public static final int SHOW_DATE_PICKER   = 0;
    /**
     * Not assigned in this class, so openBookingList and changeView depend on a subclass setting
     * it.
     */
    protected DesktopActivity activity;

    protected Animation rotate;

    /**
     * Starts as the moment the fragment is constructed.
     */
    protected DateTime selectedDateTime = new DateTime();

    protected void synchronise(){
        SharedPreferences prefs = DmePreferences.getDmePreferences();
        String version = prefs.getString("SERVER_VERSION", "");
        // Numeric ordering per dot-separated part: "5.0" sorts before "5.1" and uses command 2034,
        // while "5.1", "5.2" and "10.0" use 2078.
        if (!GeneralSettings.isVersionAtLeast(version, 5, 1)) { // Old sync
            G.instance.getCommandHandler().invokeCommandFromUI(2034);
        } else {
            G.instance.getCommandHandler().invokeCommandFromUI(2078);
        }
    }

    protected void openBookingList(){
        activity.callBookingList();
    }

    protected void goToToday(){
        goToDate(new DateTime());
    }

    public abstract void goToNext(View view);
    public abstract void goToPrevious(View view);
    protected abstract void goToDate(DateTime date);

    protected void changeView(int view, DateTime selDay) {
        activity.onReturnedFragment(view, selDay);
        // Saved only after the activity switches; commit writes synchronously.
        setLastView(view);
    }

    private void setLastView ( int last_view ) {
        DmePreferences.getDmePreferences().edit().putInt("CALENDAR_LAST_VIEW", last_view).commit();

    }

    protected void createMeeting(DateTime date){
        // Until the initial calendar sync setting is true, a message is shown instead of the
        // composer; 100 is the request code.
        if (!G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
            G.instance.getUserNotification().displayMessage(getActivity(), "", GApp.instance.getString(R.string.qtn_G_MSG_NEED_INITIAL_SYNC_FIRST));
        } else {
            Intent intent = new Intent(getActivity(), MeetingComposerActivity.class);
            intent.putExtra("SelectedDate", date);
            startActivityForResult(intent, 100);
        }
    }

    protected class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final float MIN_HORIZONTAL_VELOCITY = 300;
        private Context context;

        public CalendarGestureListener (Context context) {
            this.context = context;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Needs horizontal speed above 300 and more than twice the vertical speed: vx=-800,
            // vy=300 gives 800>300 and 600<800, so next; vx=400, vy=250 fails because 500 is not
            // below 400.
            if ((Math.abs(velocityX)>MIN_HORIZONTAL_VELOCITY) && ((2*Math.abs(velocityY)) < Math.abs(velocityX))) {
                // A positive vx, a finger moving right, goes to the previous period.
                if (velocityX > 0) {
                    goToPrevious(null);
                } else {
                    goToNext(null);
                }

                result = true;
            }
            return result;
        }

        @Override
        public boolean onScroll(final MotionEvent start, final MotionEvent end, final float dx, final float dy) {
            // In CalendarMonthViewActivity scrolls are consumed; elsewhere the default handling
            // applies.
            if (this.context instanceof CalendarMonthViewActivity) {
                return true;
            }
            else {
                return super.onScroll(start, end, dx, dy);
            }
        }
    }
}
