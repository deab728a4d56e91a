package dk.melvania.dme.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads values written by DmeOutputStream from a byte array through dataInputStream.
 */
public class DmeInputStream {
	private final ByteArrayInputStream byteArrayInputStream;
	public final DataInputStream dataInputStream;

	public DmeInputStream(byte[] data) {
		byteArrayInputStream = new ByteArrayInputStream(data == null ? new byte[0] : data);
		dataInputStream = new DataInputStream(byteArrayInputStream);
	}

	/**
	 * Closes the streams. Errors on close are ignored, so it can be called from finally.
	 */
	public void close() {
		try {
			dataInputStream.close();
		} catch (IOException ignored) {
		}
	}
}
