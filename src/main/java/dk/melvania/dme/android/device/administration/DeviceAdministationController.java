/*
 * Turns the app's security settings into Android device-admin policies for the
 * DmeDeviceAdminReceiver component. The constructor copies every setting into fields once, so an
 * instance does not see later setting changes and a new one must be built to pick them up.
 * shouldBeActive decides whether the settings need admin rights, and needsActivation compares that
 * with the live admin state. updatePolicies then writes each setting to DevicePolicyManager, or
 * clears a value left from earlier, and checks compliance. When activation is missing or a policy
 * call throws, it logs the user out and returns to the main screen.
 */
package dk.melvania.dme.android.device.administration;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.settings.SecurityGeneralSettings;
import dk.melvania.dmemail.R;

public class DeviceAdministationController extends BroadcastReceiver {

    private static final String TAG = DeviceAdministationController.class.getSimpleName();
    /**
     * Indexed by the passwordQualityIndex setting: 0 means no requirement, 3 gives NUMERIC and 6
     * gives COMPLEX; updatePolicies only looks up indices 1 to 6.
     */
    private static final int[] passwordQualities = new int[] { DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
        DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
        DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
        DevicePolicyManager.PASSWORD_QUALITY_COMPLEX };

    /**
     * For most of these fields, zero means the setting asks for nothing, and updatePolicies then
     * clears any value the admin set before.
     */
    private boolean corporateDevice = false;
    private int passwordQualityIndex = 0;
    private int passwordMinLength = 0;
    /**
     * Held in seconds; updatePolicies multiplies by 1000 before passing it to the policy manager.
     */
    private long passwordTimeout = 0L;
    private int passwordHistoryLength = 0;
    private int passwordMinLetters = 0;
    private int passwordMinLowercaseLetters = 0;
    private int passwordMinNonLetters = 0;
    private int passwordMinDigits = 0;
    private int passwordMinSymbols = 0;
    private int passwordMinUppercaseLetters = 0;
    /**
     * Held in minutes; updatePolicies multiplies by 60000, so 5 becomes 300000 ms.
     */
    private int maxInactivityTimeLock = 0;
    private int maxPasswordFailedAttempts = 0;
    /**
     * 1 disables the camera; any other value except -1, including the default 0, sets it enabled;
     * -1 only clears an existing disable.
     */
    private int disableCamera = 0;
    /**
     * 1 requests encryption and is the only value isStorageEncryptionSufficient checks; other
     * nonzero values turn the request off, and 0 clears an earlier request.
     */
    private int requestStorageEncryption = 0;
    /**
     * Every policy call is bound to this component, so policies belong to the
     * DmeDeviceAdminReceiver admin.
     */
    private ComponentName adminName;
    private DevicePolicyManager devicePolicyManager;

    /**
     * Reads GApp.instance and G.instance, so both must be initialised before any instance is
     * built.
     */
    public DeviceAdministationController() {
        adminName = new ComponentName(GApp.instance, DmeDeviceAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) GApp.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);

