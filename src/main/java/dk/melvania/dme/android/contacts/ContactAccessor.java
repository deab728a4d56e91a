package dk.melvania.dme.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.ui.EmailSearchActivity;

import java.util.List;

/**
 * Picks a contact from the device address book and hands its email addresses to the screen that
 * asked for it. Two generations of the contacts API exist; getInstance returns the one this device
 * uses, the same one the address book module binds.
 */
public abstract class ContactAccessor {

	/**
	 * Participant fields of the meeting composer, as it passes them to getContactsApi.
	 */
	private static final int PARTICIPANTS_REQUIRED = 111;
	private static final int PARTICIPANTS_OPTIONAL = 112;
	private static final int PARTICIPANTS_FYI = 113;

	private static ContactAccessor instance;

	public static synchronized ContactAccessor getInstance() {
		if (instance == null) {
			instance = GApp.instance.getInjector().getInstance(ContactAccessor.class);
		}
		return instance;
	}

	/**
	 * The intent that lets the user pick one contact; the result's data is the picked contact's
	 * URI.
	 */
	public abstract Intent getContactPickerIntent();

	/**
	 * Email addresses of the contact behind the picker's URI.
	 */
	protected abstract List<String> loadEmailAddresses(Uri contactUri, Context context);

	/**
	 * Reads the picked contact's email addresses and appends them to the current screen: the
	 * search field of the email search, the address field given by type in the email composer (0
	 * to, 1 cc, 2 bcc), or the participant field given by type in the meeting composer.
	 */
	public void getContactsApi(Uri contactUri, Context context, int type) {
		if (contactUri == null) {
			return;
		}
		List<String> emails = loadEmailAddresses(contactUri, context);
		if (emails.isEmpty()) {
			return;
		}
		Activity current = GApp.instance.getCurrentActivity();
		for (String email : emails) {
			if (current instanceof EmailSearchActivity) {
				((EmailSearchActivity) current).appendField(email, 0);
			} else if (current instanceof EmailComposerActivity) {
				((EmailComposerActivity) current).appendField(email, type);
			} else if (current instanceof MeetingComposerActivity) {
				MeetingComposerActivity composer = (MeetingComposerActivity) current;
				if (type == PARTICIPANTS_REQUIRED) {
					composer.setFieldReqParticipants(email + ",");
				} else if (type == PARTICIPANTS_OPTIONAL) {
					composer.setFieldOptionalParticipants(email + ",");
				} else if (type == PARTICIPANTS_FYI) {
					composer.setFieldFyiParticipants(email + ",");
				}
			}
		}
	}
}
