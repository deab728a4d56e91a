package dk.melvania.dme.android.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import dk.melvania.dme.android.ui.Login;
import dk.melvania.dmemail.R;

/**
 * The fingerprint login dialog of the login screen. It listens to the fingerprint sensor while it
 * is shown; a recognised finger closes it and continues the login in
 * Login.onFingerprintAuthenticated. "Use password" closes it and leaves the password login.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DmeFingerprintAuthenticationDialogFragment extends DialogFragment {

	private CancellationSignal cancellationSignal;
	private boolean selfCancelled;

	public DmeFingerprintAuthenticationDialogFragment() {
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.qtn_fingerprint_title);
		builder.setMessage(R.string.qtn_fingerprint_touch_sensor);
		builder.setNegativeButton(R.string.qtn_fingerprint_use_password, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopListening();
				dismissAllowingStateLoss();
			}
		});
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();
		startListening();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopListening();
	}

	private void setMessage(int resId) {
		Dialog dialog = getDialog();
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(getString(resId));
		}
	}

	private void setMessage(CharSequence text) {
		Dialog dialog = getDialog();
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(text);
		}
	}

	private void startListening() {
		FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
		if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
			setMessage(R.string.qtn_fingerprint_not_available);
			return;
		}
		cancellationSignal = new CancellationSignal();
		selfCancelled = false;
		fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				if (!selfCancelled) {
					setMessage(errString);
				}
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
				setMessage(helpString);
			}

			@Override
			public void onAuthenticationFailed() {
				setMessage(R.string.qtn_fingerprint_not_recognized);
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				cancellationSignal = null;
				Activity activity = getActivity();
				dismissAllowingStateLoss();
				if (activity instanceof Login) {
					((Login) activity).onFingerprintAuthenticated();
				}
			}
		}, null);
	}

	private void stopListening() {
		if (cancellationSignal != null) {
			selfCancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}
}
