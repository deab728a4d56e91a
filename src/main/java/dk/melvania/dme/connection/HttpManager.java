package dk.melvania.dme.connection;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Plain HTTP requests to public resources (no DME headers), e.g. the skin images.
 */
public final class HttpManager {
	private static final Logger logger = Logger.getLogger(HttpManager.class.getSimpleName());

	private static final int TIMEOUT_MS = 30000;

	private HttpManager() {}

	private static DefaultHttpClient createClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		return client;
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return createClient().execute(request);
	}

	/**
	 * Asks the server (HEAD) whether the resource changed after the given time.
	 *
	 * @param lastModified ms since 1970 of the local copy; 0 when there is none
	 * @return true when the resource exists and is newer, or its time is not given
	 */
	public static boolean isModified(String url, long lastModified) {
		try {
			HttpResponse response = execute(new HttpHead(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			Header header = response.getFirstHeader("Last-Modified");
			if (header == null) {
				return true;
			}
			Date modified = DateUtils.parseDate(header.getValue());
			return modified.getTime() > lastModified;
		} catch (DateParseException e) {
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to check " + url + ": " + e);
			return false;
		}
	}
}
