/*
 * Collection of EmailHistory items under the XML tag "history", which also names the root element
 * that EmailHistoryProvider.save writes.
 */
package dk.melvania.dme.email.history;

import dk.melvania.dme.data.DmeItemCollection;

public class EmailHistoryCollection extends DmeItemCollection<EmailHistory>
{	
	public EmailHistoryCollection() {
		tagName = "history";
	}
	
	@Override
	public EmailHistory createItem() {
		return new EmailHistory();
	}
}
