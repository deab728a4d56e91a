package dk.melvania.dme.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads values written by DmeOutputStream from a byte array through dataInputStream.
 */
public class DmeInputStream {
	public final DataInputStream dataInputStream;

	public DmeInputStream(byte[] data) {
		dataInputStream = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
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
