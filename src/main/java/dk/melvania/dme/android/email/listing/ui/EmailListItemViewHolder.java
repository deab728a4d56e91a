/*
 * Holds the child views of one email list row, looked up once by id from the row view, so a
 * recycled row can be refilled without searching its view tree again.
 */
package dk.melvania.dme.android.email.listing.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dmemail.R;

public class EmailListItemViewHolder {
	public TextView subject, address, date, preview;
	public ImageView unread, followUp, attachments, calendar, replyed, forwarded;
	public CheckBox selected;

	/**
	 * Each field is null when the row layout lacks that id, because findViewById returns null for
	 * views it cannot find.
	 */
	public EmailListItemViewHolder(View view) {
		subject = (TextView) view.findViewById(R.id.mail_subject_text);
		address = (TextView) view.findViewById(R.id.mail_address_text);
		date = (TextView) view.findViewById(R.id.mail_date_text);
		preview = (TextView) view.findViewById(R.id.mail_preview_text);
		unread = (ImageView) view.findViewById(R.id.mail_unread_image);
		followUp = (ImageView) view.findViewById(R.id.mail_followup_image);
		attachments = (ImageView) view.findViewById(R.id.mail_attachments_image);
		calendar = (ImageView) view.findViewById(R.id.mail_calendar_image);
		replyed = (ImageView) view.findViewById(R.id.mail_reply_image);
		forwarded = (ImageView) view.findViewById(R.id.mail_forward_image);
		selected = (CheckBox) view.findViewById(R.id.mail_selected_checkbox);
	}

}
