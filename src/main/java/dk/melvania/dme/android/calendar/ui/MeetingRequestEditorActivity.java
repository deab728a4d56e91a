/*
 * Lets the user change the privacy flag and the alarm of the email currently selected in the list
 * controller, then writes that email back through the email provider. onCreate reloads the
 * selected message by its id, and initControls copies its start, end and alarm times into Time
 * fields. initControls also turns the stored alarm into an offset from the start, and that offset
 * drives both the absolute alarm time (setAlarmTime) and the label (setAlarmLabel). Tapping the
 * alarm field opens MeetingAlarmsActivity, whose returned offset goes through the same pair of
 * methods. onSave stores the flag and the alarm millis and finishes with RESULT_OK.
 */
package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dmemail.R;

public class MeetingRequestEditorActivity extends DmeActivity {

	private dk.melvania.dme.android.email.Email meetingRequest;
	private Time mStartTime;
	private Time mEndTime;
	private Time alarmTime;
	private EditText btnAlarmDate;
	private TextView txtSubject;
	private CheckBox chbPrivate;
	private Button save_btn;
	/**
	 * Same Time object as alarmTime once onCreate has run, so writes made through either name are
	 * seen through the other.
	 */
	private Time mAlarmTime;

	private static final int REQUEST_ALARM_SETTING_CODE = 3;
	/**
	 * Extra key under which the alarm picker's result carries the chosen offset in milliseconds.
	 */
	private static final String MEETING_ALARM_VALUE = "AlARM_VALUE";
	private static final long DAYS = (1000 * 60 * 60 * 24);
	private static final long HOURS = (1000 * 60 * 60);
	private static final long MINUTES = 1000 * 60;
	/**
	 * NONE and ON_DATE_OF_EVENT are sentinels of 0 and 1 ms. They cannot clash with the real
	 * offsets, which are whole minutes or more.
	 */
	private static final long NONE = 0;
	private static final long ON_DATE_OF_EVENT = 1;
	private static final long ALARM_NONE = 0;
	private static final long ALARM_ON_DAY = 1;
	private static final long ALARM_5_MINS = MINUTES * 5;
	private static final long ALARM_15_MINS = MINUTES * 15;
	private static final long ALARM_30_MINS = MINUTES * 30;
	private static final long ALARM_1_HOUR = HOURS * 1;
	private static final long ALARM_2_HOURS = HOURS * 2;
	private static final long ALARM_1_DAY = DAYS * 1;
	private static final long ALARM_2_DAYS = DAYS * 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.AppTheme);

		// Returning here skips the layout and every field setup below.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		setContentView(R.layout.meeting_request_editor);

		EmailListController controller = G.instance.getEmailListController();
		Email msg = controller.getEmail(controller.getselectedMailIndex());
		// When no email is selected, meetingRequest stays null and nothing is loaded.
		if (msg != null)
			meetingRequest = G.instance.getEmailProvider().loadById(msg.getDmeId());

		mStartTime = new Time();
		mEndTime = new Time();
		mAlarmTime = new Time();
		// Aliases the two fields, so setAlarmTime's write through alarmTime is the value onSave
		// later reads.
		alarmTime = mAlarmTime;
		initControls();
	}

	public void onSave(View view) {
		Log.e("MeetingRequestEditorActivity", "onSave() called");
		meetingRequest.publicflag = !chbPrivate.isChecked();
		// Stores an absolute time in milliseconds, or 0 when the alarm was set to NONE.
		meetingRequest.alarmDateTime = alarmTime.toMillis(false);
		G.instance.getEmailProvider().update(meetingRequest, true);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Turns an offset into an absolute alarm: NONE gives 0, ON_DATE_OF_EVENT gives the start
	 * itself, and any other value is subtracted from the start. Example: a 10:00 start with an
	 * offset of 900,000 gives 09:45.
	 */
	private void setAlarmTime(long alarmTimespan)
	{
		long start = mStartTime.toMillis(true);
		long alarm = mAlarmTime.toMillis(true);

		if (alarmTimespan == NONE)
			alarm = 0;
		else if (alarmTimespan == ON_DATE_OF_EVENT)
			alarm = start;
		else
			alarm = start - alarmTimespan;

		alarmTime.set(alarm);
	}

	/**
	 * Picks the label by matching the offset exactly against the nine preset spans.
	 */
	private void setAlarmLabel(TextView view, long alarmTimespan)
	{
		String noneText = getString(R.string.qtn_none);
		String onDay = getString(R.string.OnDateOfEvent);
		String before = getResources().getString(R.string.Before);
		String minutes = getResources().getString(R.string.Minutes);
		String m5 = "5 " + minutes + " " + before;
		String m15 = "15 " + minutes + " " + before;
		String m30 = "30 " + minutes + " " + before;
		String hours = getResources().getString(R.string.Hour);
		String h1 = "1 " + hours + " " + before;
		String hr = getResources().getString(R.string.Hours);
		String h2 = "2 " + hr + " " + before;
		String days = getResources().getString(R.string.Day);
		String d1 = "1 " + days + " " + before;
		String dr = getResources().getString(R.string.Days);
		String d2 = "2 " + dr + " " + before;

		if (alarmTimespan == ALARM_NONE)
			view.setText(noneText);
		else if (alarmTimespan == ALARM_ON_DAY)
			view.setText(onDay);
		else if (alarmTimespan == ALARM_5_MINS)
			view.setText(m5);
		else if (alarmTimespan == ALARM_15_MINS)
			view.setText(m15);
		else if (alarmTimespan == ALARM_30_MINS)
			view.setText(m30);
		else if (alarmTimespan == ALARM_1_HOUR)
			view.setText(h1);
		else if (alarmTimespan == ALARM_2_HOURS)
			view.setText(h2);
		else if (alarmTimespan == ALARM_1_DAY)
			view.setText(d1);
		else if (alarmTimespan == ALARM_2_DAYS)
			view.setText(d2);
		else
		// add default 15 minutes to old meetings with alarm invalid time
		{
			// An offset matching no preset, such as 20 minutes (1,200,000), is replaced by 15
			// minutes. The recursive call then matches ALARM_15_MINS, so it stops after one level.
			long DEFAULT = ALARM_15_MINS;
			setAlarmTime(DEFAULT);
			setAlarmLabel(view, DEFAULT);
		}
	}

	/**
	 * Must run after onCreate has created the Time fields, because it fills them from the loaded
	 * email.
	 */
	public void initControls() {
		Log.e("MeetingRequestEditorActivity", "initControls() called");

		txtSubject = (TextView) findViewById(R.id.txtSubject);
		txtSubject.setText(meetingRequest.subject);
		chbPrivate = (CheckBox) findViewById(R.id.chbPrivacy);
		chbPrivate.setChecked(!meetingRequest.publicflag);
		btnAlarmDate = (EditText) findViewById(R.id.btnAlarmDate);

		mStartTime.set(meetingRequest.startDateTime);
		mEndTime.set(meetingRequest.endDateTime);
		mAlarmTime.set(meetingRequest.alarmDateTime);

		// The derived offset chooses both the label and a possibly corrected alarm time, so an
		// unrecognised stored alarm is changed before any save.
		final long alarmTimespan = getTimeDifference(meetingRequest.startDateTime, meetingRequest.alarmDateTime);
		setAlarmTime(alarmTimespan);
		setAlarmLabel(btnAlarmDate, alarmTimespan);

		// These three calls make the EditText act as a button: it takes no focus, accepts no
		// typing and opens the picker on click.
		btnAlarmDate.setFocusable(false);
		btnAlarmDate.setClickable(true);
		btnAlarmDate.setKeyListener(null);

		btnAlarmDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MeetingRequestEditorActivity.this, MeetingAlarmsActivity.class);
				startActivityForResult(intent, REQUEST_ALARM_SETTING_CODE);
			}
		});

		save_btn = (Button) findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSave(v);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
			switch (requestCode) {
				case REQUEST_ALARM_SETTING_CODE: {
					if (resultCode == RESULT_OK) {
						// If the extra is absent, the offset defaults to ALARM_NONE, which clears
						// the alarm.
						long alarmTimespan = data.getLongExtra(MEETING_ALARM_VALUE, ALARM_NONE);
						setAlarmTime(alarmTimespan);
						setAlarmLabel(btnAlarmDate, alarmTimespan);
					}
					break;
				}
			}
	}

	/**
	 * Returns start minus alarm in ms. Equal times map to ON_DATE_OF_EVENT (1) because 0 means no
	 * alarm, as does an alarm of 0. Example: 10:00 start and 09:45 alarm give 900,000, which is
	 * ALARM_15_MINS.
	 */
	private long getTimeDifference(long start, long alarm) {
		long d = start - alarm;
		if (alarm == 0)
			d = NONE;
		else if (start == alarm)
			d = ON_DATE_OF_EVENT;
		return d;
	}

}
