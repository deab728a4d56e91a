/*
 * Part of the DME server stand-in: the white-label skin images under
 * /whitelabel/android/drawable-{density}/, served without credentials as the app fetches them
 * (HEAD to ask whether one changed, then GET), each with the time it was given as Last-Modified.
 * A test may have the connection drop partway through a GET.
 */
package dk.melvania.stubs.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkinRoute implements DmeServer.Route {
	public static final String PATH = "/whitelabel/android/";

	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Long> modified = new ConcurrentHashMap<String, Long>();
	/** The bytes of an image a GET sends before the connection drops; -1 sends it all */
	public volatile int sent = -1;

	/** Gives the server an image (a compiled nine-patch PNG) of that file name, for every density */
	public void put(String fileName, byte[] png) {
		images.put(fileName, png);
		modified.put(fileName, System.currentTimeMillis());
	}

	@Override
	public DmeServer.Response handle(DmeServer.Request request) {
		String fileName = request.path.substring(request.path.lastIndexOf('/') + 1);
		byte[] image = images.get(fileName);
		if (image == null) return DmeServer.Response.status(404);
		DmeServer.Response response = new DmeServer.Response();
		response.contentType = "image/png";
		response.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				Instant.ofEpochMilli(modified.get(fileName)).atOffset(ZoneOffset.UTC)));
		if (request.method.equals("GET")) {
			response.body = image;
			response.sent = sent;
		}
		return response;
	}
}
