package dk.melvania.dme.android.outofoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.melvania.dme.TestApp;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.server.OutOfOffice;

/** The out-of-office auto reply, from the desktop's More tab to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OutOfOfficeActivityTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		app.loggedIn().findViewById(R.id.linear_more).performClick();
		app.idle();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void theReplyIsSetOnWithMessageAndPeriodThenOffAndTheServerHoldsEach() throws Exception {
		Activity desktop = app.current;
		OutOfOfficeActivity screen = open();
		assertFalse(enable(screen).isChecked());
		assertEquals("Default Message", reply(screen).getText().toString());
		enable(screen).setChecked(true);
		pickDate(screen, R.id.btnOofStartDate, 2027, 6, 1);
		pickDate(screen, R.id.btnOofEndDate, 2027, 6, 14);
		reply(screen).setText("Back on 15 July");
		String period = text(screen, R.id.btnOofStartDate) + " - " + text(screen, R.id.btnOofEndDate);
		send(screen, desktop);
		OutOfOffice held = app.server.user(TestApp.USER).outOfOffice;
		assertTrue(held.enabled);
		assertEquals("Back on 15 July", held.message);
		assertEquals(1, day(held.start));
		assertEquals(14, day(held.end));

		screen = open();
		assertTrue(enable(screen).isChecked());
		assertEquals("Back on 15 July", reply(screen).getText().toString());
		assertEquals(period, text(screen, R.id.btnOofStartDate) + " - " + text(screen, R.id.btnOofEndDate));
		enable(screen).setChecked(false);
		send(screen, desktop);
		assertFalse(held.enabled);
	}

	@Test
	public void aPeriodEndingBeforeItStartsIsRefused() throws Exception {
		OutOfOfficeActivity screen = open();
		pickDate(screen, R.id.btnOofStartDate, 2027, 6, 10);
		String end = text(screen, R.id.btnOofEndDate);
		pickDate(screen, R.id.btnOofEndDate, 2027, 6, 5);
		assertEquals("The start time must be before the end time.", ShadowToast.getTextOfLatestToast());
		assertEquals(end, text(screen, R.id.btnOofEndDate));
	}

	/** Opens the screen from the More tab of the desktop in front */
	private OutOfOfficeActivity open() throws Exception {
		app.current.findViewById(R.id.btn_checkoutofoffice).performClick();
		return app.next(OutOfOfficeActivity.class);
	}

	/** Sends the form and goes back to the desktop that opened it */
	private void send(OutOfOfficeActivity screen, Activity desktop) throws Exception {
		screen.findViewById(R.id.btnOofSend).performClick();
		app.waitForCommands();
		screen.finish();
		app.finishTo(desktop);
	}

	private void pickDate(Activity screen, int button, int year, int month, int day) {
		screen.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	private static CheckBox enable(Activity screen) {
		return screen.findViewById(R.id.chkOofEnable);
	}

	private static EditText reply(Activity screen) {
		return screen.findViewById(R.id.txtOofReply);
	}

	private static String text(Activity screen, int id) {
		return ((Button) screen.findViewById(id)).getText().toString();
	}

	private static int day(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
}
