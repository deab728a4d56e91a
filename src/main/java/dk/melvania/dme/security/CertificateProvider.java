package dk.melvania.dme.security;

import dk.melvania.dme.G;
import dk.melvania.dme.settings.GeneralSettings;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether the server's certificate is accepted: it must be within its validity period,
 * and, when the profile requires a trusted certificate (and the user has not chosen to accept it),
 * it must chain to a certificate authority the phone trusts.
 */
public class CertificateProvider {
	private static final Logger logger = Logger.getLogger(CertificateProvider.class.getSimpleName());

	public boolean validate(X509Certificate certificate) {
		if (certificate == null) return false;
		try {
			certificate.checkValidity();
		} catch (CertificateException e) {
			logger.log(Level.SEVERE, "Certificate is not valid now: " + e);
			return false;
		}

		boolean requireTrusted = G.instance.getSettings().getGeneral().getRequireTrustedCertificate().getValue();
		if (!requireTrusted || GeneralSettings.certificateAutoAccept) return true;

		return isTrusted(certificate);
	}

	private static boolean isTrusted(X509Certificate certificate) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					((X509TrustManager) manager).checkServerTrusted(new X509Certificate[] { certificate }, certificate.getPublicKey().getAlgorithm());
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Certificate is not trusted: " + e);
		}
		return false;
	}
}
