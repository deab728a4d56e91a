/*
 * A DmeItemCollection of Addressbook items whose XML tag is "addressbook"; createItem supplies
 * empty contacts.
 */
package dk.melvania.dme.addressbook;

import dk.melvania.dme.data.DmeItemCollection;

public class AddressbookCollection extends DmeItemCollection<Addressbook>{
	
	public AddressbookCollection() {
		tagName = "addressbook";
	}

	@Override
	public Addressbook createItem(){
		return new Addressbook();
	}

}
