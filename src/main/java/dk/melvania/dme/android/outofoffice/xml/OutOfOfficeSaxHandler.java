/*
 * Binds the generic SAX handler to out-of-office items, giving it a new OutOfOfficeCollection to
 * fill while a response is parsed.
 */
package dk.melvania.dme.android.outofoffice.xml;

import dk.melvania.dme.android.outofoffice.OutOfOfficeCollection;
import dk.melvania.dme.android.outofoffice.OutOfOfficeItem;
import dk.melvania.dme.data.DmeSaxHandler;

public class OutOfOfficeSaxHandler extends DmeSaxHandler<OutOfOfficeItem, OutOfOfficeCollection> {
	
	public OutOfOfficeSaxHandler() {
		super(new OutOfOfficeCollection());
	}

}
