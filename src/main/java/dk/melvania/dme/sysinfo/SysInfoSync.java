package dk.melvania.dme.sysinfo;

import android.os.Build;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.connection.DmeHttpParamXmlDom;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.BatteryInfo;
import dk.melvania.dme.data.DmeItemCollection;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeSyncSettings;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.data.PhoneInfo;
import dk.melvania.dme.data.SimInfo;
import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingString;
import dk.melvania.dme.settings.SettingsCollection;
import dk.melvania.dme.sync.SyncTable;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system info sync: exchanges the settings (the server profile) with the server and reports
 * the phone: device, SIM card, battery and installed applications.
 * <pre>
 * {@code
 * POST {base}/systeminfo
 * <systeminfo>
 *   <settings>{phone, version, function, device, SIM and battery}</settings>
 *   <setting><update>{id, name, value, block, valuemin, valuemax}</update>...</setting>
 *   <applications><create|update|delete>{id, name, label, version, installed, running}</...></applications>
 *   <supported_fields>...</supported_fields>          (full sync only)
 * </systeminfo>
 * }
 * </pre>
 * The phone sends the settings the server knows (supportedByServer): all of them in a full sync,
 * else only those changed on the phone; likewise all installed applications, else only those
 * installed or removed since the last report. The server answers with the settings of the profile in
 * the same form (and doSync lines), which replace the phone's values.
 */
public class SysInfoSync {
	private static final Logger logger = Logger.getLogger(SysInfoSync.class.getSimpleName());

	public static final String URL_SUFFIX = "/systeminfo";
	public static final String SCHEMA = "systeminfo";
	public static final String TAG_SETTING = "setting";
	public static final String TAG_APPLICATIONS = "applications";

	/**
	 * A full system info sync.
	 */
	public void sync(Function function) {
		sync(function, false);
	}

	/**
	 * @param onlyChangedSettings true sends only the settings changed on the phone (a light sync
	 * before a command), unless the function is a flush
	 */
	public SysInfoResult sync(Function function, boolean onlyChangedSettings) {
		boolean full = function.flush || !onlyChangedSettings;
		SysInfoResult result = new SysInfoResult();

		List<SettingsCollection> collections = G.instance.getSettings().getAllSettings();
		for (SettingsCollection collection : collections) {
			collection.updateSettings();
		}

		// The settings sent
		List<Setting> sent = new ArrayList<Setting>();
		StringBuffer xml = new StringBuffer();
		xml.append(XmlUtil.XMLHEAD);
		xml.append("<" + SCHEMA + ">");
		DmeSyncSettings syncSettings = new DmeSyncSettings();
		syncSettings.function = function;
		xml.append("<settings>");
		syncSettings.toRootXmlSettings(xml);
		appendPhone(xml);
		xml.append("</settings>");

		xml.append("<" + TAG_SETTING + ">");
		for (SettingsCollection collection : collections) {
			for (Setting setting : collection.getItems()) {
				if (!setting.supportedByServer) continue;
				if (!full && setting.syncState.isSynchronized()) continue;
				xml.append("<update>");
				setting.toServerXmlCreate(xml);
				xml.append("</update>");
				sent.add(setting);
			}
		}
		xml.append("</" + TAG_SETTING + ">");

		List<Application> installed = G.instance.getProcessList().getInstalledApplications();
		DmeItemCollection<Application> applications = new DmeItemCollection<Application>() {
			@Override
			public Application createItem() {
				return new Application("", "");
			}
		};
		applications.tagName = TAG_APPLICATIONS;
		List<Application> reported = full ? new ArrayList<Application>() : G.instance.getApplicationCollectionProvider().load();
		new SyncTable<Application>().mergeItems(reported, installed, applications);
		applications.toServerXml(xml);

		if (full) {
			G.instance.getSupportedField().toServerXml(xml);
		}
		xml.append("</" + SCHEMA + ">");

		logger.log(Level.INFO, (full ? "Full" : "Light") + " system info sync. Settings sent: " + sent.size());
		DmeHttpParamXmlDom response = new WebMethod().execute(ServerUrl.getServerUrl() + URL_SUFFIX, xml.toString());

		// What was sent is now known by the server
		for (Setting setting : sent) {
			setting.syncState.setSynchronized();
		}
		G.instance.getApplicationCollectionProvider().save(installed);

		applyServerSettings(response.xmlData, collections, result);

		// A collection whose settings were sent or received is written whole, so the stored sync
		// states match; the others only keep their own changes.
		for (SettingsCollection collection : collections) {
			boolean touched = false;
			for (Setting setting : collection.getItems()) {
				if (sent.contains(setting) || result.settingsReceivedSet.contains(setting.name)) {
					touched = true;
					break;
				}
			}
			collection.save(touched);
		}

		if (full) {
			G.instance.getSettings().getMain().getSyncInitSysInfo().setValue(true);
			G.instance.getSettings().getMain().save(true);
		}

		DmeLogger.userlogTime("System info: " + result.settingsReceivedSet.size() + " settings received");
		G.instance.getStatus().setSysInfoResult(result);
		return result;
	}

