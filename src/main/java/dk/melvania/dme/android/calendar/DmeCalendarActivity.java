/*
 * Base behaviour shared by the calendar screens: the selected date, the options menu, switching
 * views, creating meetings and swipe navigation. selectedDateTime comes from the "SelectedDate"
 * intent extra, or is the current time when that extra is absent. Each view switch passes this
 * date to the target screen under the same extra, finishes the current screen and stores the new
 * view code under "CALENDAR_LAST_VIEW". Subclasses supply goToDate, goToNext and goToPrevious,
 * which goToToday and CalendarGestureListener call.
 */
package dk.melvania.dme.android.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.ui.CalendarEventListActivity;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;

import org.joda.time.DateTime;

import roboguice.inject.InjectExtra;

/**
 * Common base class for the calendar view activities.
 */
public abstract class DmeCalendarActivity extends DmeActivity
{
    /**
     * Dialog ids and view codes are separate sets that reuse the same numbers (SHOW_DATE_PICKER
     * and VIEW_MONTH are both 0). Only the VIEW_ codes are stored in preferences.
     */
    public static final int VIEW_DIALOG = 1;
    public static final int SHOW_DATE_PICKER = 0;
    public static final int VIEW_DAY = 2;
    public static final int VIEW_MONTH = 0;
    public static final int VIEW_WEEK = 1;
    public static final int VIEW_EVENTS = 3;


    /**
     * Subclasses change this while the user navigates, and the view-switch methods forward its
     * current value.
     */
    @InjectExtra(value = "SelectedDate", optional = true)
    protected DateTime      selectedDateTime = new DateTime();

    /**
     * The calendar's own screens show the view buttons, which their layouts hide in the desktop.
     */
    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        // Runs after each setContentView, so every subclass layout must contain a view with this
        // id.
        findViewById(R.id.calendar_top_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.calendar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Compared part by part as numbers: the import entry is shown only while the stored server
        // version is below "3.6", so "3.10" hides it. The reset entry is always hidden.
        if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 3, 6)) {
            menu.findItem(R.id.menu_import_calendar).setVisible(false);
        }
        else {
            menu.findItem(R.id.menu_import_calendar).setVisible(true);
        }
        menu.findItem(R.id.menu_reset).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_sync:
            synchronise();
            return true;            
        case R.id.menu_reset:
            G.instance.getCommandHandler().invokeCommandFromUI(2003);
            return true;
        case R.id.menu_today:
            goToToday();
            return true;
        case R.id.menu_import_calendar:
            G.instance.getCommandHandler().invokeCommandFromUI(2038);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a calendar synchronisation.
     */
    protected void synchronise()
    {
        G.instance.getCommandHandler().invokeCommandFromUI(2034);
    }
    
    protected void goToToday() 
    {
        // Passes the current date and time; each subclass decides how to show it through goToDate.
        goToDate(new DateTime());
    }
    
    protected abstract void goToDate(DateTime moveToDate);

    /**
     * Go to the next day/week 
     * @param view
     */
    public abstract void goToNext(View view);

    /**
     * Go to the previous day/week
     * @param view
     */
    public abstract void goToPrevious(View view);

    /**
     * Change to CalendarMonthView
     * 
     * @param view
     */
    public void onShowMonths(View view)
    {
        Intent intent = new Intent(this, CalendarMonthViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);

        // finish only ends this screen after the current call returns, so the new screen starts
        // from it and the preference is still written below.
        finish();
        setLastView(VIEW_MONTH);
    }

    /**
     * Change to CalendarWeekView
     * 
     * @param view
     */
    public void onShowWeeks(View view)
    {
        Intent intent = new Intent(this, CalendarWeekViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);

        finish();
        setLastView(VIEW_WEEK);
    }

    /**
     * Change to CalendarDayView
     * 
     * @param view
     */
    public void onShowDays(View view)
    {
        Intent intent = new Intent(this, CalendarDayViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);

        finish();
        setLastView(VIEW_DAY);
    }

    /**
     * Change to CalendarEventListView
     * 
     * @param view
     */
    public void onShowEvents(View view)
    {
        Intent intent = new Intent(this, CalendarEventListActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);
        finish();
        setLastView(VIEW_EVENTS);
    }
    
    private void setLastView(int view)
    {
        // commit writes the preference synchronously before returning.
        DmePreferences.getDmePreferences()
                        .edit()
                        .putInt("CALENDAR_LAST_VIEW", view)
                        .commit();
    }

    protected void createMeeting(DateTime startDateTime)
    {
        // Until the SyncInitCalendar setting is true, a message is shown instead of opening the
        // composer. Otherwise the composer gets the start time under "SelectedDate".
        if(!G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
            G.instance.getUserNotification().displayMessage(DmeCalendarActivity.this, "", GApp.instance.getString(R.string.qtn_G_MSG_NEED_INITIAL_SYNC_FIRST));
        } else {
            Intent intent = new Intent(DmeCalendarActivity.this, MeetingComposerActivity.class);
            intent.putExtra("SelectedDate", startDateTime);
            startActivity(intent);
        }
    }
    
    public class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private Context context;

        /**
         * GestureDetector reports velocities in pixels per second.
         */
        private static final float MIN_HORIZONTAL_VELOCITY = 300;

        public CalendarGestureListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onFling(MotionEvent e, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;
            // A fling counts only when it is faster than 300 horizontally and its horizontal speed
            // is more than twice its vertical speed. For example, vx -800 and vy 300 goes to the
            // next period (600 < 800), while vx 500 and vy 300 is ignored. A positive vx, with the
            // finger moving right, goes to the previous period.
            if (Math.abs(velocityX) > MIN_HORIZONTAL_VELOCITY && (Math.abs(velocityY) * 2) < Math.abs(velocityX)) {
                if (velocityX > 0) {
                    goToPrevious(null);
                }
                else {
                    goToNext(null);
                }
                result = true;
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Disable scrolling if in month view
            if (context instanceof CalendarMonthViewActivity) {
                // Reporting the scroll as handled makes GestureTouchListener consume it, so a
                // month view's scroll view would not scroll.
                return true;
            }
            else {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }
    }
}
