/*
 * Declares the security and device-administration settings of a profile and the typed getters for
 * them. createSettings builds the list: each entry is a typed Setting named by one of the key
 * constants, with a default value and a supportedByServer flag. For the device-administration
 * entries, that flag depends on the Android SDK level of the running device. The getters look each
 * setting up by the same key constant through the inherited getSettingBoolean, getSettingInt and
 * getSettingLong helpers. The type created for a key and the type its getter asks for therefore
 * have to match.
 */
package dk.melvania.dme.settings;

import android.os.Build;

import dk.melvania.dme.G;

import java.util.ArrayList;
import java.util.List;

public class SecurityGeneralSettings extends SettingsCollection {
	/**
	 * Each constant is both the name given to its Setting in createSettings and the key the
	 * getters look up. Changing a value changes both at once.
	 */
	public static final String PROFILE_ENFORCE_PREFERRED_OPERATOR = "profile.enforce_preferred_operator"; // Enforce preferred network operator
	public static final String PROFILE_ENABLE_TRAFFIC_LOG = "profile.enable_traffic_log";
	public static final String PROFILE_PREVENT_UNINSTALL = "profile.prevent_uninstall";
	public static final String PROFILE_DM_ONLY_CLIENT = "profile.dm_only_client"; // Run as DM only client
	public static final String PROFILE_CORPORATE_DEVICE = "profile.corporate_device";
	
	/**
	 * The PROFILE_DA_ keys all start at 0 in createSettings. Only the expiration timeout is a
	 * long; the rest are ints.
	 */
	public static final String PROFILE_DA_PASSWORD_QUALITY = "profile.da_password_quality";
	public static final String PROFILE_DA_MIN_PASSWORD_LEN = "profile.da_min_password_len";
	public static final String PROFILE_DA_MIN_LETTERS_REQ_IN_PASSWORD = "profile.da_min_letters_req_in_password";
	public static final String PROFILE_DA_MIN_LOWERCASE_LETTERS_REQ_IN_PASSWORD = "profile.da_min_lowercase_letters_req_in_password";
	public static final String PROFILE_DA_MIN_NON_LETTER_CHARS_REQ_IN_PASSWORD = "profile.da_min_non_letter_chars_req_in_password";
	public static final String PROFILE_DA_MIN_NUM_DIGITS_REQ_IN_PASSWORD = "profile.da_min_num_digits_req_in_password";
	public static final String PROFILE_DA_MIN_SYM_REQ_IN_PASSWORD = "profile.da_min_sym_req_in_password";
	public static final String PROFILE_DA_MIN_UPPERCASE_LETTERS_REQ_IN_PASSWORD = "profile.da_min_uppercase_letters_req_in_password";
	public static final String PROFILE_DA_PASSWORD_EXP_TIMEOUT = "profile.da_password_exp_timeout";
	public static final String PROFILE_DA_PASSWORD_HISTORY_RESTRICTION = "profile.da_password_history_restriction";
	public static final String PROFILE_DA_MAX_FAILED_PASSWORD_ATTEMPTS = "profile.da_max_failed_password_attempts";
	public static final String PROFILE_DA_MAX_INACTIVITY_TIME_LOCK = "profile.da_max_inactivity_time_lock";
	public static final String PROFILE_DA_REQ_STORAGE_ENCRYPTION = "profile.da_req_storage_encryption";
	public static final String PROFILE_DA_DISABLE_CAMERA = "profile.da_disable_camera";
	
	/**
	 * Returns the Setting object rather than its value, so callers can read it or change it
	 * through setValue.
	 */
	public SettingBoolean getEnforcePreferredOperator() {
		return getSettingBoolean(PROFILE_ENFORCE_PREFERRED_OPERATOR);
	}
	
	public SettingBoolean getEnableTrafficLog() {
		return getSettingBoolean(PROFILE_ENABLE_TRAFFIC_LOG);
	}
	
	/**
	 * Unlike the other getters, this one unwraps the value. Callers get a plain boolean and cannot
	 * change the setting through it.
	 */
	public boolean getPreventUninstall() {
		return getSettingBoolean(PROFILE_PREVENT_UNINSTALL).getValue();
	}
	
	public SettingBoolean getCorporateDevice() {
		return getSettingBoolean(PROFILE_CORPORATE_DEVICE);
	}
	
	public SettingInt getDAPasswordQuality() {
		return getSettingInt(PROFILE_DA_PASSWORD_QUALITY);
	}
	
	public SettingInt getDAMinimumPasswordLength() {
		return getSettingInt(PROFILE_DA_MIN_PASSWORD_LEN);
	}
	
