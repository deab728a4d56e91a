package dk.melvania.dme.csl;

import org.json.JSONArray;

/**
 * Callbacks of the gateway client (ECSL) into the application.
 */
public interface GatewayClientInterface {
	/** The gateway asks for the connection info (server address) */
	void getConnectionInfoRequest();

	/** The gateway asks for the user's credentials */
	void getCredentialsRequest();

	/** The gateway asks for information about the phone */
	void getPlatformInfoRequest();

	/** @return the key the gateway encrypts its data with */
	String getEncryptionKey();

	/** @return true when the application holds the resource */
	boolean resourceExists(String remotePath);

	/** @return the resource's data, or null */
	byte[] resourceLoad(String remotePath);

	void eventConnecting();

	void eventOnline();

	void eventOffline();

	/** Open a web window for the command */
	void launchRequest(GatewayClientCommand cmd);

	/** Close the web window of the launch */
	void launchTerminateRequest(String requestId);

	/** Open the email composer with the given arguments */
	void composeEmail(JSONArray parameters);

	/** Send an email with the given arguments */
	void sendEmail(JSONArray parameters);
}
