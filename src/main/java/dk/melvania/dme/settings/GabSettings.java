/*
 * Registers a single server-supported boolean with default true, reads it through a synchronized
 * accessor, and reports collection type 19.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class GabSettings extends SettingsCollection {

    public static final String PROFILE_ALLOW_GAB_SEARCH   = "profile.allow_gab_search";

    /**
     * This locks on the collection instance while the lookup runs, like
     * FileSettings.getSyncEnabled.
     */
    public synchronized SettingBoolean getAllowGabSearch() {
        return getSettingBoolean(PROFILE_ALLOW_GAB_SEARCH);
    }

    @Override
    protected List<Setting> createSettings() {
        List<Setting> list = new ArrayList<>();
        Setting setting;
        setting = new SettingBoolean(PROFILE_ALLOW_GAB_SEARCH, true);
        setting.supportedByServer = true;
        list.add(setting);
        return list;
    }

    @Override
    protected int getSettingsCollectionType() {
        return 19;
    }
}
