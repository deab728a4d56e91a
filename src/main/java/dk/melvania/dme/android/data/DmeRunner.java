package dk.melvania.dme.android.data;

import android.database.ContentObserver;

import com.google.inject.Key;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.cmd.DmeCommandFlush;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.SimCardChangeAction;
import dk.melvania.dme.settings.GeneralSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the background parts of DME once per process: the command handler thread, the
 * scheduled synchronisation, the wireless traffic logger and the observer of the device address
 * book (DmeContactsObserver), which purges the secure copies of deleted contacts. Started on
 * boot, by a server SMS and when the first DME activity comes to the front. It then looks at the
 * SIM card: another SIM card than the one recorded at the last start gets the action the security
 * settings choose (a flush of that level), and the current one is recorded.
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
			boolean simChanged = SimCardChangeAction.needFlushOnBoot();
			GeneralSettings general = G.instance.getSettings().getGeneral();
			general.getIMSI().setValue(G.instance.getSimInfo().getSimId());
			general.save();
			if (simChanged) {
				DmeLogger.addFlushLogText("SIM card changed");
				G.instance.getCommandHandler().addCommand(new DmeCommandFlush(general.getSimChangeAction().getValue()));
			}
			G.instance.startScheduledSync();
			G.instance.getWirelessConnectionTrafficLogger().run();
			GApp.instance.getContentResolver().registerContentObserver(GApp.instance.getInjector().getInstance(AddressbookRouter.class).getAddressbookUri(), true,
					GApp.instance.getInjector().getInstance(Key.get(ContentObserver.class, DmeAddressbook.class)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to start DME services: " + e.toString());
		}
	}
}
