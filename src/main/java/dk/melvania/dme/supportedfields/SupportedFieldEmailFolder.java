/*
 * Declares the email-folder entry of the supported-field set: a SupportedField named
 * "emailfolder", marked for sending, with independent create, update and delete flag lists. Its
 * toServerXml writes each folder flag under the same name as its field.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

public class SupportedFieldEmailFolder extends
		SupportedField<SupportedFieldEmailFolder.CreateUpdateDeleteList> {

	private static final long serialVersionUID = 6583636079953841405L;
	
	public SupportedFieldEmailFolder(List<SupportedField> owningList) {
		super(owningList);
		this.name = "emailfolder";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}
	
	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean id;
		public boolean parent_id;
		/**
		 * This boolean name flag belongs to the list itself. It is separate from the enclosing
		 * field's name, which the constructor sets to "emailfolder".
		 */
		public boolean name;
		public boolean is_pseudo;
		public boolean folder_daysback;
		public boolean included_in_sync;
		public boolean included_in_mail_scan;
		public boolean headers_only;
		public boolean use_default_settings;

		private CreateUpdateDeleteList() {}

		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, parent_id, "parent_id");
			add(sb, name, "name");
			add(sb, is_pseudo, "is_pseudo");
			add(sb, folder_daysback, "folder_daysback");
			add(sb, included_in_sync, "included_in_sync");
			add(sb, included_in_mail_scan, "included_in_mail_scan");
			add(sb, headers_only, "headers_only");
			add(sb, use_default_settings, "use_default_settings");
		}

		/**
		 * Unlike the email list, deletes pass the id flag through add instead of appending a fixed
		 * parameter.
		 */
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			add(sb, id, "id");
		}
	}
}
