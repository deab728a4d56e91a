/*
 * Holds one server-supported boolean for file sync with default false, plus a fixed deletion limit
 * of 10, and reports collection type 6.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class FileSettings extends SettingsCollection {

    public static final String PROFILE_ENABLE_FILE_SYNC               = "profile.enable_file_sync";

    private static final int FILE_MAX_DELETIONS = 10;

    /**
     * This accessor is synchronized on the collection instance, as is
     * GabSettings.getAllowGabSearch.
     */
    public synchronized SettingBoolean getSyncEnabled() {
        return getSettingBoolean(PROFILE_ENABLE_FILE_SYNC);
    }

    @Override
    protected List<Setting> createSettings() {
        List<Setting> list = new ArrayList<>();
        Setting setting;
        setting = new SettingBoolean(PROFILE_ENABLE_FILE_SYNC, false);
        setting.supportedByServer = true;
        list.add(setting);
        return list;
    }

    public int getMaxDeletions() {
        return FILE_MAX_DELETIONS;
    }

    @Override
    protected int getSettingsCollectionType() {
        return 6;
    }

    @Override
    public boolean supportedFullVersionOnly() {
        // This overrides the inherited answer so that this collection reports false.
        return false;
    }
}
