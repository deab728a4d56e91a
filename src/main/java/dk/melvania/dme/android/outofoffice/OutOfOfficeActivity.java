package dk.melvania.dme.android.outofoffice;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.android.outofoffice.settings.OutOfOfficeSettings;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows and edits the out-of-office auto reply: on or off, the first and last day, and the reply
 * text. Send stores them in OutOfOfficeSettings and queues command 1015, which sends them to the
 * server; the progress dialog (id 50) stays up until the request has been answered.
 */
public class OutOfOfficeActivity extends DmeActivity {

	/**
	 * Dismissed by the status handling once the request ended, or by WebMethod on a server error.
	 */
	public static final int DIALOG_PROGRESS = 50;

	private CheckBox chkEnable;
	private Button btnStartDate;
	private Button btnEndDate;
	private EditText txtReply;

	private long startDate;
	private long endDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
			return;
		}
		setContentView(R.layout.outofoffice);

		chkEnable = (CheckBox) findViewById(R.id.chkOofEnable);
		btnStartDate = (Button) findViewById(R.id.btnOofStartDate);
		btnEndDate = (Button) findViewById(R.id.btnOofEndDate);
		txtReply = (EditText) findViewById(R.id.txtOofReply);
		Button btnSend = (Button) findViewById(R.id.btnOofSend);

		OutOfOfficeSettings settings = G.instance.getSettings().getOutOfOfficeSettings();
		chkEnable.setChecked(settings.getSyncEnabled().getValue());
		startDate = settings.getStartDate().getMillis();
		endDate = settings.getEndDate().getMillis();
		txtReply.setText(settings.getReplyMessage().getValue());
		showDates();

		btnStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(true);
			}
		});
		btnEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(false);
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSend();
			}
		});
	}

	private void showDates() {
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
		btnStartDate.setText(DateUtils.formatDateTime(this, startDate, flags));
		btnEndDate.setText(DateUtils.formatDateTime(this, endDate, flags));
	}

	/**
	 * The period keeps its end on or after its start: a start moved past the end moves the end
	 * along, an end before the start is refused.
	 */
	private void pickDate(final boolean start) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start ? startDate : endDate);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				if (start) {
					startDate = calendar.getTimeInMillis();
					if (endDate < startDate) endDate = startDate;
				} else if (calendar.getTimeInMillis() < startDate) {
					DmeToast.makeText(OutOfOfficeActivity.this, R.string.qtn_STARTTIME_LESS_ENDTIME, true).show();
				} else {
					endDate = calendar.getTimeInMillis();
				}
				showDates();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void onSend() {
		OutOfOfficeSettings settings = G.instance.getSettings().getOutOfOfficeSettings();
		settings.getSyncEnabled().setValue(chkEnable.isChecked());
		settings.getStartDate().setValue(new Date(startDate));
		settings.getEndDate().setValue(new Date(endDate));
		settings.getReplyMessage().setValue(txtReply.getText().toString());
		settings.save();

		showDialog(DIALOG_PROGRESS);
		G.instance.getCommandHandler().invokeCommandFromUI(1015);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.qtn_oof_sending));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
