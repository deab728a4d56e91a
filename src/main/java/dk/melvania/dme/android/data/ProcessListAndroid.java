package dk.melvania.dme.android.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import dk.melvania.dme.data.ProcessList;
import dk.melvania.dme.sysinfo.Application;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The running and installed apps of the phone, and the launching of files with the app that
 * handles their type.
 */
public class ProcessListAndroid implements ProcessList {

	private static final Logger logger = Logger.getLogger(ProcessListAndroid.class.getSimpleName());

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	private ActivityManager getActivityManager() {
		return (ActivityManager) GApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
	}

	private Application createApplication(String packageName) {
		PackageManager pm = GApp.instance.getPackageManager();
		String label = packageName;
		String version = "";
		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			label = String.valueOf(pm.getApplicationLabel(info));
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			version = StringUtil.nullToEmpty(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A process without a package (a system process) keeps its process name as label.
		}
		Application app = new Application(packageName, label);
		app.version = version;
		return app;
	}

	@Override
	public List<Application> getRunningAppProcesses() {
		List<Application> result = new ArrayList<Application>();
		List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager().getRunningAppProcesses();
		if (processes == null)
			return result;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			Application app = createApplication(process.processName);
			app.running = true;
			result.add(app);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<Application> getRunningServices() {
		List<Application> result = new ArrayList<Application>();
		List<ActivityManager.RunningServiceInfo> services = getActivityManager().getRunningServices(Integer.MAX_VALUE);
		if (services == null)
			return result;
		for (ActivityManager.RunningServiceInfo service : services) {
			Application app = createApplication(service.service.getPackageName());
			app.running = true;
			result.add(app);
		}
		return result;
	}

	@Override
	public List<Application> getInstalledApplications() {
		List<Application> result = new ArrayList<Application>();
		PackageManager pm = GApp.instance.getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			Application app = createApplication(info.packageName);
			app.installed = true;
			result.add(app);
		}
		return result;
	}

	@Override
	public void killProcess(String imagename) {
		if (StringUtil.isNullOrEmpty(imagename) || imagename.equals(getPackageName()))
			return;
		getActivityManager().killBackgroundProcesses(imagename);
	}

	@Override
	public void killAllProcess() {
		for (Application app : getRunningAppProcesses()) {
			killProcess(app.name);
		}
	}

	/** Closes the current DME screen and ends the DME process */
	@Override
	public void killDme() {
		Activity activity = GApp.instance.getCurrentActivity();
		if (activity != null)
			activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void blockApplications(List<Application> blacklist) {
		if (blacklist == null)
			return;
		for (Application app : blacklist) {
			killProcess(app.name);
		}
	}

	/**
	 * Opens the file with the app registered for its type. attachmentMode is the MIME type; when it
	 * is empty the type is taken from the file extension.
	 */
	@Override
	public void execute(String fileName, String attachmentParams, String attachmentMode) {
		File file = new File(fileName);
		String mimeType = attachmentMode;
		if (StringUtil.isNullOrEmpty(mimeType) || "application/octet-stream".equals(mimeType)) {
			String extension = FileUtil.getFileExtension(fileName).toLowerCase();
			if ("apk".equals(extension)) {
				mimeType = APK_MIME_TYPE;
			} else {
				String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if (!StringUtil.isNullOrEmpty(guessed))
					mimeType = guessed;
				else if (StringUtil.isNullOrEmpty(mimeType))
					mimeType = "*/*";
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (!StringUtil.isNullOrEmpty(attachmentParams))
			intent.putExtra(Intent.EXTRA_TEXT, attachmentParams);
		logger.log(Level.INFO, "Opening " + fileName + " as " + mimeType);
		try {
			GApp.instance.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new IllegalStateException("No application can open " + file.getName() + " (" + mimeType + ")", e);
		}
	}

	@Override
	public String getPackageName() {
		return GApp.instance.getPackageName();
	}
}
