package dk.melvania.dme.data;

import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.WebMethod;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The largest attachment the server accepts. It is asked once after login (the server answers
 * GET {base}/attachment_upload_max_size with a plain number of MB) and kept for the session.
 */
public class AttachmentParams {
	private static final Logger logger = Logger.getLogger(AttachmentParams.class.getSimpleName());

	public static final String URL_SUFFIX = "/attachment_upload_max_size";

	/** Bytes; 0 while unknown, which sets no limit */
	private static long maxUploadSize = 0;

	/**
	 * Asks the server for the limit on a background thread.
	 */
	public static void requestUploadSize() {
		new Thread(new Runnable() {
			public void run() {
				try {
					long size = new WebMethod().getmaxUploadSize(ServerUrl.getServerUrl() + URL_SUFFIX, true);
					setMaxUploadSize(size);
					logger.log(Level.INFO, "Max upload size: " + size);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Unable to get the max upload size: " + e);
				}
			}
		}, "AttachmentParams").start();
	}

	/**
	 * @return the largest attachment in bytes, 0 when not known
	 */
	public static synchronized long getmaxUploadSize() {
		return maxUploadSize;
	}

	static synchronized void setMaxUploadSize(long size) {
		maxUploadSize = Math.max(0, size);
	}
}
