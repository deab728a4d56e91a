package dk.melvania.dme.data;

import dk.melvania.dme.security.SignatureParams;

/**
 * Keeps the one signature pair (device key, server key) agreed with a server url.
 */
public interface SignatureProvider {
	public void add(String url, SignatureParams params);
	/**
	 * @return the stored signature or null when none is stored
	 */
	public SignatureParams load();
	public void clear();
}
