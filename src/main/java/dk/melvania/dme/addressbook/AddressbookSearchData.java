/*
 * SearchData for contacts; the second constructor targets one device row id.
 */
package dk.melvania.dme.addressbook;

import dk.melvania.dme.email.SearchData;

public class AddressbookSearchData extends SearchData {

	public AddressbookSearchData() {
		super();
	}
	
	public AddressbookSearchData(long rowId){
		this.rowId = rowId;
	}
	
}
