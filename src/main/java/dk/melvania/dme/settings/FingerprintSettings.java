/*
 * Extends the pin-code timeout accessor from FastunlockSettings with a fingerprint-enable flag.
 * createSettings registers only that flag, server-supported with default true, and the class
 * reports collection type 23.
 */
package dk.melvania.dme.settings;

import java.util.ArrayList;
import java.util.List;

public class FingerprintSettings extends FastunlockSettings {

    public static final String PROFILE_FINGERPRINT_ENABLE = "profile.touchid_enable";

    public SettingBoolean getFingerprintEnabled() {
        return getSettingBoolean(PROFILE_FINGERPRINT_ENABLE);
    }

    @Override
    protected List<Setting> createSettings() {
        List<Setting> list = new ArrayList<>();

        Setting setting;
        setting = new SettingBoolean(PROFILE_FINGERPRINT_ENABLE, true);
        setting.supportedByServer = true;
        // The block is marked hidden before the setting is added, so the returned setting already
        // carries that state.
        setting.block.setHidden();
        list.add(setting);
        return list;
    }

    @Override
    protected int getSettingsCollectionType() {
        return 23;
    }

}
