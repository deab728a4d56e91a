/*
 * Receives the system's device-admin lifecycle callbacks for the app. Each callback builds a new
 * DeviceAdministationController, so it acts on the current settings. Policies are applied when
 * admin rights are granted, a warning is given when the user tries to disable them, and the user
 * is sent to the main screen when the settings still need the admin or the password falls short.
 */
package dk.melvania.dme.android.device.administration;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dmemail.R;

@TargetApi(8)
public class DmeDeviceAdminReceiver extends DeviceAdminReceiver {

    private final String TAG = DmeDeviceAdminReceiver.class.getSimpleName();

    void showToast(Context context, int msgId) {
        DmeToast.makeText(context, msgId, true).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "DME device administrator enabled.");
        // Policies are written as soon as the rights are granted.
        new DeviceAdministationController().updatePolicies();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Returning null shows no warning in the system's disable dialog; the warning text is
        // returned only while the settings still need the admin.
        CharSequence msg = null;
        DeviceAdministationController deviceAdmin = new DeviceAdministationController();
        if (deviceAdmin.shouldBeActive()) {
            G.instance.getStatus().moveToMainScreen();
            msg = GApp.instance.getResources().getString(R.string.daWarningDisable);
        }
        return msg;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.e(TAG, "DME device administrator has been disabled.");
        DeviceAdministationController deviceAdmin = new DeviceAdministationController();
        // True here whenever the settings need the admin, because it has just been removed.
        if (deviceAdmin.needsActivation()) {
            G.instance.getStatus().moveToMainScreen();
            Log.e(TAG, "DME Device Administration has been disabled. DME is no longer accessible.");
            showToast(context, R.string.daDisabledDmeNotAccessible);
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        DeviceAdministationController deviceAdmin = new DeviceAdministationController();
        // The new password is checked against the policies now in force.
        if (!deviceAdmin.isActivePasswordSufficient()) {
            G.instance.getStatus().moveToMainScreen();
            showToast(context, R.string.daPasswordNotSufficient);
        }
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        // Only logs; a wipe after repeated failures is carried out by the system under
        // setMaximumFailedPasswordsForWipe.
        Log.e(TAG, "Device login attempt failed.");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) { }

}
