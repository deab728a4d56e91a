/*
 * Part of the DME server stand-in: the software-update download (/utility/update). It serves the
 * file a test gives the server, under the file name the server names it with (Content-Disposition),
 * without credentials, as the app fetches it.
 */
package dk.melvania.stubs.server;

public class SoftwareUpdateRoute implements DmeServer.Route {
	/** The name the file is served under */
	public volatile String fileName = "dme_android.apk";
	public volatile String contentType = "application/vnd.android.package-archive";
	/** The file; none (404) until a test gives one */
	public volatile byte[] file;

	@Override
	public DmeServer.Response handle(DmeServer.Request request) {
		if (file == null) return DmeServer.Response.status(404);
		DmeServer.Response response = new DmeServer.Response();
		response.body = file;
		response.contentType = contentType;
		response.headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		return response;
	}
}
