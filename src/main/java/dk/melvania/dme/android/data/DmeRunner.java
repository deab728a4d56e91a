package dk.melvania.dme.android.data;

import dk.melvania.dme.G;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the background parts of DME once per process: the command handler thread, the
 * scheduled synchronisation and the wireless traffic logger. Started on boot, by a server SMS and
 * when the first DME activity comes to the front.
 */
public class DmeRunner {

	private static final Logger logger = Logger.getLogger(DmeRunner.class.getSimpleName());

	public static void runDme() {
		synchronized (GApp.instance) {
			if (GApp.instance.isInitialized())
				return;
			GApp.instance.setInitialized(true);
		}
		logger.log(Level.INFO, "Starting DME services");
		try {
			G.instance.getCommandHandler();
			G.instance.startScheduledSync();
			G.instance.getWirelessConnectionTrafficLogger().run();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to start DME services: " + e.toString());
		}
	}
}
