/*
 * Part of the DME server stand-in: client certificates. When a test issues one to a user, the
 * server hands the user's phone a DSA key pair with its next answer (device-key: the phone's
 * private key, server-key: the server's public key, both Base64 DER). From then on every call the
 * phone signs (device-time and device-signature, checked with the phone's public key) is answered
 * with the server's signature of the phone's signature (server-signature).
 */
package dk.melvania.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClientCertificate {
	private static final String ALGORITHM = "SHA1withDSA";

	private final KeyPair server = generate();
	/** The phone's key pair of each user a certificate was issued to */
	private final Map<UserState, KeyPair> issued = new ConcurrentHashMap<UserState, KeyPair>();
	/** The users whose phone has not got its certificate yet */
	private final Set<UserState> pending = ConcurrentHashMap.newKeySet();

	/** Issues the user's phone a client certificate, handed over with the server's next answer */
	public void issue(UserState user) {
		issued.put(user, generate());
		pending.add(user);
	}

	/** Adds the certificate or the server's signature to an answer to the user */
	void answer(DmeServer.Request request, DmeServer.Response response) throws Exception {
		KeyPair device = issued.get(request.user);
		if (device == null) return;
		if (pending.remove(request.user)) {
			response.headers.put("device-key", Base64.getEncoder().encodeToString(device.getPrivate().getEncoded()));
			response.headers.put("server-key", Base64.getEncoder().encodeToString(server.getPublic().getEncoded()));
		}
		String time = header(request, "device-time");
		String signature = header(request, "device-signature");
		if (time == null || signature == null) return;
		Signature check = Signature.getInstance(ALGORITHM);
		check.initVerify(device.getPublic());
		check.update(time.getBytes(StandardCharsets.UTF_8));
		if (!check.verify(Base64.getDecoder().decode(signature))) return;
		Signature sign = Signature.getInstance(ALGORITHM);
		sign.initSign(server.getPrivate());
		sign.update(signature.getBytes(StandardCharsets.UTF_8));
		response.headers.put("server-signature", Base64.getEncoder().encodeToString(sign.sign()));
	}

	private static String header(DmeServer.Request request, String name) {
		List<String> values = request.headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static KeyPair generate() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
