package dk.melvania.dme.security;

import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.util.Base64Coder;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signatures between phone and server. When the server has handed the phone a key pair
 * (device-key: the phone's private DSA key, server-key: the server's public DSA key, both Base64
 * DER), each request carries the time and the phone's signature of it, and the server answers
 * with its signature of the phone's signature.
 */
public final class DSASignature {
	private static final Logger logger = Logger.getLogger(DSASignature.class.getSimpleName());
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String KEY_ALGORITHM = "DSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	private DSASignature() {}

	/**
	 * @return the current UTC time as signed, e.g. "20190621134500"
	 */
	public static String getSignatureTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * Signs the time with the phone's private key.
	 *
	 * @param deviceKey Base64 PKCS#8 private key
	 * @return the Base64 signature
	 */
	public static String getDeviceSignature(String deviceKey, String time) {
		try {
			PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64Coder.decode(deviceKey)));
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(key);
			signature.update(time.getBytes(UTF8));
			return new String(Base64Coder.encode(signature.sign()));
		} catch (Exception e) {
			throw new DmeSecurityException("Unable to sign request", e);
		}
	}

	/**
	 * Checks the server's signature of the phone's signature.
	 *
	 * @param serverKey Base64 X.509 public key of the server
	 * @return true when the signature is the server's
	 */
	public static boolean verifySignature(String deviceSignature, String serverSignature, String serverKey) {
		try {
			PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64Coder.decode(serverKey)));
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(key);
			signature.update(deviceSignature.getBytes(UTF8));
			return signature.verify(Base64Coder.decode(serverSignature));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to verify server signature: " + e);
			return false;
		}
	}
}
