package dk.melvania.dme.android.todo;

import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.seed;
import static dk.melvania.dme.android.todo.ui.widget.ToDoScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dme.android.todo.ui.widget.ToDoScreens;
import dk.melvania.dmemail.R;

/** A to-do's reminder: scheduled by the sync that brings it, raised as a notification that opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToDoAlarmsManagerTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		seed(app, "A", "<subject>Renew passport</subject><description>At the town hall</description><status>0</status>"
				+ "<alarmdatetime>2030-01-02T09:30</alarmdatetime>");
		ToDoScreens.openFromDesktop(app, 1);
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void theAlarmOfASyncedToDoRaisesItsNotificationWhichOpensIt() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(2030, time.get(Calendar.YEAR));
		assertEquals(9, time.get(Calendar.HOUR_OF_DAY));

		alarm.operation.send();
		app.idle();
		Notification notification = shadowOf((NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(ToDoAlarmsManager.NOTIFICATION_ID);
		assertEquals("Renew passport", shadowOf(notification).getContentTitle().toString());
		app.start(shadowOf(notification.contentIntent).getSavedIntent());
		ToDoViewActivity view = app.next(ToDoViewActivity.class);
		app.waitFor(() -> text(view, R.id.tvSubject).equals("Renew passport"));
	}
}
