package dk.melvania.dme.android.outofoffice;

import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

/**
 * The out-of-office state sent to the server: whether the auto reply is on, its period as
 * milliseconds and the reply text. The tags carry the setting names of OutOfOfficeSettings.
 */
public class OutOfOfficeItem extends DmeItem {
	private static final long serialVersionUID = -1207468325553601882L;

	public static final String TAG_STATUS = "collaboration.oof_status";
	public static final String TAG_START_DATE = "collaboration.oof_start_date";
	public static final String TAG_END_DATE = "collaboration.oof_end_date";
	public static final String TAG_REPLY_MESSAGE = "collaboration.oof_reply_msg";

	private boolean oOFEnable;
	private long oOFStartDay;
	private long oOFEndDay;
	private String replyMessage = "";

	public OutOfOfficeItem() {
		super();
		parentType = DmeItem.TYPE_OUTOFOFFICE;
	}

	public void setoOFEnable(boolean oOFEnable) {
		this.oOFEnable = oOFEnable;
	}

	public void setoOFStartDay(long oOFStartDay) {
		this.oOFStartDay = oOFStartDay;
	}

	public void setoOFEndDay(long oOFEndDay) {
		this.oOFEndDay = oOFEndDay;
	}

	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	@Override
	public void toServerXmlCreate(StringBuffer sb) {
		XmlUtil.appendXmlTag(sb, TAG_STATUS, oOFEnable);
		XmlUtil.appendXmlTag(sb, TAG_START_DATE, oOFStartDay);
		XmlUtil.appendXmlTag(sb, TAG_END_DATE, oOFEndDay);
		XmlUtil.appendXmlTag(sb, TAG_REPLY_MESSAGE, StringUtil.nullToEmpty(replyMessage));
	}

	/**
	 * The state is always sent whole, whatever the sync state, so this does not branch on it.
	 */
	@Override
	public void toServerXml(StringBuffer sb) {
		toServerXmlCreate(sb);
	}

	@Override
	public void readServerResponse(String key, String value) {
		if (key.equals(TAG_STATUS))        { oOFEnable = StringUtil.getBoolean(value); } else
		if (key.equals(TAG_START_DATE))    { oOFStartDay = StringUtil.getLong(value); } else
		if (key.equals(TAG_END_DATE))      { oOFEndDay = StringUtil.getLong(value); } else
		if (key.equals(TAG_REPLY_MESSAGE)) { replyMessage = value; } else
		{
			super.readServerResponse(key, value);
		}
	}
}
