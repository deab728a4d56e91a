/*
 * Shows a dialog-style list of calendar reminder times, one row per distinct formatted alarm start
 * time. onCreate fills the list from the launching intent's "StartTime" extra, unless a list
 * survived a configuration change, and onNewIntent appends further alarms whose time text is not
 * already listed, then asks the alarms manager to update. The open button hands the launching
 * intent's "CalendarEvent" to DesktopActivity; both buttons, and Back or Home, cancel the calendar
 * notification and finish.
 */
package dk.melvania.dme.android.calendar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarAlarmsManager;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarReminderActivity extends Activity implements View.OnClickListener {

    private AlarmAdapter adapter;
    private ListView listView;
    private List<Appointment> appointList;
    private Button openButton;
    private Button dismissButton;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, because
        // features must be set before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        DmeActivity.disallowScreenshots(this);

        setContentView(R.layout.calendar_dialog);

        intent = getIntent();

        listView = (ListView) findViewById(R.id.appoint_list);
        openButton = (Button) findViewById(R.id.appointment_open);
        dismissButton = (Button) findViewById(R.id.appointment_dismiss);

        openButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);

        // Holds the list handed back by onRetainNonConfigurationInstance when the activity is
        // recreated, for example on rotation, so alarms added through onNewIntent are kept; on a
        // fresh start it is null and the list is rebuilt from the intent.
        appointList = ((List<Appointment>) getLastNonConfigurationInstance());
        if (appointList == null) {
            appointList = new ArrayList<Appointment>();

            // A missing "StartTime" extra defaults to 0. The time is shifted to the device time
            // zone and formatted, and this text is what onNewIntent compares to detect duplicates.
            String date = DateTimeUtil.getFriendlyTime(this, DateTimeUtil.timeToDeviceTimeZone(
                intent.getLongExtra("StartTime", 0),DateTimeUtil.getTimeZoneID()));

            Appointment appointment = new Appointment(date);
            appointList.add(appointment);
        }

        adapter = new AlarmAdapter(this, appointList);
        listView.setAdapter(adapter);
        
        GApp.instance.setCurrentActivity(this);
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        String date = DateTimeUtil.getFriendlyTime(this, DateTimeUtil.timeToDeviceTimeZone(
                newIntent.getLongExtra("StartTime", 0),DateTimeUtil.getTimeZoneID()));

        final Appointment newAppointment = new Appointment(date);

        // Check if the alarm is already visible...otherwise insert it to the view
        for (int i=0; i<appointList.size(); i++)
        {
            // Matching is by formatted text, so two alarms that show the same time count as one;
            // returning here also skips the alarm update below.
            if (date.equals(appointList.get(i).date))
                return;
        }

        // Insert the alarm to the view
        appointList.add(newAppointment);
        ((AlarmAdapter)listView.getAdapter()).notifyDataSetChanged();

        // Update all alarms
        G.instance.getCalendarAlarmsManager().updateAlarm();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns a new list holding the same appointments, which getLastNonConfigurationInstance
        // gives to the next instance.
        return new ArrayList<Appointment>(appointList);
    }

    @Override
    public void onClick(View view) {

        // Any click other than dismiss (the open button) routes to the desktop screen; CLEAR_TOP
        // with SINGLE_TOP brings an existing DesktopActivity forward instead of stacking a new
        // one.
        if (R.id.appointment_dismiss != view.getId())
        {
            final Intent notificationIntent = new Intent(this, DesktopActivity.class);
            notificationIntent.setAction("action_notification");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final Bundle bundle = new Bundle();
            // getIntent() is the intent that started this activity, so the event passed on is
            // always that first one, even after later alarms were added.
            bundle.putSerializable("open_calendar", this.getIntent().getExtras().getSerializable("CalendarEvent"));
            notificationIntent.putExtras(bundle);
            this.startActivity(notificationIntent);
        }

        // Close the notification
        GApp.instance.getNotificationManager().cancel(CalendarAlarmsManager.NOTIFICATION_ID);

        // Close this activity
        this.finish();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		GApp.instance.onActivityResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GApp.instance.onActivityPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back and Home both close the reminder and its notification; the key is still passed to
		// the superclass, whose result is returned.
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
        	GApp.instance.getNotificationManager().cancel(CalendarAlarmsManager.NOTIFICATION_ID);
        	finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy()
    {
    	
        super.onDestroy();
    }

	/**
	 * Caches a row's date TextView so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
        TextView date;
    }

    private class AlarmAdapter extends BaseAdapter {

        private List<Appointment> appointments;
        private Activity context;

        public AlarmAdapter(Context context, List<Appointment> objects) {
            this.context = (Activity) context;
            this.appointments = objects;
        }

        @Override
        public int getCount() {
            return appointments.size();
        }

        @Override
        public Object getItem(int position) {
            return appointments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list has no stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated and its holder stored as the tag; a recycled row reuses the
            // holder from its tag.
            if(row == null) {
                LayoutInflater inflater= context.getLayoutInflater();
                row = inflater.inflate(R.layout.calendar_appointment, parent, false);

                holder = new ViewHolder();
                holder.date = (TextView)row.findViewById(R.id.dtlAppointmentStartTime);

                row.setTag(holder);

            }
            else{
                holder = (ViewHolder)row.getTag();
            }

            Appointment currentAppointment = appointments.get(position);

            holder.date.setText(currentAppointment.getDate());

            return row;
        }
    }

    /**
     * Holds only the formatted time, which serves as both the row's text and its identity when
     * checking for duplicates.
     */
    private class Appointment {

        private String date;

        public Appointment(String date){
            this.date = date;
        }

        public String getDate()
        {
            return date;
        }
    }

}
