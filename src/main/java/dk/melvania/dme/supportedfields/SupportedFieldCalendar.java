/*
 * Declares the calendar entry of the supported-field set: a SupportedField named "calendar" and
 * marked for sending. Its create, update and delete slots each hold a CreateUpdateDeleteList of
 * boolean flags. Each of the list's three output methods hands flags and their server names to the
 * inherited add helper, along with the caller's StringBuffer. Each method picks a different subset
 * of the flags.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

public class SupportedFieldCalendar extends SupportedField<SupportedFieldCalendar.CreateUpdateDeleteList> {

	private static final long serialVersionUID = -3520752623513968344L;
	
	/**
	 * Assigns three distinct list instances, so a flag set on the create list does not change what
	 * the update or delete list reports. Every flag starts false, as Java defaults boolean fields.
	 */
	public SupportedFieldCalendar(List<SupportedField> owningList) {
		super(owningList);
		this.name = "calendar";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}

	/**
	 * This is an inner, non-static class, so each instance is tied to the SupportedFieldCalendar
	 * that built it. The private constructor below keeps construction inside that enclosing class.
	 */
	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean id;
		public boolean subject;
		public boolean sender;
		public boolean description;
		public boolean startdatetime;
		public boolean enddatetime;
		public boolean alarmdatetime;
		public boolean type;
		public boolean publicflag;
		public boolean location;
		public boolean attachment_id;
		public boolean attachment_size;
		public boolean attachment_name;
		public boolean chair;
		public boolean ischair;
		public boolean resources;
		public boolean rooms;
		public boolean requiredparticipants;
	    public boolean optionalparticipants;
	    public boolean fyiparticipants;
	    public boolean actions;
	    
	    public boolean timezone;
	    public boolean rpt_type;
	    public boolean rpt_enddate;
	    public boolean rpt_interval;
	    public boolean rpt_occur;
	    public boolean rpt_exceptions;
	    
		/**
		 * response and comment are read by both the update and delete parameter methods, and
		 * delegee only by the update one. toServerXml reads none of these three.
		 */
		public boolean response;
		public boolean comment;
		public boolean delegee;

		private CreateUpdateDeleteList() {}

		/**
		 * Covers every flag except response, comment and delegee. It also passes hash, which is
		 * not declared in this class. sender is passed after actions rather than in declaration
		 * order.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, subject, "subject");
			add(sb, description, "description");
			add(sb, startdatetime, "startdatetime");
			add(sb, enddatetime, "enddatetime");
			add(sb, alarmdatetime, "alarmdatetime");
			add(sb, type, "type");
			add(sb, publicflag, "publicflag");
			add(sb, location, "location");
			add(sb, attachment_id, "attachment_id");
			add(sb, attachment_size, "attachment_size");
			add(sb, attachment_name, "attachment_name");
			add(sb, chair, "chair");
			add(sb, ischair, "ischair");
			add(sb, resources, "resources");
			add(sb, rooms, "rooms");
			add(sb, requiredparticipants, "requiredparticipants");
			add(sb, optionalparticipants, "optionalparticipants");
			add(sb, fyiparticipants, "fyiparticipants");
			add(sb, actions, "actions");
			add(sb, sender, "sender");
			add(sb, timezone, "timezone");
			add(sb, rpt_type, "rpt_type");
			add(sb, rpt_enddate, "rpt_enddate");
			add(sb, rpt_interval, "rpt_interval");
			add(sb, rpt_occur, "rpt_occur");
			add(sb, rpt_exceptions, "rpt_exceptions");
			add(sb, hash, "hash");
		}
		
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, response, "response");
			add(sb, comment, "comment");
		}
		
		/**
		 * Passes the same flags as toServerXml, in the same order, up to timezone. It then leaves
		 * out the rpt_ flags and hash and adds response, comment and delegee instead.
		 */
		@Override
		public void updateParamToServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, subject, "subject");
			add(sb, description, "description");
			add(sb, startdatetime, "startdatetime");
			add(sb, enddatetime, "enddatetime");
			add(sb, alarmdatetime, "alarmdatetime");
			add(sb, type, "type");
			add(sb, publicflag, "publicflag");
			add(sb, location, "location");
			add(sb, attachment_id, "attachment_id");
			add(sb, attachment_size, "attachment_size");
			add(sb, attachment_name, "attachment_name");
			add(sb, chair, "chair");
			add(sb, ischair, "ischair");
			add(sb, resources, "resources");
			add(sb, rooms, "rooms");
			add(sb, requiredparticipants, "requiredparticipants");
			add(sb, optionalparticipants, "optionalparticipants");
			add(sb, fyiparticipants, "fyiparticipants");
			add(sb, actions, "actions");
			add(sb, sender, "sender");
			add(sb, timezone, "timezone");
			add(sb, response, "response");
			add(sb, comment, "comment");
			add(sb, delegee, "delegee");
		}
	}
}