        SecurityGeneralSettings securityGeneral = G.instance.getSettings().getSecurityGeneral();
        corporateDevice = securityGeneral.getCorporateDevice().getValue();
        passwordQualityIndex = securityGeneral.getDAPasswordQuality().getValue();
        passwordMinLength = securityGeneral.getDAMinimumPasswordLength().getValue();
        passwordTimeout = securityGeneral.getDAPasswordExpirationTimeout().getValue();
        passwordHistoryLength = securityGeneral.getDAPasswordHistoryRestriction().getValue();
        passwordMinLetters = securityGeneral.getDAMinimumLettersRequiredInPassword().getValue();
        passwordMinLowercaseLetters = securityGeneral.getDAMinimumLowercaseLettersRequiredInPassword().getValue();
        passwordMinNonLetters = securityGeneral.getDAMinimumNonLetterCharactersRequiredInPassword().getValue();
        passwordMinDigits = securityGeneral.getDAMinimumNumericalDigitsRequiredInPassword().getValue();
        passwordMinSymbols = securityGeneral.getDAMinimumSymbolsRequiredInPassword().getValue();
        passwordMinUppercaseLetters = securityGeneral.getDAMinimumUppercaseLettersRequiredInPassword().getValue();
        maxInactivityTimeLock = securityGeneral.getDAMaximumInactivityTimeLock().getValue();
        maxPasswordFailedAttempts = securityGeneral.getDAMaximumFailedPasswordAttempts().getValue();
        disableCamera = securityGeneral.getDADisableCamera().getValue();
        requestStorageEncryption = securityGeneral.getDARequestStorageEncryption().getValue();
    }

    @TargetApi(8)
    private boolean isActive() {
        return devicePolicyManager.isAdminActive(adminName);
    }

    /**
     * True when the corporate flag is set or any restriction is nonzero; the per-character
     * minimums only count when the quality index is 6. Example: index 0 with minimum digits 3 and
     * everything else 0 returns false. passwordMinLength is not part of the test.
     */
    public boolean shouldBeActive() {
        return corporateDevice
                || passwordQualityIndex != 0
                || passwordHistoryLength != 0
                || passwordTimeout != 0
                || (passwordHistoryLength != 0 && passwordQualityIndex != 0)
                || (passwordQualityIndex == 6 && (passwordMinLetters != 0 || passwordMinLowercaseLetters != 0 || passwordMinNonLetters != 0
                        || passwordMinDigits != 0 || passwordMinSymbols != 0 || passwordMinUppercaseLetters != 0))
                || maxInactivityTimeLock != 0
                || maxPasswordFailedAttempts != 0
                || disableCamera != 0
                || requestStorageEncryption != 0;
    }

    /**
     * The blocking condition used by updatePolicies and by the receiver's onDisabled.
     */
    public boolean needsActivation() {
        return shouldBeActive() && !isActive();
    }

    /**
     * Called at the end of updatePolicies; both the password check and the encryption check must
     * pass.
     */
    public boolean isInCompliance() {
        return isActivePasswordSufficient() && isStorageEncryptionSufficient();
    }

    @TargetApi(8)
    public boolean isActivePasswordSufficient() {
        return devicePolicyManager.isActivePasswordSufficient();
    }

    @TargetApi(11)
    public boolean isStorageEncryptionSufficient() {
        // Only setting value 1 is checked; below API 11 the status can't be queried, so it counts
        // as met.
        if (requestStorageEncryption != 1 || Build.VERSION.SDK_INT < 11) return true;
        int status = devicePolicyManager.getStorageEncryptionStatus();
        // ACTIVATING is accepted, so encryption still in progress does not block the user.
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING
            || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The device admin API exists from API 8; when not yet active, the user is prompted from
        // the current activity, which must exist at this point.
        if (Build.VERSION.SDK_INT < 8) return;
        if (!isActive()) {
            Intent addDeviceAdminIntent = getIntentToAddDMEAsDeviceAdmin();
            GApp.instance.getCurrentActivity().startActivity(addDeviceAdminIntent);
        }
    }

    /**
     * Logs the user out as well as leaving the screen, unlike the compliance path in
     * updatePolicies, which only moves to the main screen.
     */
    private void cantUpdatePolicies() {
        Log.e(TAG, "Cannot update device administrator policies. Not activated. Locking DME.");
        G.instance.getUser().setLoggedIn(false);
        G.instance.getStatus().moveToMainScreen();
    }

    @SuppressLint("NewApi")
    public void updatePolicies() {
        // Checked first, so settings that need admin rights while the admin is inactive lock the
        // app instead of silently doing nothing.
        if (needsActivation()) {
            cantUpdatePolicies();
            return;
        }
        // No policy is needed and no admin rights exist, so there is nothing to write.
        if (!isActive()) return;

        try {
            int quality;
            // Indices 1 to 6 map through the table, and older API levels are then downgraded.
            // Values above 6 or below 0 match neither branch and leave the current quality
            // unchanged.
            if (passwordQualityIndex > 0 && passwordQualityIndex < passwordQualities.length) {
                quality = passwordQualities[passwordQualityIndex];
                quality = getSupportedPasswordQuality(quality);
                try {
                    devicePolicyManager.setPasswordQuality(adminName, quality);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Could not set password quality: " + quality);
                    devicePolicyManager.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                }
            } else if (devicePolicyManager.getPasswordQuality(adminName) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED && passwordQualityIndex == 0) {
                try {
                    devicePolicyManager.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Could not remove password quality");
                    devicePolicyManager.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                }
            }
            // Each remaining policy follows the same pattern: a nonzero setting is written, and a
            // zero setting resets a previously set value to 0, so turning a setting off removes
            // the policy.
            if (passwordMinLength != 0) {
                devicePolicyManager.setPasswordMinimumLength(adminName, passwordMinLength);
            } else if (devicePolicyManager.getPasswordMinimumLength(adminName) != 0) {
                devicePolicyManager.setPasswordMinimumLength(adminName, 0);
            }
            if (maxPasswordFailedAttempts != 0) {
                // After this many failed unlock attempts the system wipes the device.
                devicePolicyManager.setMaximumFailedPasswordsForWipe(adminName, maxPasswordFailedAttempts);
            } else if (devicePolicyManager.getMaximumFailedPasswordsForWipe(adminName) > 0) {
                devicePolicyManager.setMaximumFailedPasswordsForWipe(adminName, 0);
            }
            if (maxInactivityTimeLock != 0) {
                devicePolicyManager.setMaximumTimeToLock(adminName, maxInactivityTimeLock * 1000 * 60);
            } else if (devicePolicyManager.getMaximumTimeToLock(adminName) != 0) {
                devicePolicyManager.setMaximumTimeToLock(adminName, 0);
            }
            // The per-character minimums, expiration, history and encryption calls need API 11.
            if (Build.VERSION.SDK_INT >= 11) {
                if (passwordMinLetters != 0) {
                    devicePolicyManager.setPasswordMinimumLetters(adminName, passwordMinLetters);
                } else if (devicePolicyManager.getPasswordMinimumLetters(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumLetters(adminName, 0);
                }
                if (passwordMinLowercaseLetters != 0) {
                    devicePolicyManager.setPasswordMinimumLowerCase(adminName, passwordMinLowercaseLetters);
                } else if (devicePolicyManager.getPasswordMinimumLowerCase(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumLowerCase(adminName, 0);
                }
                if (passwordMinNonLetters != 0) {
                    devicePolicyManager.setPasswordMinimumNonLetter(adminName, passwordMinNonLetters);
                } else if (devicePolicyManager.getPasswordMinimumNonLetter(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumNonLetter(adminName, 0);
                }
                if (passwordMinDigits != 0) {
                    devicePolicyManager.setPasswordMinimumNumeric(adminName, passwordMinDigits);
                } else if (devicePolicyManager.getPasswordMinimumNumeric(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumNumeric(adminName, 0);
                }
                if (passwordMinSymbols != 0) {
                    devicePolicyManager.setPasswordMinimumSymbols(adminName, passwordMinSymbols);
                } else if (devicePolicyManager.getPasswordMinimumSymbols(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumSymbols(adminName, 0);
                }
                if (passwordMinUppercaseLetters != 0) {
                    devicePolicyManager.setPasswordMinimumUpperCase(adminName, passwordMinUppercaseLetters);
                } else if (devicePolicyManager.getPasswordMinimumUpperCase(adminName) != 0) {
                    devicePolicyManager.setPasswordMinimumUpperCase(adminName, 0);
                }
                if (passwordTimeout != 0L) {
                    // The setting is in seconds, the policy in milliseconds
                    if (devicePolicyManager.getPasswordExpirationTimeout(adminName) != passwordTimeout * 1000) {
                        devicePolicyManager.setPasswordExpirationTimeout(adminName, passwordTimeout * 1000);
                    }
                } else if (devicePolicyManager.getPasswordExpirationTimeout(adminName) != 0) {
                    devicePolicyManager.setPasswordExpirationTimeout(adminName, 0);
                }
                if (passwordHistoryLength != 0) {
                    devicePolicyManager.setPasswordHistoryLength(adminName, passwordHistoryLength);
                } else if (devicePolicyManager.getPasswordHistoryLength(adminName) != 0) {
                    devicePolicyManager.setPasswordHistoryLength(adminName, 0);
                }
                if (requestStorageEncryption != 0) {
                    // Value 1 maps to true; any other nonzero value maps to false.
                    devicePolicyManager.setStorageEncryption(adminName, requestStorageEncryption == 1 ? true : false);
                } else if (devicePolicyManager.getStorageEncryption(adminName)) {
                    devicePolicyManager.setStorageEncryption(adminName, false);
                }
            }
            // The camera policy needs API 14.
            if (Build.VERSION.SDK_INT >= 14) {
                if (disableCamera != -1) {
                    devicePolicyManager.setCameraDisabled(adminName, disableCamera == 1 ? true : false);
                } else if (devicePolicyManager.getCameraDisabled(adminName)) {
                    devicePolicyManager.setCameraDisabled(adminName, false);
                }
            }
            // Policies were applied but the current password or encryption falls short, so the
            // user is sent to the main screen without being logged out.
            if (!isInCompliance()) {
                G.instance.getStatus().moveToMainScreen();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't update policies: " + e.getMessage());
            cantUpdatePolicies();
        }
    }

    /**
     * Downgrades qualities the running API level lacks: BIOMETRIC_WEAK below 14 becomes SOMETHING,
     * and COMPLEX below 11 becomes ALPHANUMERIC. Every change is logged.
     */
    private int getSupportedPasswordQuality(int quality) {
        int destQuality = quality;
        if (quality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK && Build.VERSION.SDK_INT < 14) destQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        if (quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX && Build.VERSION.SDK_INT < 11) destQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        if (quality != destQuality) Log.e(TAG, "Changed password quality from " + quality + " to " + destQuality);
        return destQuality;
    }

    /**
     * Builds the system request for the user to grant admin rights to adminName, with the app's
     * explanation text; onReceive starts it.
     */
    public Intent getIntentToAddDMEAsDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, GApp.instance.getString(R.string.deviceadminexplanation));
        return intent;
    }

    @TargetApi(8)
    public void wipe(boolean wipeExternal) {
        // Wipes when the API level is at least 8, including external storage when wipeExternal is
        // true. Otherwise the call does nothing.
        if (Build.VERSION.SDK_INT >= 8) devicePolicyManager.wipeData(wipeExternal ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
    }

}
