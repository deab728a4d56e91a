/*
 * Takes a one-time server configuration from a URI with the dmeexcitor scheme. The URI comes from
 * the launching intent's data, or failing that from setup.txt under dme/ in external device
 * storage. The server URL and phone number go into the main settings, and the MDM id and user name
 * go into DmePreferences. saveSettings does nothing once a server URL is already set.
 */
package dk.melvania.dme.settings;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;

public class InitialExternalMdmSettings {

	private static final String CONFIGURATION_URI_SCHEME = "dmeexcitor";

	private static final String SETTINGS_FILE_NAME = "setup.txt";

	// Query parameters of the configuration URI
	private static final String SECURE = "secure";
	/**
	 * USER_NAME serves both as the query parameter name and as the preference key that
	 * getInitialUserName reads back.
	 */
	private static final String USER_NAME = "user";
	private static final String PHONE = "phone";
	private static final String EXTERNALMDM_ID = "id";

	public static void saveSettings(Intent intent) {
		try {
			String serverUrl = G.instance.getSettings().getMain().getServerUrl().getValue();
			if (!serverUrl.isEmpty()) {
				return;
			}
			Uri uri = getUri(intent);
			if (uri == null) return;
			Log.v("dme", "External MDM configuration start...");
			String secure = getBooleanArg(uri, SECURE) ? "https://" : "http://";
			int port = uri.getPort();
			String url = secure + uri.getHost() + (port > 0 && port != 80 ? (":"+port) : "");
			
			G.instance.getSettings().getMain().getServerUrl().setValue(url);
			String phone = getStringArg(uri, PHONE);
			G.instance.getSettings().getMain().getPhoneNumber().setValue(phone);
			
			// The main settings are saved before the preferences are written. If a later step
			// throws, the server URL stays set and any later call returns early.
			G.instance.getSettings().getMain().save();
			
			String externalMdmId = getStringArg(uri, EXTERNALMDM_ID);
			DmePreferences.getDmePreferences().edit().putString("external-mdm-id", externalMdmId == null ? "" : externalMdmId).commit();
			String userName = getStringArg(uri, USER_NAME);
			DmePreferences.getDmePreferences().edit().putString(USER_NAME, userName == null ? "" : userName).commit();
			Log.v("dme", "External MDM configuration DONE");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	private static Uri getUri(Intent intent) {
		try {
			Uri uri = intent.getData();
			if (uri != null && !uri.toString().isEmpty() && uri.getScheme().equals(CONFIGURATION_URI_SCHEME)) return uri;
			File f = new File(FileUtil.getExternalDeviceStorageDir(), "dme/"+SETTINGS_FILE_NAME);
			uri = Uri.parse(FileUtil.getTextFileData(f).trim());
			// The file is deleted once read, even when its content lacks the expected scheme.
			FileUtil.deleteFile(f);
			if (uri != null && !uri.toString().isEmpty() && uri.getScheme().equals(CONFIGURATION_URI_SCHEME)) return uri;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	private static String getStringArg(Uri uri, String name) {
		return StringUtil.nullToEmpty(uri.getQueryParameter(name));
	}

	private static boolean getBooleanArg(Uri uri, String name) {
		return StringUtil.getBoolean(uri.getQueryParameter(name));
	}

	public static String getInitialUserName() {
		return DmePreferences.getDmePreferences().getString(USER_NAME, "");
	}

}
