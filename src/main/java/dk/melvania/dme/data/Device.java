package dk.melvania.dme.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.inject.Key;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.core.data.provider.database.DatabaseAdapter;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.DmeToDo;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The phone DME runs on: its terminal id (the id the server knows the phone by), model, the DME
 * version and the DME folders.
 */
public class Device {
	private static final Logger logger = Logger.getLogger(Device.class.getSimpleName());

	/** SharedPreferences file and key of the stored terminal id */
	public static final String DEVICE_INFO_PREFS = "device_info";
	public static final String DEVICE_INFO_TERMINAL_ID = "imei";

	/** Folder of the log files, relative to the working directory as DmeLogger writes them */
	private static final String LOG_PATH = "data/data/dk.melvania.dmemail";

	private static final int MIN_BATCH_SIZE = 100 * 1024;
	private static final int MAX_BATCH_SIZE = 1024 * 1024;

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su",
			"/system/app/Superuser.apk", "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su" };

	public String terminalId;
	public String model;
	/** The private DME folder of the app */
	public String dmePath;
	public String dmeVersion;

	public Device() {
		model = Build.MANUFACTURER + " " + Build.MODEL;
		dmePath = GApp.instance.getFilesDir().getAbsolutePath();
		dmeVersion = readVersion();
		terminalId = readTerminalId();
	}

	private static String readVersion() {
		try {
			PackageInfo info = GApp.instance.getPackageManager().getPackageInfo(GApp.instance.getPackageName(), 0);
			if (info != null && info.versionName != null) return info.versionName + DmeBuildInfo.VERSION_NAME_SUFFIX;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read the version: " + e);
		}
		return DmeBuildInfo.VERSION_NAME_SUFFIX;
	}

	/**
	 * The terminal id stored earlier (the Wi-Fi address entered by the user or an id found
	 * before), else the phone's Android id (or a random id when it has none), which is then
	 * stored.
	 */
	private static String readTerminalId() {
		SharedPreferences prefs = GApp.instance.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(DEVICE_INFO_TERMINAL_ID, "");
		if (!StringUtil.isNullOrEmpty(id)) return id;

		try {
			id = Settings.Secure.getString(GApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read the Android id: " + e);
			id = null;
		}
		if (StringUtil.isNullOrEmpty(id)) {
			// A phone without an Android id gets a random id of the same form, kept from now on
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		}
		id = id.toUpperCase();
		prefs.edit().putString(DEVICE_INFO_TERMINAL_ID, id).commit();
		return id;
	}

	/**
	 * @return the folder of the DME log files
	 */
	public File getDmeLogPath() {
		return new File(LOG_PATH, "log").getAbsoluteFile();
	}

	/**
	 * @return the folder that [dmestore] file paths refer to
	 */
	public String getDmeFileSyncPath() {
		return new File(FileUtil.getExternalDeviceStorageDir(), FileUtil.DME_FOLDER).getAbsolutePath();
	}

	/**
	 * @return the most bytes of item XML sent to the server in one request, from the memory the
	 * app may use
	 */
	public int getMaxBatchSize() {
		long size = Runtime.getRuntime().maxMemory() / 32;
		if (size < MIN_BATCH_SIZE) return MIN_BATCH_SIZE;
		if (size > MAX_BATCH_SIZE) return MAX_BATCH_SIZE;
		return (int) size;
	}

	/**
	 * @return true when a su binary is found; never in a build that allows rooted phones
	 */
	public boolean isRootedDevice() {
		if (DmeBuildInfo.IS_ALLOW_ROOTED) return false;
		for (String path : SU_PATHS) {
			if (new File(path).exists()) return true;
		}
		return false;
	}

	/**
	 * Deletes the synchronized DME data (mails, folders, calendar, contacts, to-dos, the contacts
	 * written to the phone's address book, attachments and pending sync states) and the server
	 * signature. The settings are not touched here.
	 */
	public void clearDmeDatabase() {
		logger.log(Level.WARNING, "Clearing DME database");
		G g = G.instance;
		clear("email", new Runnable() { public void run() { G.instance.getEmailProvider().clear(); } });
		clear("email folders", new Runnable() { public void run() { G.instance.getEmailFolderProvider().clear(); } });
		clear("calendar", new Runnable() { public void run() { G.instance.getCalendarProvider().clear(); } });
		clear("rooms and resources", new Runnable() { public void run() { G.instance.getRoomAndResourceProvider().clear(); } });
		clear("contacts", new Runnable() { public void run() { G.instance.getDmeAddressbookProvider().clear(); } });
		clear("to-dos", new Runnable() { public void run() { GApp.instance.getInjector().getInstance(Key.get(DatabaseAdapter.class, DmeToDo.class)).clear(); } });
		clear("phone contacts", new Runnable() { public void run() { G.instance.getNativeAddressbookProvider().clear(); } });
		clear("attachments", new Runnable() { public void run() { G.instance.getAttachmentProvider().clear(); } });
		clear("sync table", new Runnable() { public void run() { G.instance.getSyncTableProvider().clear(); } });
		clear("signature", new Runnable() { public void run() { G.instance.getSignatureProvider().clear(); } });
		g.resetEmailHistoryProvider(true);
	}

	private static void clear(String name, Runnable clearAction) {
		try {
			clearAction.run();
		} catch (Exception e) {
			DmeLogger.addFlushLogText("Unable to clear " + name + ": " + e.getMessage());
		}
	}
}
