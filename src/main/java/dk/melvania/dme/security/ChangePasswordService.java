package dk.melvania.dme.security;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.XmlUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes the user's password on the server: POST {base}/changepassword with
 * {@code <changepassword><oldpassword/><newpassword/></changepassword>}, authenticated as the
 * logged in user. The server answers with an exception when it refuses the new password.
 */
public class ChangePasswordService {
	private static final Logger logger = Logger.getLogger(ChangePasswordService.class.getSimpleName());

	public static final String URL_SUFFIX = "/changepassword";

	public void changePassword(String newPassword) {
		StringBuffer xml = new StringBuffer();
		xml.append(XmlUtil.XMLHEAD);
		xml.append("<changepassword>");
		XmlUtil.appendXmlTag(xml, "oldpassword", G.instance.getUser().getPassword());
		XmlUtil.appendXmlTag(xml, "newpassword", newPassword);
		xml.append("</changepassword>");

		logger.log(Level.INFO, "Changing password on server");
		DmeLogger.userlogTime("Changing password");
		new WebMethod().execute(ServerUrl.getServerUrl() + URL_SUFFIX, xml.toString());
	}
}
