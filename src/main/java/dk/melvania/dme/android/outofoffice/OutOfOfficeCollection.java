package dk.melvania.dme.android.outofoffice;

import dk.melvania.dme.data.DmeItemCollection;

/**
 * Out-of-office replies are read under the "outOfOffice" XML tag, the name the supported fields
 * use.
 */
public class OutOfOfficeCollection extends DmeItemCollection<OutOfOfficeItem> {

	public OutOfOfficeCollection() {
		tagName = "outOfOffice";
	}

	@Override
	public OutOfOfficeItem createItem() {
		return new OutOfOfficeItem();
	}
}
