/*
 * Stand-in for the DME server, for tests and the start command: an HTTP server on a loopback port
 * (the JDK's com.sun.net.httpserver) that answers the paths the app calls under {root}/nam_xml/1.5
 * (and dm_xml/1.5), from what it holds in memory: its users with their passwords, each user's
 * settings profile and PIM collections, seeded by the calls a test makes at its start. What the app
 * sends (settings, created, changed and deleted items) is kept and answered at the next call.
 * Request bodies may be gzip compressed; every call needs the user's Basic auth (401 otherwise).
 * Areas add their paths with route().
 */
package dk.melvania.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class DmeServer implements Closeable {
	/** One call to the server, as a route sees it. */
	public static class Request {
		public String method;
		/** The path after the base, e.g. "/pim" */
		public String path;
		public Map<String, String> query = new LinkedHashMap<String, String>();
		public Map<String, List<String>> headers;
		public byte[] body;
		public UserState user;

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** An answer: status, body and headers. */
	public static class Response {
		public int status = 200;
		public byte[] body = new byte[0];
		public String contentType = "text/xml;charset=utf-8";
		public Map<String, String> headers = new LinkedHashMap<String, String>();
		/** The bytes of the body sent before the connection drops; -1 sends it all */
		public int sent = -1;

		public static Response xml(String xml) {
			Response response = new Response();
			response.body = xml.getBytes(StandardCharsets.UTF_8);
			return response;
		}

		public static Response status(int status) {
			Response response = new Response();
			response.status = status;
			return response;
		}
	}

	public interface Route {
		Response handle(Request request) throws Exception;
	}

	private final HttpServer http;
	private final Map<String, UserState> users = new ConcurrentHashMap<String, UserState>();
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	/** Paths answered without credentials */
	private final Set<String> open = ConcurrentHashMap.newKeySet();
	/** Every call received, as "METHOD /path", in order */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	/** The client certificates the server issues */
	public final ClientCertificate certificates = new ClientCertificate();
	/** Sent in the X-Dme-Version header of /systeminfo */
	public volatile String version = "4.4";
	/** The server address book and the contact pictures */
	public final ContactsRoute contacts = new ContactsRoute();
	/** The software-update file the server offers */
	public final SoftwareUpdateRoute softwareUpdate = new SoftwareUpdateRoute();
	/** The skin images the server offers */
	public final SkinRoute skins = new SkinRoute();

	public DmeServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::exchange);
		route("/systeminfo", new SystemInfoRoute());
		PimRoute pim = new PimRoute();
		route("/pim", pim);
		route("/commit", pim::commit);
		UserState.KINDS.put(MailCollection.NAME, MailCollection::new);
		route("/genericsearch", new MailSearchRoute());
		AttachmentRoute attachments = new AttachmentRoute();
		route("/attachment_upload", attachments::upload);
		route("/attachment_download", attachments::download);
		route("/attachment_upload_max_size", attachments::maxUploadSize);
		route(ChangePasswordRoute.PATH, new ChangePasswordRoute());
		route("/appbox", new WebAppRoute());
		UserState.KINDS.put(ServerCalendar.NAME, ServerCalendar::new);
		route("/Freetime", new FreeTimeRoute());
		RoomSearchRoute rooms = new RoomSearchRoute();
		// One path, two searches: rooms and resources (criteria rnr), or the server address book
		route("/search", request -> request.bodyText().contains("<rnr") ? rooms.handle(request) : contacts.handle(request));
		route("/contact_picture", contacts::picture);
		openRoute("/utility/update", softwareUpdate);
		route("/oof", OutOfOffice::route);
		route("/trafficlog", new TrafficLogRoute());
		openRoute(SkinRoute.PATH, skins);
		http.start();
	}

	/** The root address the app is given as its server path */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public UserState addUser(String name, String password) {
		UserState user = new UserState(name, password);
		users.put(name.toLowerCase(), user);
		return user;
	}

	public UserState user(String name) {
		return users.get(name.toLowerCase());
	}

	/** A path's route; a path ending in "/" routes every path under it */
	public void route(String path, Route route) {
		routes.put(path.toLowerCase(), route);
	}

	/** A path the server answers without credentials */
	public void openRoute(String path, Route route) {
		route(path, route);
		open.add(path.toLowerCase());
	}

	@Override
	public void close() {
		http.stop(0);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Response response;
		try {
			response = answer(exchange);
		} catch (Exception e) {
			e.printStackTrace();
			response = Response.status(500);
			response.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body, 0, response.sent < 0 ? response.body.length : response.sent);
			out.flush();
		}
	}

	private Response answer(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.headers = exchange.getRequestHeaders();
		String path = exchange.getRequestURI().getPath();
		int base = path.indexOf("_xml/1.5");
		request.path = base < 0 ? path : path.substring(base + "_xml/1.5".length());
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		try (InputStream in = exchange.getRequestBody()) {
			request.body = readAll(in);
		}
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		if (encoding != null && encoding.toLowerCase().contains("gzip") && request.body.length > 0) {
			request.body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(request.body)));
		}
		calls.add(request.method + " " + request.path);

		request.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		String key = request.path.toLowerCase();
		for (String prefix : routes.keySet()) {
			if (!routes.containsKey(key) && prefix.endsWith("/") && key.startsWith(prefix)) key = prefix;
		}
		if (request.user == null && !open.contains(key)) {
			return Response.status(401);
		}
		String terminal = exchange.getRequestHeaders().getFirst("terminal-id");
		if (request.user != null && request.user.terminalId != null && !request.user.terminalId.equalsIgnoreCase(terminal)) {
			return Response.status(400);
		}
		if (request.user != null && terminal != null) {
			request.user.commands.terminalId = terminal;
		}
		Route route = routes.get(key);
		if (route == null) {
			return Response.status(404);
		}
		Response response = route.handle(request);
		if (request.user != null) {
			certificates.answer(request, response);
			request.user.commands.deliver(response);
		}
		if (request.path.equalsIgnoreCase("/systeminfo")) {
			response.headers.put("X-Dme-Version", version);
		}
		return response;
	}

	/** The user of a "basic base64(name:password)" header, when the password is the user's */
	private UserState authenticate(String authorization) {
		if (authorization == null || !authorization.toLowerCase().startsWith("basic ")) return null;
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		if (colon < 0) return null;
		UserState user = user(pair.substring(0, colon));
		return user != null && user.password.equals(pair.substring(colon + 1)) ? user : null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
