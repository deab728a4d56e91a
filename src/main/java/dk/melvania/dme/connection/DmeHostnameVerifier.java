/*
 * Verifies TLS peers for the Apache HTTP client by passing the leaf certificate to a shared
 * CertificateProvider. The session form validates the first peer certificate and turns every
 * exception into false. The socket form reuses the session form and throws SSLException on
 * failure, and the certificate form validates directly and throws the same way.
 */
package dk.melvania.dme.connection;

import dk.melvania.dme.security.CertificateProvider;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

class DmeHostnameVerifier implements X509HostnameVerifier
{
  private static Logger logger = Logger.getLogger(DmeHostnameVerifier.class.getSimpleName());
  /**
   * One static provider serves every instance and every call.
   */
  private static final CertificateProvider certificateProvider = new CertificateProvider();

  @Override
  public boolean verify(String hostname, SSLSession session)
  {
    try
    {
      Certificate[] certs = session.getPeerCertificates();

      if (certs == null || certs.length == 0)
      {
        logger.log(Level.SEVERE, "No certificates found");
        return false;
      }

      // Only the first certificate of the chain, the peer's own, is validated.
      final X509Certificate c = (X509Certificate) certs[0];
      return certificateProvider.validate(c);
    }
    catch (SSLPeerUnverifiedException e)
    {
      logger.log(Level.SEVERE, e.toString());
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, e.toString());
    }

    return false;
  }

  @Override
  public void verify(String host, SSLSocket sslSocket) throws IOException
  {
    // Apply the certificate check to the socket's session
    if (!verify(host, sslSocket.getSession()))
    {
      throw new SSLException("Certificate validation failed for " + host);
    }
  }

  @Override
  public void verify(String host, X509Certificate x509Certificate) throws SSLException
  {
    boolean valid = false;

    try
    {
      // A null certificate counts as invalid without calling the provider.
      valid = x509Certificate != null && certificateProvider.validate(x509Certificate);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, e.toString());
    }

    if (!valid)
    {
      throw new SSLException("Certificate validation failed for " + host);
    }
  }

  @Override
  public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
  {
  }
}
