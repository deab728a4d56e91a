/*
 * Declares the cost-control entry of the supported-field set: a SupportedField named
 * "costcontrol", marked for sending, with separate create, update and delete flag lists. Its
 * CreateUpdateDeleteList maps each boolean flag to a server setting name under the profile.cm_
 * prefix. The flags are grouped by dialling, calls, incoming, SMS, MMS and data traffic, with
 * roaming counterparts where declared. toServerXml passes every declared flag to the inherited add
 * helper, while the delete parameters ignore the flags.
 */
package dk.melvania.dme.supportedfields;

import dk.melvania.dme.sysinfo.CreateUpdateDeleteListBase;

import java.util.List;

/**
 * Parameterized with the inner list type, matching the instances the constructor stores in create,
 * update and delete.
 */
public class SupportedFieldCostControl extends
		SupportedField<SupportedFieldCostControl.CreateUpdateDeleteList> {

	private static final long serialVersionUID = -5814958704264749378L;
	
	/**
	 * Three distinct list instances keep the create, update and delete flags independent, and
	 * every flag starts false.
	 */
	public SupportedFieldCostControl(List<SupportedField> owningList) {
		super(owningList);
		this.name = "costcontrol";
		this.sendField = true;
		this.create = new CreateUpdateDeleteList();
		this.update = new CreateUpdateDeleteList();
		this.delete = new CreateUpdateDeleteList();
	}

	/**
	 * Server names in toServerXml do not always follow the Java field names. A new flag therefore
	 * needs both a field here and its own add call with the exact server name.
	 */
	public class CreateUpdateDeleteList extends CreateUpdateDeleteListBase {
		public boolean enable;
		public boolean server_type;
		/**
		 * Reported to the server under the name profile.cm_quota.
		 */
		public boolean qouta;
		public boolean balance;
		public boolean currency;
		public boolean balance_blocking_policy;
		public boolean international_prefix;
		public boolean operator_country_code;

		public boolean dial_white;
		public boolean dial_black;
		public boolean dial_black_blocking_policy;
		/**
		 * On the server side these three price flags carry a dial_ segment. For example,
		 * price_country_local becomes profile.cm_dial_price_country_local.
		 */
		public boolean price_country_local;
		public boolean price_country_default;
		public boolean price_country;

		public boolean call_total_count;
		public boolean call_free;
		public boolean roaming_dial_white;
		public boolean roaming_dial_black;
		public boolean roaming_dial_black_blocking_policy;
		public boolean roaming_price_default;

		public boolean roaming_price;
		public boolean roaming_traffic_price_country_default;
		public boolean roaming_traffic_price_country;
		public boolean call_total_price;
		public boolean incoming_white;
		public boolean incoming_black;
		public boolean incoming_black_blocking_policy;
		public boolean incoming_price;
		/**
		 * In toServerXml this flag is written between call_total_count and call_total_price, not
		 * with the incoming group it is declared beside.
		 */
		public boolean next_counter_reset_time;

		public boolean roaming_incoming_white;
		public boolean roaming_incoming_black;
		public boolean roaming_incoming_black_blocking_policy;

		public boolean sms_white;
		public boolean sms_black;
		public boolean sms_black_blocking_policy;
		public boolean sms_price_country_local;
		public boolean sms_price_default;
		public boolean sms_price_country;
		public boolean sms_free;

		public boolean roaming_sms_white;
		public boolean roaming_sms_black;
		public boolean roaming_sms_black_blocking_policy;
		public boolean roaming_sms_price_default;
		public boolean roaming_sms_price_country;
		public boolean sms_total_count;
		public boolean sms_total_price;

		public boolean mms_white;
		public boolean mms_black;
		public boolean mms_black_blocking_policy;
		public boolean mms_price_country_local;
		public boolean mms_price_default;
		public boolean mms_price_country;
		public boolean mms_free;

		public boolean roaming_mms_white;
		public boolean roaming_mms_black;
		public boolean roaming_mms_black_blocking_policy;
		public boolean roaming_mms_price_default;
		public boolean roaming_mms_price_country;
		public boolean mms_total_count;
		public boolean mms_total_price;

		public boolean traffic_price;
		public boolean traffic_free;
		public boolean traffic_total_count;
		public boolean traffic_total_price;

		private CreateUpdateDeleteList() {}

		/**
		 * Calls add exactly once for each declared flag. The order is grouped by dialling, calls,
		 * incoming, roaming, SMS, MMS and traffic rather than following the declarations. No hash
		 * entry is written by this method.
		 */
		@Override
		public void toServerXml(StringBuffer sb) {
			// The profile.cm_ prefix is written out in every name string here rather than added by
			// add. For example, enable maps to profile.cm_enable.
			add(sb, enable, "profile.cm_enable");
			add(sb, server_type, "profile.cm_server_type");
			add(sb, qouta, "profile.cm_quota");
			add(sb, balance, "profile.cm_balance");
			add(sb, currency, "profile.cm_currency");
			add(sb, balance_blocking_policy, "profile.cm_balance_blocking_policy");
			add(sb, international_prefix, "profile.cm_international_prefix");
			add(sb, operator_country_code, "profile.cm_operator_country_code");
			add(sb, dial_white, "profile.cm_dial_white");
			add(sb, dial_black, "profile.cm_dial_black");
			add(sb, dial_black_blocking_policy, "profile.cm_dial_black_blocking_policy");
			add(sb, price_country_local, "profile.cm_dial_price_country_local");
			add(sb, price_country_default, "profile.cm_dial_price_country_default");
			add(sb, price_country, "profile.cm_dial_price_country");
			add(sb, call_free, "profile.cm_call_free");
			add(sb, call_total_count, "profile.cm_call_total_count");
			add(sb, next_counter_reset_time, "profile.cm_next_counter_reset_time");
			add(sb, call_total_price, "profile.cm_call_total_price");
			add(sb, incoming_white, "profile.cm_incoming_white");
			add(sb, incoming_black, "profile.cm_incoming_black");
			add(sb, incoming_black_blocking_policy, "profile.cm_incoming_black_blocking_policy");
			add(sb, incoming_price, "profile.cm_incoming_price");
			add(sb, roaming_dial_white, "profile.cm_roaming_dial_white");
			add(sb, roaming_dial_black, "profile.cm_roaming_dial_black");
			add(sb, roaming_dial_black_blocking_policy, "profile.cm_roaming_dial_black_blocking_policy");
			add(sb, roaming_price_default, "profile.cm_roaming_price_default");
			add(sb, roaming_price, "profile.cm_roaming_price");
			add(sb, roaming_incoming_white, "profile.cm_roaming_incoming_white");
			add(sb, roaming_incoming_black, "profile.cm_roaming_incoming_black");
			add(sb, roaming_incoming_black_blocking_policy, "profile.cm_roaming_incoming_black_blocking_policy");
			// The SMS group and the MMS group each write their total count and total price right
			// after their free flag. In the declarations these totals follow the roaming flags.
			add(sb, sms_white, "profile.cm_sms_white");
			add(sb, sms_black, "profile.cm_sms_black");
			add(sb, sms_black_blocking_policy, "profile.cm_sms_black_blocking_policy");
			add(sb, sms_price_country_local, "profile.cm_sms_price_country_local");
			add(sb, sms_price_default, "profile.cm_sms_price_default");
			add(sb, sms_price_country, "profile.cm_sms_price_country");
			add(sb, sms_free, "profile.cm_sms_free");
			add(sb, sms_total_count, "profile.cm_sms_total_count");
			add(sb, sms_total_price, "profile.cm_sms_total_price");
			add(sb, roaming_sms_white, "profile.cm_roaming_sms_white");
			add(sb, roaming_sms_black, "profile.cm_roaming_sms_black");
			add(sb, roaming_sms_black_blocking_policy, "profile.cm_roaming_sms_black_blocking_policy");
			add(sb, roaming_sms_price_default, "profile.cm_roaming_sms_price_default");
			add(sb, roaming_sms_price_country, "profile.cm_roaming_sms_price_country");
			add(sb, mms_white, "profile.cm_mms_white");
			add(sb, mms_black, "profile.cm_mms_black");
			add(sb, mms_black_blocking_policy, "profile.cm_mms_black_blocking_policy");
			add(sb, mms_price_country_local, "profile.cm_mms_price_country_local");
			add(sb, mms_price_default, "profile.cm_mms_price_default");
			add(sb, mms_price_country, "profile.cm_mms_price_country");
			add(sb, mms_free, "profile.cm_mms_free");
			add(sb, mms_total_count, "profile.cm_mms_total_count");
			add(sb, mms_total_price, "profile.cm_mms_total_price");
			add(sb, roaming_mms_white, "profile.cm_roaming_mms_white");
			add(sb, roaming_mms_black, "profile.cm_roaming_mms_black");
			add(sb, roaming_mms_black_blocking_policy, "profile.cm_roaming_mms_black_blocking_policy");
			add(sb, roaming_mms_price_default, "profile.cm_roaming_mms_price_default");
			add(sb, roaming_mms_price_country, "profile.cm_roaming_mms_price_country");
			// The two roaming traffic flags are declared among the roaming call flags but are
			// written just before the traffic group.
			add(sb, roaming_traffic_price_country_default, "profile.cm_roaming_traffic_price_country_default");
			add(sb, roaming_traffic_price_country, "profile.cm_roaming_traffic_price_country");
			add(sb, traffic_price, "profile.cm_traffic_price");
			add(sb, traffic_free, "profile.cm_traffic_free");
			add(sb, traffic_total_count, "profile.cm_traffic_total_count");
			add(sb, traffic_total_price, "profile.cm_traffic_total_price");
		}

		/**
		 * Appends a fixed id parameter straight to sb without consulting any flag, so the delete
		 * list's flags have no effect on this output.
		 */
		@Override
		public void deleteParamToServerXml(StringBuffer sb) {
			sb.append("<param id=\"id\" />");
		}
	}
}