	/**
	 * Writes the phone's device, SIM card and battery details.
	 */
	private static void appendPhone(StringBuffer xml) {
		PhoneInfo phone = G.instance.getPhoneInfo();
		SimInfo sim = G.instance.getSimInfo();
		BatteryInfo battery = G.instance.getBatteryInfo();
		XmlUtil.appendXmlTag(xml, "model", G.instance.getDevice().model);
		XmlUtil.appendXmlTag(xml, "os_version", Build.VERSION.RELEASE);
		XmlUtil.appendXmlTag(xml, "radio_manufacturer", phone.getRadioManufacturer());
		XmlUtil.appendXmlTag(xml, "radio_model", phone.getRadioModel());
		XmlUtil.appendXmlTag(xml, "radio_revision", phone.getRadioRevision());
		XmlUtil.appendXmlTag(xml, "mac_address", phone.getMacAddress());
		XmlUtil.appendXmlTag(xml, "imsi", sim.getSimId());
		XmlUtil.appendXmlTag(xml, "phone_number", sim.getPhoneNumber());
		XmlUtil.appendXmlTag(xml, "network_operator", sim.getCurrentNetworkOperator());
		XmlUtil.appendXmlTag(xml, "mcc", sim.getMobileCountryCode());
		XmlUtil.appendXmlTag(xml, "mnc", sim.getMobileOperatorCode());
		XmlUtil.appendXmlTag(xml, "home_operator", sim.getHomeOperator());
		XmlUtil.appendXmlTag(xml, "home_mcc", sim.getHomeCountryCode());
		XmlUtil.appendXmlTag(xml, "home_mnc", sim.getHomeOperatorCode());
		XmlUtil.appendXmlTag(xml, "cell_id", sim.getCellId());
		XmlUtil.appendXmlTag(xml, "lac", sim.getLocationAreaCode());
		XmlUtil.appendXmlTag(xml, "roaming", sim.isRoaming());
		XmlUtil.appendXmlTag(xml, "battery_level", battery.getBatteryLevel());
		XmlUtil.appendXmlTag(xml, "battery_charging", battery.isCharging());
	}

	/**
	 * Copies the settings of the response into the collections that hold settings of those names.
	 */
	private void applyServerSettings(String responseXml, List<SettingsCollection> collections, SysInfoResult result) {
		DmeItemCollection<SettingString> received = new DmeItemCollection<SettingString>() {
			@Override
			public SettingString createItem() {
				return new SettingString();
			}
		};
		received.tagName = TAG_SETTING;
		received.readServerResponse(responseXml);

		HashSet<String> unknown = new HashSet<String>();
		for (SettingString serverSetting : received.getAll()) {
			if (serverSetting.name == null) continue;
			boolean found = false;
			for (SettingsCollection collection : collections) {
				Setting setting = collection.findSetting(serverSetting.name);
				if (setting == null) continue;
				setting.cloneFromSetting(serverSetting, false);
				setting.syncState.setSynchronized();
				result.settingsReceivedSet.add(serverSetting.name);
				found = true;
			}
			if (!found) unknown.add(serverSetting.name);
		}
		if (!unknown.isEmpty()) {
			logger.log(Level.INFO, "Settings unknown to the phone: " + unknown);
		}
	}
}
