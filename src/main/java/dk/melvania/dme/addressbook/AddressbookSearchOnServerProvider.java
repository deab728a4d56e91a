/*
 * Searches the server's global address book for contacts matching a template contact. load builds
 * an XML query from the template's non-empty fields and posts it to the service URL plus
 * "/search". It parses the reply into contacts, records them in the email history provider, and
 * returns them.
 */
package dk.melvania.dme.addressbook;

import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.DmeHttpParamXmlSax;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressbookSearchOnServerProvider {
	public List<Addressbook> load(Addressbook contactSearchCriteria){
		AddressbookSaxHandler handler = new AddressbookSaxHandler();
		// The reply wraps its contacts in "result" and each contact in "contact", so the handler
		// is retagged from the collection defaults.
		handler.itemsTagName = "result";
		handler.items.tagNameCreate = "contact";
		WebMethod webMethod = new WebMethod();
		DmeLogger.userlogTime("Global Addressbook search");
		DmeHttpParamXmlSax xmlData = webMethod.executeSax(ServerUrl.getServerUrl() + "/search", getRequest(contactSearchCriteria), true, handler);
		// An empty result still parses into one blank contact, so a single item combined with the
		// raw reply starting with an empty contact element is treated as no matches.
		if(
			(handler.items.createList.size() == 1) && 
			(!StringUtil.isNullOrEmpty(xmlData.xmlData)) && 
			xmlData.xmlData.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><result><contact/>")
		)
			return new ArrayList<Addressbook>();
		// Found contacts go into the email history with a timestamp set a fixed offset before now.
		G.instance.getEmailHistoryProvider().addAndSaveAddressbook(handler.items.createList, System.currentTimeMillis()-25920000000L, false);
		return handler.items.createList;
	}
	
	/**
	 * Only firstName, email, department, country, title and phone are sent, and emailAddr is only
	 * logged. The query asks for a single page of up to 100 rows.
	 */
	private String getRequest(Addressbook contactSearchCriteria){
		Log.e("AddressbookSearchOnServerProvider", "getRequest (1) : " + contactSearchCriteria.email);
		Log.e("AddressbookSearchOnServerProvider", "getRequest (2) : " + contactSearchCriteria.emailAddr);
		StringBuffer s = new StringBuffer();
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		s.append("<query>");
			s.append("<criteria>");
				s.append("<contact>");
					XmlUtil.appendXmlTagIgnoreEmpty(s, "firstname", contactSearchCriteria.firstName);
					XmlUtil.appendXmlTagIgnoreEmpty(s, "email", contactSearchCriteria.email);
					XmlUtil.appendXmlTagIgnoreEmpty(s, "department", contactSearchCriteria.department);
					XmlUtil.appendXmlTagIgnoreEmpty(s, "country", contactSearchCriteria.country);
					XmlUtil.appendXmlTagIgnoreEmpty(s, "title", contactSearchCriteria.title);
					XmlUtil.appendXmlTagIgnoreEmpty(s, "phone", contactSearchCriteria.phone);
				s.append("</contact>");
			s.append("</criteria>");
			s.append("<returnparams>");
				s.append("<page rowsonpage='100'/>");
			s.append("</returnparams>");
		s.append("</query>");
		return s.toString();
	}
}
