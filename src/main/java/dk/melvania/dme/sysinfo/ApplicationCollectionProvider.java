package dk.melvania.dme.sysinfo;

import android.content.Context;
import android.content.SharedPreferences;

import dk.melvania.dme.android.data.GApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The applications of the phone as reported to the server: the package names with their installed
 * flag, kept in the preferences "applications" until the next system info sync. G creates and
 * hands out the one instance.
 */
public class ApplicationCollectionProvider {

	private static final String PREFERENCES = "applications";

	private SharedPreferences getPreferences() {
		return GApp.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * @return the applications the server was last told of
	 */
	public List<Application> load() {
		List<Application> applications = new ArrayList<Application>();
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			Application application = new Application(entry.getKey(), entry.getKey());
			application.installed = Boolean.TRUE.equals(entry.getValue());
			applications.add(application);
		}
		return applications;
	}

	/**
	 * Keeps the applications the server has now been told of, in place of the earlier ones.
	 */
	public void save(List<Application> applications) {
		SharedPreferences.Editor editor = getPreferences().edit().clear();
		for (Application application : applications) {
			editor.putBoolean(application.name, application.installed);
		}
		editor.commit();
	}
}
