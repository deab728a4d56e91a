/*
 * Part of the DME server stand-in: /systeminfo. A GET checks the user's credentials (the route is
 * reached only with a valid Basic auth; a user who must change the password gets the server's
 * exception 2510 instead). A POST takes the phone's settings (its own info, the
 * profile settings it sends, its applications, its supported fields) and answers with the user's
 * whole profile. A setting the profile locks or hides keeps the server's value.
 */
package dk.melvania.stubs.server;

import java.util.Map;

import org.w3c.dom.Element;

public class SystemInfoRoute implements DmeServer.Route {
	@Override
	public DmeServer.Response handle(DmeServer.Request request) throws Exception {
		UserState user = request.user;
		if (request.body.length == 0) {
			if (user.mustChangePassword) {
				return Xml.exception(2510, "The password must be changed");
			}
			return DmeServer.Response.status(200);
		}
		Element root = Xml.parse(request.bodyText());
		for (Element settings : Xml.children(root, "settings")) {
			for (Element info : Xml.children(settings, null)) {
				user.phoneInfo.put(info.getNodeName(), info.getTextContent());
			}
		}
		for (Element settings : Xml.children(root, "setting")) {
			for (Element update : Xml.children(settings, "update")) {
				String name = Xml.text(update, "name");
				UserState.ProfileSetting known = user.profile.get(name);
				UserState.ProfileSetting setting = known != null && known.block != 0 ? known
						: user.setting(name, Xml.text(update, "value"), 0);
				// The profile's own limits stay; the phone's fill those it has not
				if (setting.valueMin.isEmpty() && Xml.text(update, "valuemin") != null) setting.valueMin = Xml.text(update, "valuemin");
				if (setting.valueMax.isEmpty() && Xml.text(update, "valuemax") != null) setting.valueMax = Xml.text(update, "valuemax");
			}
		}
		for (Element applications : Xml.children(root, "applications")) {
			for (Element change : Xml.children(applications, null)) {
				if (change.getNodeName().equals("delete")) user.applications.remove(Xml.text(change, "id"));
				else user.applications.put(Xml.text(change, "name"), Xml.text(change, "installed"));
			}
		}
		for (Element fields : Xml.children(root, "supported_fields")) {
			user.supportedFields = Xml.inner(fields);
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><systeminfo><setting>");
		for (Map.Entry<String, UserState.ProfileSetting> entry : user.profile.entrySet()) {
			UserState.ProfileSetting setting = entry.getValue();
			xml.append("<update>").append(Xml.tag("name", entry.getKey())).append(Xml.tag("value", setting.value))
					.append(Xml.tag("block", String.valueOf(setting.block)))
					.append(setting.valueMin.isEmpty() ? "" : Xml.tag("valuemin", setting.valueMin))
					.append(setting.valueMax.isEmpty() ? "" : Xml.tag("valuemax", setting.valueMax))
					.append("</update>");
		}
		xml.append("</setting></systeminfo>");
		return DmeServer.Response.xml(xml.toString());
	}
}
