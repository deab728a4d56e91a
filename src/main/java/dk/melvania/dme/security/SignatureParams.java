/*
 * Holds a device key, a server key and a URL as public fields.
 */
package dk.melvania.dme.security;

public class SignatureParams {
    public String deviceKey;
    public String serverKey;
    public String url;
}
