/*
 * A SAX handler that parses server XML into a fresh AddressbookCollection.
 */
package dk.melvania.dme.addressbook;

import dk.melvania.dme.data.DmeSaxHandler;

public class AddressbookSaxHandler extends DmeSaxHandler<Addressbook, AddressbookCollection> {

	public AddressbookSaxHandler() {
		super(new AddressbookCollection());
	}
		
}
