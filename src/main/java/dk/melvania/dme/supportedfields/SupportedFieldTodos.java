package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

public class SupportedFieldTodos extends SupportedField<SupportedFieldTodos.CreateUpdateDeleteList> {

	private static final long serialVersionUID = 2845134794179205323L;
	
	/**
	 * Three distinct instances keep the flags of each operation independent, and all of them start
	 * false.
	 */
	public SupportedFieldTodos(List<SupportedField> owningList) {
		super(owningList);
		this.name = "todos";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}

	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean id;
		public boolean subject;
		public boolean description;
		public boolean startdatetime;
		public boolean duedatetime;
		public boolean alarmdatetime;
		public boolean status;
		public boolean publicflag;
		public boolean priority;

		private CreateUpdateDeleteList() {}
		
		/**
		 * Writes each declared flag under its own name, then hash, which this class does not
		 * declare itself.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb, id, "id");
			add(sb, subject, "subject");
			add(sb, description, "description");
			add(sb, startdatetime, "startdatetime");
			add(sb, duedatetime, "duedatetime");
			add(sb, alarmdatetime, "alarmdatetime");
			add(sb, status, "status");
			add(sb, publicflag, "publicflag");
			add(sb, priority, "priority");
			add(sb, hash, "hash");
		}
		
		/**
		 * Delete parameters depend on the id flag alone. No update-parameter method is overridden
		 * in this list.
		 */
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			add(sb, id, "id");
		}
	}
}
