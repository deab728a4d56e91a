package dk.melvania.dme.android.data;

import android.content.SharedPreferences;

import dk.melvania.dme.android.email.folders.EmailFolderOnDesktopProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ids of the folders placed on the desktop, in the order they were added, in the DME
 * preferences (one id per line). Under another key it keeps another list of ids the same way.
 */
public class EmailFolderOnDesktopProviderAndroid implements EmailFolderOnDesktopProvider {

	private final String KEY;

	public EmailFolderOnDesktopProviderAndroid() {
		this("EMAIL_FOLDERS_ON_DESKTOP");
	}

	public EmailFolderOnDesktopProviderAndroid(String key) {
		KEY = key;
	}

	@Override
	public synchronized List<String> load() {
		List<String> ids = new ArrayList<String>();
		String stored = DmePreferences.getDmePreferences().getString(KEY, "");
		for (String id : stored.split("\n")) {
			if (id.length() > 0)
				ids.add(id);
		}
		return ids;
	}

	@Override
	public synchronized void add(String dmeId) {
		if (dmeId == null || dmeId.length() == 0)
			return;
		List<String> ids = load();
		if (!ids.contains(dmeId)) {
			ids.add(dmeId);
			save(ids);
		}
	}

	@Override
	public synchronized void delete(String dmeId) {
		List<String> ids = load();
		if (ids.remove(dmeId))
			save(ids);
	}

	@Override
	public synchronized void clear() {
		DmePreferences.getDmePreferences().edit().remove(KEY).commit();
	}

	private void save(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(id);
		}
		SharedPreferences.Editor editor = DmePreferences.getDmePreferences().edit();
		editor.putString(KEY, sb.toString());
		editor.commit();
	}
}
