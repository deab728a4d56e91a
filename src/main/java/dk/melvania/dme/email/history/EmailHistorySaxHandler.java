/*
 * Binds DmeSaxHandler to a new EmailHistoryCollection for reading the history file.
 */
package dk.melvania.dme.email.history;

import dk.melvania.dme.data.DmeSaxHandler;

public class EmailHistorySaxHandler extends DmeSaxHandler<EmailHistory, EmailHistoryCollection> {
    public EmailHistorySaxHandler() {
        super(new EmailHistoryCollection());
    }
}
