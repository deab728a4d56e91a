package dk.melvania.dme.cmd;

import android.os.Build;

import dk.melvania.dme.G;
import dk.melvania.dme.android.device.administration.DeviceAdministationController;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.FileUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's flush command (key 2 of DoSyncParser): erases the DME data of the device.
 * count is the number that follows the command key and sets how far the flush goes:
 * 1 = the DME database, settings profile and attachments; 2 = also the external storage;
 * 3 and more = also a wipe of the whole device through the device administration.
 */
public class DmeCommandFlush extends DmeCommandNoSync {

	private static Logger logger = Logger.getLogger(DmeCommandFlush.class.getSimpleName());

	public final int count;

	public DmeCommandFlush(int count) {
		super(1007);
		this.count = count;
		this.priority_level = PRIORITY_HIGHEST;
		this.function.flush = true;
	}

	@Override
	public void run() {
		logger.log(Level.WARNING, "Flushing DME data. Level=" + count);
		DmeLogger.addFlushLogText("DmeCommandFlush: level " + count);

		G.instance.getUser().setLoggedIn(false);
		try {
			Attachment.clear();
		} catch (Exception e) {
			DmeLogger.addFlushLogText("Exception attachments: " + e.getMessage());
		}
		try {
			G.instance.getSettings().eraseUserProfile();
		} catch (Exception e) {
			DmeLogger.addFlushLogText("Exception settings: " + e.getMessage());
		}
		try {
			G.instance.getDevice().clearDmeDatabase();
		} catch (Exception e) {
			DmeLogger.addFlushLogText("Exception database: " + e.getMessage());
		}
		// The user and the password are forgotten: the next login is that of a new user
		G.instance.getEncryption().clear();

		if (count >= 2) {
			DmeLogger.addFlushLogText("Erasing external storage");
			FileUtil.eraseSdcard();
		}
		DmeLogger.writeFlushLog("Flush done. Level=" + count);

		if (count >= 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			new DeviceAdministationController().wipe(true);
		}
		G.instance.getStatus().moveToMainScreen();
	}

	@Override
	public String toString() {
		return "Flush. Level=" + count;
	}
}
