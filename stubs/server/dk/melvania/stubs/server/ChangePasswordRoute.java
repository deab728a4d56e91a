/*
 * Part of the DME server stand-in: /changepassword. The phone posts the user's old and new
 * password; when the old one is the user's, the new one replaces it (and a demanded change is
 * done), else the server answers its wrong-password exception.
 */
package dk.melvania.stubs.server;

import org.w3c.dom.Element;

public class ChangePasswordRoute implements DmeServer.Route {
	public static final String PATH = "/changepassword";

	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		Element root = Xml.parse(request.bodyText());
		if (!request.user.password.equals(Xml.text(root, "oldpassword"))) {
			return Xml.exception(2540, "Wrong password");
		}
		request.user.password = Xml.text(root, "newpassword");
		request.user.mustChangePassword = false;
		return DmeServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><changepassword/>");
	}
}
