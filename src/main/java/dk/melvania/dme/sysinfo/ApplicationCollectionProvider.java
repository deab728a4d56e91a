package dk.melvania.dme.sysinfo;

import dk.melvania.dme.G;
import dk.melvania.dme.data.ProcessList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The applications of the phone as reported to the server: the installed ones, marked running
 * when they run as process or service.
 */
public class ApplicationCollectionProvider {

	public synchronized List<Application> load() {
		ProcessList processList = G.instance.getProcessList();
		HashMap<String, Application> map = new HashMap<String, Application>();
		List<Application> result = new ArrayList<Application>();
		for (Application app : processList.getInstalledApplications()) {
			app.installed = true;
			map.put(app.name, app);
			result.add(app);
		}
		List<Application> running = new ArrayList<Application>(processList.getRunningAppProcesses());
		running.addAll(processList.getRunningServices());
		for (Application app : running) {
			Application known = map.get(app.name);
			if (known != null) {
				known.running = true;
			} else {
				app.running = true;
				map.put(app.name, app);
				result.add(app);
			}
		}
		return result;
	}
}
