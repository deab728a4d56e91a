/*
 * Searches e-mails on the server's genericsearch endpoint and turns the reply into Email objects.
 * load builds criteria from EmailSearchData, requests header fields for up to 100 records and
 * saves the results into the e-mail history. loadById requests every field of one record, then
 * reads its tags. Both methods send hand-built XML through WebMethod and parse the returned record
 * elements with readData.
 */
package dk.melvania.dme.email;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmailSearchOnServerProvider {

	/**
	 * Wraps one criterion as a name/value pair inside a group element. getParam("stringparam",
	 * "text", "invoice") gives <stringparam>, then name and value tags from XmlUtil, then
	 * </stringparam>.
	 */
	private String getParam(String groupName, String paramName, String paramValue) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<"+groupName+">");
		XmlUtil.appendXmlTag(stringbuffer, "name", paramName);
		XmlUtil.appendXmlTag(stringbuffer, "value", paramValue);
		stringbuffer.append("</"+groupName+">");
		return stringbuffer.toString();
	}

	public List<Email> load(EmailSearchData searchdata) {
		StringBuffer stringbuffer = new StringBuffer();
		try {
			ArrayList<String> arraylist = this.getCriteriaParams(searchdata);
			stringbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			stringbuffer.append("<request>");
			stringbuffer.append("<engine_id>" + getEngineId() + "</engine_id>");
			// Paging starts at record 1 and asks for 100 records, which matches the max_records
			// cap in the select block.
			XmlUtil.appendXmlTag(stringbuffer, "start_of_records", 1);
			XmlUtil.appendXmlTag(stringbuffer, "number_of_records", 100);
			stringbuffer.append("<select>");
			XmlUtil.appendXmlTag(stringbuffer, "max_records", 100L);
			stringbuffer.append("<criteria>");
			for (String criteriaParam : arraylist) {
				stringbuffer.append(criteriaParam);
			}
			stringbuffer.append("</criteria>");
			stringbuffer.append("</select>");
			stringbuffer.append("<returnparams><param>headerinfo</param></returnparams>");
			stringbuffer.append("</request>");

			DmeLogger.userlogTime("Search e-mails on server");
			WebMethod webmethod = new WebMethod();
			Document doc = webmethod.execute(ServerUrl.getServerUrl() + "/genericsearch", stringbuffer.toString()).doc;
			List<Email> lstEmail = this.readData(doc);
			// Found e-mails are kept in the history for 300 days
			G.instance.getEmailHistoryProvider().addAndSaveEmail(lstEmail, System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 300), false);
			return lstEmail;
		}
		finally {
			stringbuffer.setLength(0);
		}
	}

	private List<Email> readData(Document doc) {
		final ArrayList<Email> arraylist = new ArrayList<Email>();
		// Each record element becomes one Email, in document order; a reply with no records gives
		// an empty list.
		NodeList nodeList = doc.getElementsByTagName("record");
		int nodeListLength = nodeList.getLength();
		for(int nodeListIndex = 0; nodeListIndex < nodeListLength; nodeListIndex++)
		{
			Node node = nodeList.item(nodeListIndex);
			Email email = new Email();
			for (int j = 0; j < node.getChildNodes().getLength(); j++)
			{
				String value;

				Node node1 = node.getChildNodes().item(j);
				// record_id holds its text directly. Every other child is expected to be a field
				// whose first child wraps the key text and whose next sibling wraps the value.
				if (node1.getNodeName().equals("record_id"))
				{
					email.setDmeId(node1.getFirstChild().getNodeValue());
				}
				else
				{
					String key = node1.getFirstChild().getFirstChild().getNodeValue();
					Node node2 = node1.getFirstChild().getNextSibling().getFirstChild();
					// A value element with no child gives an empty string rather than null.
					if (node2 != null)
					{
						value = StringUtil.nullToEmpty(node2.getNodeValue());
					}
					else
					{
						value = "";
					}
					if (key.equals("hasAttachments"))
					{
						// The flag carries no attachment details, so a value of 1 adds one empty
						// Attachment to mark the e-mail; any other value adds none.
						if ("1".equals(value))
						{
							email.getAttachments().add(new Attachment());
						}
					}
					else
					{
						email.readServerResponse(key, value);
					}
				}
			}
			arraylist.add(email);
		}
		return arraylist;
	}

	private ArrayList<String> getCriteriaParams(EmailSearchData searchdata) {
		// A criterion is added only when it is set: a date of 0, an empty string or
		// SEARCH_FIELD_ANY means no filter. For example, a set after date and text invoice, with
		// everything else empty or ANY, give two params: a start dateparam and a text stringparam.
		ArrayList<String> arraylist = new ArrayList<String>();
		if (!StringUtil.isNullOrEmpty(searchdata.folderId) && !EmailFolderType.isGeneralFolder(searchdata.folderId)) {
			// The recursive flag is sent only for a non-empty folder id that EmailFolderType does
			// not count as general.
			arraylist.add(this.getParam("booleanparam", "recursivesearch", searchdata.recursiveSearch ? "1" : "0"));
		}
		if (searchdata.after != 0L) {
			arraylist.add(this.getParam("dateparam", "start", "" + DateTimeUtil.FORMATTER_YYYY_MM_DD.format(searchdata.after)));
		}
		if (searchdata.before != 0L) {
			arraylist.add(this.getParam("dateparam", "end", DateTimeUtil.FORMATTER_YYYY_MM_DD.format(searchdata.before)));
		}
		if (!StringUtil.isNullOrEmpty(searchdata.text)) {
			arraylist.add(this.getParam("stringparam", "text", "" + searchdata.text));
		}
		if (searchdata.searchField != EmailSearchData.SEARCH_FIELD_ANY) {
			arraylist.add(this.getParam("stringparam", "textfields",""+searchdata.searchField));
		}
		if (!StringUtil.isNullOrEmpty(searchdata.email)) {
			arraylist.add(this.getParam("stringparam", "person", "" + searchdata.email));
		}

		// folder_id is left out for an empty id and for the ids 0, 4 and 5, separately from the
		// general-folder check above.
		if (!StringUtil.isNullOrEmpty(searchdata.folderId) && !searchdata.folderId.equals("0") && !searchdata.folderId.equals("4") && !searchdata.folderId.equals("5")) {
			arraylist.add(this.getParam("stringparam", "folder_id",searchdata.folderId));
		}
		return arraylist;
	}

	/**
	 * @param id the record id of the e-mail to load
	 * @return e-mail, or null if none was found
	 */
	public Email loadById(String id) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		stringbuffer.append("<request>");
		stringbuffer.append("<engine_id>" + getEngineId() + "</engine_id>");
		stringbuffer.append("<datarequest>");
		stringbuffer.append("<record_ids>");
		XmlUtil.appendXmlTag(stringbuffer, "record_id", id);
		stringbuffer.append("</record_ids>");
		stringbuffer.append("</datarequest>");
		stringbuffer.append("<returnparams><param>all</param></returnparams>");
		stringbuffer.append("</request>");

		WebMethod webmethod = new WebMethod();
		DmeLogger.userlogTime("Search e-mails on server");
		Document doc = webmethod.execute(ServerUrl.getServerUrl() + "/genericsearch", stringbuffer.toString()).doc;
		List<Email> lstEmail = this.readData(doc);
		if (lstEmail.isEmpty()) {
			return null;
		}
		Email email = lstEmail.get(0);
		// Tags are read only for this single loaded e-mail, not for the results returned by load.
		email.readTags();
		return email;
	}

	/**
	 * Inserted without escaping inside engine_id in both requests.
	 */
	private String getEngineId() {
		return "myEmailSearch";
	}
}
