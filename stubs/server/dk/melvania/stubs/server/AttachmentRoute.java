/*
 * Part of the DME server stand-in: /attachment_upload, /attachment_download?emailID=..&attachmentID=..
 * and /attachment_upload_max_size (the user's limit in MB, UserState.attachmentMaxUploadMb).
 * An upload posts the file as multipart form data ("attachment" part); the server keeps its bytes
 * with the user's mails (MailCollection.attachments); an attachment it holds already (one of a mail
 * it sent the phone) is kept. A download answers the bytes (404 for an attachment the server does
 * not have).
 */
package dk.melvania.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AttachmentRoute {

	public DmeServer.Response upload(DmeServer.Request request) {
		String contentType = request.headers.get("Content-Type").get(0);
		String boundary = contentType.replaceAll(".*boundary=([^;]*).*", "$1");
		byte[] body = request.body;
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
		int end = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8), start);
		if (start < 4 || end < 0) return DmeServer.Response.status(400);
		MailCollection.of(request.user).attachments.putIfAbsent(key(request), Arrays.copyOfRange(body, start, end));
		return DmeServer.Response.status(200);
	}

	public DmeServer.Response download(DmeServer.Request request) {
		byte[] bytes = MailCollection.of(request.user).attachments.get(key(request));
		if (bytes == null) return DmeServer.Response.status(404);
		DmeServer.Response response = new DmeServer.Response();
		response.body = bytes;
		response.contentType = "application/octet-stream";
		return response;
	}

	public DmeServer.Response maxUploadSize(DmeServer.Request request) {
		DmeServer.Response response = DmeServer.Response.xml(String.valueOf(request.user.attachmentMaxUploadMb));
		response.contentType = "text/plain";
		return response;
	}

	private static String key(DmeServer.Request request) {
		return request.query.get("emailID") + "/" + request.query.get("attachmentID");
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) j++;
			if (j == part.length) return i;
		}
		return -1;
	}
}
