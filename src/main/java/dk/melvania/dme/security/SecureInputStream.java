/*
 * Reads a decrypted file as an InputStream through a SecureFileStore opened in mode 0 when the
 * stream is built; close closes the store.
 */
package dk.melvania.dme.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SecureInputStream extends InputStream {

	private SecureFileStore store;
	/**
	 * Reported as 4096 until the store returns 0 at end of data, then 0.
	 */
	private int available = 4096;

	public SecureInputStream(final File file) {
		super();
		store = new SecureFileStore();
		store.fileOpen(file.getAbsolutePath(), 0);
	}

	public int available() {
		return available;
	}

	public int read(byte[] byteArray, int offset, int byteCount) {
		// the store always fills from index 0, so read via a temporary buffer when an offset is given
		byte[] target = offset == 0 ? byteArray : new byte[Math.max(byteCount, 0)];
		int result = store.fileRead(target, byteCount);
		if (result > 0 && target != byteArray) {
			System.arraycopy(target, 0, byteArray, offset, result);
		}

		// The store signals end of data with 0, but InputStream callers expect -1.
		if (result == 0) {
			available = 0;
			result = -1;
		}
		return result;
	}

	public int read() throws IOException {
		byte[] byteArray = new byte[1];
		if (read(byteArray, 0, 1) == -1) {
			return -1;
		}
		return byteArray[0] & 0xFF;
	}

	public void close() {
		store.fileClose();
	}

	public boolean markSupported() {
		return false;
	}
}
