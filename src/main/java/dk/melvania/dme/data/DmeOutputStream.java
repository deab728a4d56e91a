package dk.melvania.dme.data;

import dk.melvania.dme.exceptions.DmeIOException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Collects values written through dataOutputStream into a byte array (getByteArray).
 */
public class DmeOutputStream {
	private final ByteArrayOutputStream byteArrayOutputStream;
	public final DataOutputStream dataOutputStream;

	public DmeOutputStream() {
		byteArrayOutputStream = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
	}

	/**
	 * @return the bytes written so far
	 */
	public byte[] getByteArray() {
		try {
			dataOutputStream.flush();
		} catch (IOException e) {
			throw new DmeIOException("Unable to flush stream", e);
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Closes the streams. Errors on close are ignored, so it can be called from finally.
	 */
	public void close() {
		try {
			dataOutputStream.close();
		} catch (IOException ignored) {
		}
	}
}
