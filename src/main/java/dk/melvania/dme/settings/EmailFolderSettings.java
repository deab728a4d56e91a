/*
 * Declares the settings that drive email folder sync and exposes each one through a typed
 * accessor. createSettings builds the defaults: six profile.* keys flagged supportedByServer and
 * two local keys that are not. Each accessor passes its key constant to the inherited
 * getSettingBoolean, getSettingInt or getSettingString, so the constants and the list built in
 * createSettings must use the same strings. Days back is the only setting here flagged
 * supportsMinMax, and getDaysBackMinValue and getDaysBackMaxValue turn its valueMin and valueMax
 * into a usable range.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings related to EmailFolderSync
 */
public class EmailFolderSettings extends SettingsCollection {

    public static final String PROFILE_EMAIL_FOLDER_PREFIX                    = "profile.email_folder_";
    public static final String PROFILE_EMAIL_FOLDER_SYNC_DAYS_BACK            = "profile.email_folder_sync_days_back";
    public static final String PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SYNC      = "profile.email_folder_sync_include_in_sync";
    public static final String PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SCAN      = "profile.email_folder_sync_include_in_scan";
    public static final String PROFILE_EMAIL_FOLDER_SYNC_HEADERS_ONLY         = "profile.email_folder_sync_headers_only";
    public static final String PROFILE_EMAIL_FOLDER_ALLOW_OVERWRITES          = "profile.email_folder_allow_overwrites";
    public static final String PROFILE_EMAIL_FOLDER_MAX_NUMBER                = "profile.email_folder_max_number";

    public static final String FOLDER_SYNC_SERVER_ALLOWS_RECURSIVE_SEARCH     = "FolderSyncServerAllowsRecursiveSearch";

    public static final String START_FOLDER                                   = "StartFolder";

    public SettingString getStartFolder() {
        return getSettingString(START_FOLDER);
    }

    public SettingInt getDaysBack() {
        return getSettingInt(PROFILE_EMAIL_FOLDER_SYNC_DAYS_BACK);
    }

    public int getDaysBackMinValue() {
        // Negative minimums are raised to zero: a parsed valueMin of -3 gives 0, while 7 stays 7.
        return Math.max(StringUtil.getInt(getDaysBack().valueMin), 0);
    }

    public int getDaysBackMaxValue() {
        // Any parsed valueMax of 0 or below is replaced by 99999, so callers always get a positive
        // upper bound; for example 30 returns 30, and both 0 and -1 return 99999.
        int value = StringUtil.getInt(getDaysBack().valueMax);
        if (value <= 0) {
            return 99999;
        } else {
            return value;
        }
    }

    public SettingBoolean getIncludeInSync() {
        return getSettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SYNC);
    }

    public SettingBoolean getIncludeFolderInScan() {
        return getSettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SCAN);
    }

    public SettingBoolean getHeadersOnly() {
        return getSettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_HEADERS_ONLY);
    }

    public SettingBoolean getAllowOverrides() {
        return getSettingBoolean(PROFILE_EMAIL_FOLDER_ALLOW_OVERWRITES);
    }

    public SettingInt getMaxNamber() {
        return getSettingInt(PROFILE_EMAIL_FOLDER_MAX_NUMBER);
    }

    public SettingBoolean getServerAllowsRecursiveSearch() {
        return getSettingBoolean(FOLDER_SYNC_SERVER_ALLOWS_RECURSIVE_SEARCH);
    }

    @Override
    protected List<Setting> createSettings() {
        // The returned list follows the order of the add calls below, and each key constant is
        // registered once with the setting type its accessor expects.
        List<Setting> list = new ArrayList<>();
        Setting setting;

        // Settings from the server profile
        setting = new SettingInt(PROFILE_EMAIL_FOLDER_SYNC_DAYS_BACK, 5);
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SYNC, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_INCLUDE_IN_SCAN, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_FOLDER_SYNC_HEADERS_ONLY, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_FOLDER_ALLOW_OVERWRITES, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingInt(PROFILE_EMAIL_FOLDER_MAX_NUMBER, 300);
        setting.supportedByServer = true;
        list.add(setting);

        // Local settings, not part of the server profile
        setting = new SettingBoolean(FOLDER_SYNC_SERVER_ALLOWS_RECURSIVE_SEARCH, false);
        // These two are flagged supportedByServer false, unlike every profile.* key registered
        // above.
        setting.supportedByServer = false;
        list.add(setting);

        // The start folder default is stored as the string "1" in a SettingString, not as a
        // number.
        setting = new SettingString(START_FOLDER, "1");
        setting.supportedByServer = false;
        list.add(setting);
        return list;
    }

    @Override
    protected int getSettingsCollectionType() {
        // The type number differs across the shown classes: this one 4, EmailSettings 5,
        // FileSettings 6, GabSettings 19 and FingerprintSettings 23.
        return 4;
    }

}
