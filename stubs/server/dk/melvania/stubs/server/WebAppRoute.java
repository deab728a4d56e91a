/*
 * Part of the DME server stand-in: the web apps the gateway launches in the AppBox, at the user's
 * gateway entry point (setting profile.g_on_entry_point) and below it (?app=name). A GET answers
 * the signed-in user's page of that app: its script reaches the DME plugins through the AppBox's
 * JavaScript bridge, dmeBridge.exec(service, action, argsJson, callbackId), which answers the
 * plugin's result as JSON.
 */
package dk.melvania.stubs.server;

import java.nio.charset.StandardCharsets;

public class WebAppRoute implements DmeServer.Route {
	@Override
	public DmeServer.Response handle(DmeServer.Request request) {
		String app = request.query.getOrDefault("app", "launch pad");
		String page = "<!DOCTYPE html><html><head><title>" + app + " of " + request.user.name + "</title>"
				+ "<script>function dme(service, action, args) {"
				+ " return JSON.parse(dmeBridge.exec(service, action, JSON.stringify(args), 'cb' + Date.now())); }"
				+ "</script></head><body><h1>" + app + "</h1></body></html>";
		DmeServer.Response response = new DmeServer.Response();
		response.contentType = "text/html;charset=utf-8";
		response.body = page.getBytes(StandardCharsets.UTF_8);
		return response;
	}
}
