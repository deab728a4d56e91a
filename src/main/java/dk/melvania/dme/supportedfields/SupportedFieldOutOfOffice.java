/*
 * Declares the out-of-office entry, a SupportedField named "outOfOffice" and marked for sending.
 * Its four flags map to collaboration.oof_ server settings, and its delete parameters are a fixed
 * id entry.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

public class SupportedFieldOutOfOffice extends SupportedField<SupportedFieldOutOfOffice.CreateUpdateDeleteList> {

	private static final long serialVersionUID = -2462953524690397758L;
	
	/**
	 * Separate instances keep the create, update and delete flags independent.
	 */
	public SupportedFieldOutOfOffice(List<SupportedField> owningList) {
		super(owningList);
		this.name = "outOfOffice";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}

	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean enable;
		public boolean startDay;
		public boolean endDay;
		public boolean message;

		private CreateUpdateDeleteList() {}

		/**
		 * Server names differ from the field names. For example, enable becomes
		 * collaboration.oof_status and message becomes collaboration.oof_reply_msg.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			add(sb, enable, "collaboration.oof_status");
			add(sb, startDay, "collaboration.oof_start_date");
			add(sb, endDay, "collaboration.oof_end_date");
			add(sb, message, "collaboration.oof_reply_msg");
		}

		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			sb.append("<param id=\"id\" />");
		}
	}
}
