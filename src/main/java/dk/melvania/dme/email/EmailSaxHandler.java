/*
 * Binds the generic SAX handler to Email items and gives it a new EmailCollection as its
 * container.
 */
package dk.melvania.dme.email;

import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailCollection;
import dk.melvania.dme.data.DmeSaxHandler;

public class EmailSaxHandler extends DmeSaxHandler<Email, EmailCollection> {

	public EmailSaxHandler() {
		super(new EmailCollection());
	}

}
