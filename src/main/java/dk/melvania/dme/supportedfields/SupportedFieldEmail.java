/*
 * Declares the email entry of the supported-field set: a SupportedField named "email", marked for
 * sending, with separate create, update and delete flag lists. toServerXml passes each declared
 * flag and its server name to the inherited add helper. The delete parameters are a fixed id
 * entry.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

public class SupportedFieldEmail extends SupportedField<SupportedFieldEmail.CreateUpdateDeleteList> {

	private static final long serialVersionUID = -2934954284518155867L;
	
	/**
	 * Three separate list instances keep the create, update and delete flags independent, and each
	 * flag starts false.
	 */
	public SupportedFieldEmail(List<SupportedField> owningList) {
		super(owningList);
		this.name = "email";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}

	/**
	 * This is an inner, non-static class with a private constructor. Only SupportedFieldEmail
	 * creates instances, and each is bound to its enclosing field.
	 */
	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean id;
		public boolean recipients;
		public boolean cc;
		public boolean bcc;
		public boolean sender;
		public boolean subject;
		public boolean body;
		/**
		 * Sent as htmlbody in lower case. responseType, sentDate and the other camel-case flags
		 * keep their case in their server names.
		 */
		public boolean htmlBody;
		public boolean startdatetime;
		public boolean enddatetime;
		public boolean rooms;
		public boolean resources;
		public boolean alarmdatetime;
		public boolean publicflag;
		public boolean response;
		public boolean responseType;
		public boolean location;
		public boolean ismeetingrequest;
		public boolean timezone;
		public boolean actions;
		public boolean delegee;
		public boolean attachment_name;
		public boolean attachment_id;
		public boolean attachment_size;
		
		public boolean sentDate;
		public boolean read_mark;
		public boolean sentBy;
		public boolean importance;
		public boolean encrypted;
		public boolean signed;
		public boolean compressed;
		public boolean verified;
		public boolean unverifiedSignerIds;
		public boolean folder_id;
		public boolean forwarded;
		public boolean repliedTo;
		public boolean followUp;
		public boolean referenceEmailSyncId;
		public boolean receivedDate;
		// Hides the inherited hash flag for this list.
		public boolean hash;

		private CreateUpdateDeleteList() {}

		/**
		 * Every flag declared in this class, hash included, goes through add under its own server
		 * name. Here hash resolves to the field declared in this class, not to any inherited one.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, recipients, "recipients");
			add(sb, cc, "cc");
			add(sb, bcc, "bcc");
			add(sb, sender, "sender");
			add(sb, subject, "subject");
			add(sb, body, "body");
			add(sb, htmlBody, "htmlbody");
			add(sb, startdatetime, "startdatetime");
			add(sb, enddatetime, "enddatetime");
			add(sb, rooms, "rooms");
			add(sb, resources, "resources");
			add(sb, alarmdatetime, "alarmdatetime");
			add(sb, publicflag, "publicflag");
			add(sb, response, "response");
			add(sb, responseType, "responseType");
			add(sb, location, "location");
			add(sb, ismeetingrequest, "ismeetingrequest");
			add(sb, timezone, "timezone");
			add(sb, actions, "actions");
			add(sb, delegee, "delegee");
			add(sb, attachment_name, "attachment_name");
			add(sb, attachment_id, "attachment_id");
			add(sb, attachment_size, "attachment_size");
			
			add(sb, sentDate, "sentDate");
			add(sb, read_mark, "read_mark");
			add(sb, sentBy, "sentBy");
			add(sb, importance, "importance");
			add(sb, encrypted, "encrypted");
			add(sb, signed, "signed");
			add(sb, compressed, "compressed");
			add(sb, verified, "verified");
			add(sb, unverifiedSignerIds, "unverifiedSignerIds");
			add(sb, folder_id, "folder_id");
			add(sb, forwarded, "forwarded");
			add(sb, repliedTo, "repliedTo");
			add(sb, followUp, "followUp");
			add(sb, referenceEmailSyncId, "referenceEmailSyncId");
			add(sb, receivedDate, "receivedDate");
			add(sb, hash, "hash");
		}
		
		/**
		 * Writes a fixed id parameter straight to sb without reading the id flag or any other
		 * flag.
		 */
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			sb.append("<param id=\"id\" />");
		}
	}
}
