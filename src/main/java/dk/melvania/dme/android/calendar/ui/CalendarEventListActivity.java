package dk.melvania.dme.android.calendar.ui;

import android.app.DatePickerDialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarAlarmsManager;
import dk.melvania.dme.android.calendar.CalendarDayViewActivity;
import dk.melvania.dme.android.calendar.CalendarMonthViewActivity;
import dk.melvania.dme.android.calendar.CalendarWeekViewActivity;
import dk.melvania.dme.android.calendar.adapter.CalendarExpandableListAdapter;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.calendar.CalendarCollectionController;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Shows calendar events grouped in an expandable list. It is also the listener for its own "go to
 * date" dialog, so a picked date arrives in onDateSet.
 */
public class CalendarEventListActivity extends ExpandableListActivity implements DatePickerDialog.OnDateSetListener {

	public CalendarExpandableListAdapter adapter;
	private ExpandableListView listView;
	private DateTime selectedDateTime = new DateTime();
	private boolean firstTimeScroll = true;
	
	/**
	 * Instance of the controller, which handles the CRUD operations for calendar events
	 */
	public CalendarCollectionController controller;

	/**
	 * Called when the activity is first created. 
	 * 
	 * Does some setup and initialization, the actual display will be made in onResume
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, the method ends before the layout, list and adapter are set up.
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) { return; }
        
        setContentView(R.layout.calendar_list);
        initControls();

        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
        
        DmeActivity.disallowScreenshots(this);

    }

    /**
     * Override onResume, so it makes some initialization each time the activity goes into focus
     * (this also makes sure the init stuff is executed each time the user navigates from calendar day, week or month view to calendar event list view)
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	GApp.instance.setCurrentActivity(this);

        // Refresh the adapter's list of calendar events
        adapter.updateCalendarEventsList();

        // Expand all groups
        final int groupCount = adapter.getGroupCount();
        // Groups are expanded before scrolling because a group's flat list position counts the
        // visible children of the expanded groups above it.
        for (int i = 0; i < groupCount; i++){
            listView.expandGroup(i);
        }
        
        // Set selected date or just use current date time if no selected date has been set
        final Bundle extras = getIntent().getExtras();
        // The "SelectedDate" extra from the launching intent is applied once and then removed, so
        // a date chosen from the menu is kept when the activity comes back to the foreground.
        if (extras != null) {
        	final Object o = extras.get("SelectedDate");
        	if (o != null && o instanceof DateTime) {
        		selectedDateTime = (DateTime) o;
        	}
        	getIntent().removeExtra("SelectedDate");
        }
        
        // Cleared once an event has been opened, so returning from the composer or viewer keeps
        // the current scroll position instead of jumping back to the selected date.
        if (firstTimeScroll) {
        	scrollToDate();
        }
        
        // Clear notification if need
        G.instance.getStatus().clearSystemNotification(CalendarAlarmsManager.NOTIFICATION_ID);
        
        GApp.instance.onActivityResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	GApp.instance.onActivityPause();
    }
    

	/**
	 * Initialize all controls on the screen
	 */
	private void initControls() {
		adapter = new CalendarExpandableListAdapter( this);
		listView = getExpandableListView();
        listView.setAdapter(adapter);

        // This screen is the events view, so its own tab button is disabled and drawn as selected.
        // onShowEvents does nothing for the same reason.
        findViewById(R.id.btnEvents).setEnabled(false);
        findViewById(R.id.btnEvents).setBackgroundResource(R.drawable.top_bar_button_selected);
	}
	
	/**
	 * Handle it when a calendar event has been selected from the list - open the detailed screen for that calendar event
	 * 
	 * @param parent The parent expandable list view
	 * @param v The item which has been selected (the meeting itme)
	 * @param groupPosition The group position
	 * @param childPosition The child position
	 * @param id The id of the selected item
	 * @return true = handled         
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Each child row carries its CalendarEvent as the view tag. A row with any other tag is
		// ignored, but the click is still reported as handled.
		onOpenCalendarEvent(v.getTag());
		return true;
	}

	/**
	 * Handle it when a calendar event has been selected for viewing
	 * 
	 * @param clickedItemTag The tag of the selected item, which contains the item meeting information (the calendar event)
	 */
    private void onOpenCalendarEvent(Object clickedItemTag)
    {
        if (!(clickedItemTag instanceof CalendarEvent))
            return;

        Intent intent;
        CalendarEvent calendarEvent = (CalendarEvent)clickedItemTag;

        if (calendarEvent.syncState.isDraft())
        {
            // Send to the calendar event composer, since it's still a draft and not yet sent yet
            intent = new Intent(this, MeetingComposerActivity.class);
        }
        else
        {
            // Send to view, since it has been sent earlier and is watched for changes
            intent = new Intent(this, MeetingViewerActivity.class);
        }

        // Inform the composer/viewer what meeting/appointment has been clicked
        intent.putExtra("CalendarEvent", calendarEvent);

        // Start the new activity
        startActivity(intent);

        // Stops onResume from scrolling again when the user comes back from the opened event.
        firstTimeScroll = false;
    }
    
    
    
	// ----------------------------------------------------------------
	//      m e n u
	// ----------------------------------------------------------------
    