	public SettingInt getDAMinimumLettersRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_LETTERS_REQ_IN_PASSWORD);
	}
	
	public SettingInt getDAMinimumLowercaseLettersRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_LOWERCASE_LETTERS_REQ_IN_PASSWORD);
	}
	
	public SettingInt getDAMinimumNonLetterCharactersRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_NON_LETTER_CHARS_REQ_IN_PASSWORD);
	}
	
	public SettingInt getDAMinimumNumericalDigitsRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_NUM_DIGITS_REQ_IN_PASSWORD);
	}
	
	public SettingInt getDAMinimumSymbolsRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_SYM_REQ_IN_PASSWORD);
	}
	
	public SettingInt getDAMinimumUppercaseLettersRequiredInPassword() {
		return getSettingInt(PROFILE_DA_MIN_UPPERCASE_LETTERS_REQ_IN_PASSWORD);
	}
	
	/**
	 * Matches the SettingLong created for this key in createSettings; every other DA getter asks
	 * for a SettingInt.
	 */
	public SettingLong getDAPasswordExpirationTimeout() {
		return getSettingLong(PROFILE_DA_PASSWORD_EXP_TIMEOUT);
	}
	
	public SettingInt getDAPasswordHistoryRestriction() {
		return getSettingInt(PROFILE_DA_PASSWORD_HISTORY_RESTRICTION);
	}
	
	public SettingInt getDAMaximumFailedPasswordAttempts() {
		return getSettingInt(PROFILE_DA_MAX_FAILED_PASSWORD_ATTEMPTS);
	}
	
	public SettingInt getDAMaximumInactivityTimeLock() {
		return getSettingInt(PROFILE_DA_MAX_INACTIVITY_TIME_LOCK);
	}
	
	/**
	 * Stored as an int rather than a boolean, like the camera setting below.
	 */
	public SettingInt getDARequestStorageEncryption() {
		return getSettingInt(PROFILE_DA_REQ_STORAGE_ENCRYPTION);
	}
	
	public SettingInt getDADisableCamera() {
		return getSettingInt(PROFILE_DA_DISABLE_CAMERA);
	}
	
	@Override
	protected List<Setting> createSettings() {
		// Entries are appended in a fixed order: general settings first, then device
		// administration.
		List<Setting> settings = new ArrayList<Setting>();
		// These three locals are reused for every entry. Each is reassigned to a new object before
		// its flag is set and it is added, so no two entries share an object.
		SettingBoolean item;
		SettingInt itemInt;
		SettingLong itemLng;
		
		/*---------------------------------------------------
		 * General
		 *---------------------------------------------------
		 */
		item = new SettingBoolean(PROFILE_ENFORCE_PREFERRED_OPERATOR, true);
		// Client-side only. supportedByServer is false here and for prevent-uninstall, and true
		// for the other three general settings.
		item.supportedByServer = false;
		settings.add(item);
		
		item = new SettingBoolean(PROFILE_ENABLE_TRAFFIC_LOG, false);
		item.supportedByServer = true;
		settings.add(item);
		
		item = new SettingBoolean(PROFILE_PREVENT_UNINSTALL, false);
		item.supportedByServer = false;
		settings.add(item);
		
		// Defaults to true when G.instance.isFullVersion is false, and to false in the full
		// version. The flag is read at the moment the list is built.
		item = new SettingBoolean(PROFILE_DM_ONLY_CLIENT, !G.instance.isFullVersion);
		item.supportedByServer = true;
		settings.add(item);

		item = new SettingBoolean(PROFILE_CORPORATE_DEVICE, false);
		item.supportedByServer = true;
		settings.add(item);

		/*---------------------------------------------------
		 * Device Administration
		 *---------------------------------------------------
		 */
		itemInt = new SettingInt(PROFILE_DA_PASSWORD_QUALITY, 0); // 0 = unspecified
		// True only when the device runs SDK level 8 or later. For example, it is false on level 7
		// and true on level 10.
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 8;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_PASSWORD_LEN, 0);
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 8;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_LETTERS_REQ_IN_PASSWORD, 0); // 0 = unspecified
		// The character-class minimums need SDK level 11. On a level 8 to 10 device these are
		// false, while quality, length, failed attempts and inactivity lock are true.
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_LOWERCASE_LETTERS_REQ_IN_PASSWORD, 0); // 0 = unspecified
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_NON_LETTER_CHARS_REQ_IN_PASSWORD, 0); // 0 = unspecified		
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_NUM_DIGITS_REQ_IN_PASSWORD, 0); // 0 = unspecified
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_SYM_REQ_IN_PASSWORD, 0); // 0 = unspecified		
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MIN_UPPERCASE_LETTERS_REQ_IN_PASSWORD, 0); // 0 = unspecified		
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		// The only long setting. Its default 0L goes with the SettingLong type that
		// getDAPasswordExpirationTimeout asks for.
		itemLng = new SettingLong(PROFILE_DA_PASSWORD_EXP_TIMEOUT, 0L);
		itemLng.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemLng);

		itemInt = new SettingInt(PROFILE_DA_PASSWORD_HISTORY_RESTRICTION, 0); // 0 = unspecified		
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MAX_FAILED_PASSWORD_ATTEMPTS, 0);
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 8;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_MAX_INACTIVITY_TIME_LOCK, 0);
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 8;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_REQ_STORAGE_ENCRYPTION, 0);
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 11;
		settings.add(itemInt);

		itemInt = new SettingInt(PROFILE_DA_DISABLE_CAMERA, 0);
		// The only setting gated on level 14. On a level 11 to 13 device, storage encryption is
		// marked supported but the camera setting is not.
		itemInt.supportedByServer = Build.VERSION.SDK_INT >= 14;
		settings.add(itemInt);
		
		return settings;
	}

	@Override
	protected int getSettingsCollectionType() {
		// Fixed type code for this collection; it does not depend on the settings inside it.
		return 11;
	}

	@Override
	public boolean supportedFullVersionOnly() {
		// Always returns false, so this collection is not limited to the full version. The local
		// only holds that constant.
		boolean full = false;
		return full;
	}
}
