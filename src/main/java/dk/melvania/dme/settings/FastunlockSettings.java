/*
 * Adds a pin-code timeout accessor shared by subclasses such as FingerprintSettings, which supply
 * createSettings and the collection type.
 */
package dk.melvania.dme.settings;

public abstract class FastunlockSettings extends SettingsCollection {

    public static final String PROFILE_PINCODE_TIMEOUT = "profile.pin_code_timeout";

    public SettingInt getPincodeTimeout() {
        return getSettingInt(PROFILE_PINCODE_TIMEOUT);
    }

}
