package dk.melvania.dme.data;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dmemail.R;

/**
 * Names of the application as shown to the user and as compared between versions.
 */
public class DmeInfo {

	/**
	 * @return the full name of the application
	 */
	public String getAppName() {
		return GApp.instance.getString(R.string.qtn_app_full_name);
	}

	/**
	 * @return the short name used as title of dialogs
	 */
	public String getAppShortName() {
		return GApp.instance.getString(R.string.app_name);
	}

	/**
	 * @return short name, version and release date, e.g. "DME 4.4.0 2015-06-11". Versions are
	 * compared by this text.
	 */
	public String getAppUniqueName() {
		return getAppShortName() + " " + G.instance.getDevice().dmeVersion + " " + DmeBuildInfo.RELEASE_DATE;
	}
}