    /**
     * Callback of the menu - displays the menu items
     * 
     * @param menu The created menu
     * @return Whatever parent OnCreateOptionsMenu returns
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.calendar_menu, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
	   // The version parts are compared as numbers, so "3.7" and "3.10" both hide the import item.
	   // When no version is stored, the default sorts first and the item is shown.
	   if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString(
	            "SERVER_VERSION",
                ""), 3, 6)) {
          menu.findItem(R.id.menu_import_calendar).setVisible(false);
       } else {
          menu.findItem(R.id.menu_import_calendar).setVisible(true);
       }

        menu.findItem(R.id.menu_reset).setVisible(false); // menu_reset button is always hidden

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item has been selected - handles the selected item
     * 
     * @param item The selected menu item
     * @return true = handled, false = not handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	        case R.id.menu_import_calendar:
             G.instance.getCommandHandler().invokeCommandFromUI(2038);
             return true;
	        case R.id.menu_create:
	        	actionCreateMeeting(null);
	        	return true;
	        case R.id.menu_today:
	        	// Resets the selected date to now, so later view switches carry today's date.
	        	selectedDateTime = new DateTime();
		        scrollToDate();
				return true;
	        case R.id.menu_reset:
	        	G.instance.getCommandHandler().invokeCommandFromUI(2003);
	        	return true;
	        case R.id.menu_sync:
                G.instance.getCommandHandler().invokeCommandFromUI(2034);
	        	return true;
	        case R.id.menu_go_to_date:
	        	displayDatePicker();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ask the user for a date and scroll the list to this date
     */
    private void displayDatePicker() {
        // The dialog always opens on the current date, not on selectedDateTime.
        long date = System.currentTimeMillis();
    	Calendar calendar = Calendar.getInstance();
		if (date != 0) {
			calendar.setTimeInMillis(date);
		}

        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	// getInstance starts at the current time and set() changes only the date. The result keeps
    	// the current hour and minute in the default time zone. monthOfYear is 0-based in both the
    	// picker and Calendar, so March is 2.
    	final Calendar calendar = Calendar.getInstance();
    	calendar.set(year, monthOfYear, dayOfMonth);
        selectedDateTime = new DateTime(calendar.getTimeInMillis());
        scrollToDate();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
	}

    
    /**
     * Scroll so a meeting for the selected date is displayed
     */
    private void scrollToDate() {
        // -1 means the adapter has no group for that date, and the list is left where it is.
        final int groupPosition = adapter.getPositionFromDate(selectedDateTime);
        if (groupPosition != -1) {
            // The group index is packed and then turned into a flat position. setSelectionFromTop
            // with offset 0 puts that group header at the top edge.
            final int flatPos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            listView.setSelectionFromTop(flatPos, 0);
        }
    }
    

	// ----------------------------------------------------------------
	//     G U I   C A L L B A C K S
	// ----------------------------------------------------------------

    /**
     * Change the view to the monthly view (shows entire month with meetings on a large calendar), current selected date is kept
     * @param view The source view
     */
    public void onShowMonths(View view) {
        // The current activity finishes after starting the other view, so the calendar views
        // replace each other instead of stacking. The date travels as "SelectedDate", which
        // onResume reads back.
        final Intent intent = new Intent(this, CalendarMonthViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);
        finish();
    }

    /**
     * Change the view to the weekly view (shows entire week with meetings on a large calendar), current selected date is kept
     * @param view The source view
     */
    public void onShowWeeks(View view) {
        final Intent intent = new Intent(this, CalendarWeekViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);
        finish();
    }

    /**
     * Change the view to the daily view, current selected date is kept
     * @param view The source view
     */
    public void onShowDays(View view) {
        final Intent intent = new Intent(this, CalendarDayViewActivity.class);
        intent.putExtra("SelectedDate", selectedDateTime);
        startActivity(intent);
        finish();
    }
    
    /**
     * Displays the event list
     * @param view The source view
     */
    public void onShowEvents(View view) {
    }

    /**
     * Open a new empty meeting editor
     * When finished, it'll just return this calendar view = 'this'-activity
     * 
     * @param v The source view
     */
	public void actionCreateMeeting(View v) {
        // New meetings can only be created after the initial calendar sync. Otherwise the user
        // only sees a message.
        if ( G.instance.getSettings().getMain().getSyncInitCalendar().getValue() ) {
        	Intent intent = new Intent(this, MeetingComposerActivity.class);
        	// A new meeting starts at the current time, not at the selected date.
        	intent.putExtra("SelectedDate", new DateTime());
        	startActivity(intent);
        } else {
            G.instance.getUserNotification().displayMessage(this, "", GApp.instance.getString(R.string.qtn_G_MSG_NEED_INITIAL_SYNC_FIRST));
        }
	}

    /**
     * Click handler for the overflow button that DmeMenu shows when the device needs it.
     */
    public void onActionBarOverflowMenuBtnClick(View v) {
        openOptionsMenu();
    }

    /**
     * Open the Options Menu.
     *
     */
    @Override
    public void openOptionsMenu() {
        try {
            final Configuration config = getResources().getConfiguration();

            // On screens above the large size class, the whole screenLayout value is temporarily
            // replaced by SCREENLAYOUT_SIZE_LARGE while the menu opens, then restored. Other
            // screenLayout flags are also absent during that call.
            if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
                    Configuration.SCREENLAYOUT_SIZE_LARGE )
            {

                final int originalScreenLayout = config.screenLayout;
                config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                config.screenLayout = originalScreenLayout;

            } else {
                super.openOptionsMenu();
            }
        }
        catch(Exception e){
            // Any failure falls back to opening the menu with the configuration as it is.
            e.printStackTrace();
            super.openOptionsMenu();
        }
    }
}
