/*
 * Declares the journal entry, named "journal", using the raw SupportedField type and setting
 * neither sendField nor the create, update and delete lists.
 */
package dk.melvania.dme.supportedfields;

import java.util.List;

public class SupportedFieldJournal extends SupportedField {

	private static final long serialVersionUID = -2743035749355526004L;
	
	public SupportedFieldJournal(List<SupportedField> owningList) {
		super(owningList);
		this.name = "journal";
	}
}
