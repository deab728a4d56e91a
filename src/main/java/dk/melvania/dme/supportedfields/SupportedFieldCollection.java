/*
 * Holds one instance of each supported-field type and writes the enabled ones into a
 * supported_fields element. Every instance is built with the shared items list, which toServerXml
 * walks. isEnabled answers per infocenter id from the enabled flags of the matching fields.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.ArrayList;
import java.util.List;

public class SupportedFieldCollection extends DmeItemCollection<SupportedField<CreateUpdateDeleteListBase>> {
	/**
	 * Declared before the field instances because Java runs field initializers in textual order.
	 * If it were placed after them, each constructor would receive null.
	 */
	private final List<SupportedField> items = new ArrayList<SupportedField>();
	
	public final SupportedFieldEmail email = new SupportedFieldEmail(items);
	public final SupportedFieldEmailFolder emailFolder = new SupportedFieldEmailFolder(items);
	public final SupportedFieldAddressBook addressBook = new SupportedFieldAddressBook(items);
	public final SupportedFieldAddressbookSearch addressBookSearch = new SupportedFieldAddressbookSearch(items);
	public final SupportedFieldCalendar calendar = new SupportedFieldCalendar(items);
	public final SupportedFieldTodos todos = new SupportedFieldTodos(items);
	public final SupportedFieldJournal journal = new SupportedFieldJournal(items);
	public final SupportedFieldCostControl costControl = new SupportedFieldCostControl(items);
	public final SupportedFieldOutOfOffice outOfOffice = new SupportedFieldOutOfOffice(items);

	public SupportedFieldCollection() {
		this.tagName = "supported_fields";
		this.requestSequence = 2;
	}
	
	// Unknown infocenter ids count as enabled.
	public boolean isEnabled(int infocenterId) {
		// An id backed by two fields counts as enabled if either one is. For example, 1004 returns
		// true when only addressBookSearch.enabled is set. costControl and outOfOffice have no
		// case of their own.
		switch (infocenterId) {
			case 1004:
				return addressBook.enabled || addressBookSearch.enabled;
			case 1005:
				return calendar.enabled;
			case 1003:
				return email.enabled || emailFolder.enabled;
			case 1006:
				return todos.enabled;
			case 1014:
				return journal.enabled;
			default:
				return true;
		}
	}

	@Override
	public void toServerXml(StringBuffer sb) {
		List<SupportedField> sendList = new ArrayList<SupportedField>();
		for (SupportedField field : items) {
			if (field.enabled && field.sendField) {
				sendList.add(field);
			}
		}

		// When nothing qualifies, no element is written at all, not even an empty supported_fields
		// pair.
		if (sendList.isEmpty()) {
			return;
		}
		sb.append("<supported_fields>");
		for (SupportedField field : sendList) {
			field.toServerXmlCreate(sb);
		}
		sb.append("</supported_fields>");
	}

	/**
	 * Builds a bare SupportedField through its no-argument constructor, without the items list
	 * that the named fields receive.
	 */
	@Override
	public SupportedField<CreateUpdateDeleteListBase> createItem() {
		return new SupportedField<CreateUpdateDeleteListBase>();
	}
}
