package dk.melvania.dme.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest (16 bytes) of a byte array.
 */
public class MD5Dme {
	private final byte[] digest;

	public MD5Dme(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(data == null ? new byte[0] : data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	/**
	 * @return the 16 byte digest
	 */
	public byte[] getDigest() {
		return digest.clone();
	}
}
