/*
 * Security settings screen built on DmeSettingsActivity's hooks: init creates each preference
 * control, addControls puts them into the group, and bindData copies values between the stored
 * settings and the controls in the direction given by toControls. The SIM change list and the
 * certificate row are added in every version; username display, attachment permissions, S/MIME
 * password and logout timeout are added only in the full version. The S/MIME password and
 * certificate removal skip the settings binding and act on the encryption and signature providers
 * directly.
 */
package dk.melvania.dme.android.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.android.controls.DmeDaysPreference;
import dk.melvania.dme.android.controls.DmeDialogPreference;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.ControlsWrapper;
import dk.melvania.dme.android.ui.DmeSettingsActivity;
import dk.melvania.dme.data.SimCardChangeAction;
import dk.melvania.dme.security.SignatureParams;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

public class SecuritySettingsActivity extends DmeSettingsActivity {
	private ListPreference lsSimChange;
	private CheckBoxPreference chkShowUsernameOnLogout;
	private CheckBoxPreference chkAllowAttachmentDownload;
	private CheckBoxPreference chkAllowAttachmentUpload;
	private DmeDialogPreference dlgSMimePassword;
	private EditTextPreference edLogoutTimeout;
	private DialogPreference certificate;
	public static final int RESULT_PASSWORD = 0x3E9;

	/**
	 * addControls and bindData read these fields directly, so they rely on init having created
	 * every control first.
	 */
	@Override
	protected void init() {
		this.lsSimChange = createControlActionSimCardChange();
		this.chkShowUsernameOnLogout = createShowUsernameOnLogout();
		this.chkAllowAttachmentDownload = createAllowAttachmentDownload();
		this.chkAllowAttachmentUpload = createAllowAttachmentUpload();
		createControlCertificate();
		this.dlgSMimePassword = createControlSMimePassword();
		this.edLogoutTimeout = createControlLogoutTimeout();
	}

	private CheckBoxPreference createAllowAttachmentDownload() {
		CheckBoxPreference ctrl = new CheckBoxPreference(this);
		ctrl.setTitle("Allow Attachment Download");
		return ctrl;
	}

	private CheckBoxPreference createAllowAttachmentUpload() {
		CheckBoxPreference ctrl = new CheckBoxPreference(this);
		ctrl.setTitle("Allow Attachment Upload");
		return ctrl;
	}

	private CheckBoxPreference createShowUsernameOnLogout() {
		CheckBoxPreference ctrl = new CheckBoxPreference(this);
		ctrl.setTitle("Username ON Logout");
		return ctrl;
	}

	/**
	 * The password is held in the preference's tag rather than in stored preferences; the OK
	 * button updates tag and summary, and bindData writes the tag to the encryption store when
	 * saving.
	 */
	private DmeDialogPreference createControlSMimePassword()
	{
		DmeDialogPreference ctrl = new DmeDialogPreference(this, null)
		{
			protected void showDialog(Bundle state)
			{

				AlertDialog.Builder alert = new AlertDialog.Builder(SecuritySettingsActivity.this);

				alert.setTitle(SecuritySettingsActivity.this.getResources().getText(R.string.qtn_smime_password));

				// Set an EditText view to get user input
				final EditText input = new EditText(SecuritySettingsActivity.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();

					// Goes through the field rather than the local ctrl; showDialog runs only
					// after init has stored this same preference in the field.
					dlgSMimePassword.tag = value;
					// The summary never shows the password itself: a non-empty value shows a fixed
					// mask, and an empty one goes through emptyToNone.
					dlgSMimePassword.setSummary(ControlsWrapper.emptyToNone(dlgSMimePassword.tag.length() > 0 ? "**********" : ""));
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					}
				});

				alert.show();
			}
		};

		ctrl.setTitle(R.string.qtn_smime_password);
		ctrl.tag = G.instance.getEncryption().getSMimePassword();
		ctrl.setSummary(ControlsWrapper.emptyToNone(ctrl.tag.length() > 0 ? "**********" : ""));

		return ctrl;
	}

	/**
	 * Logout timeout in minutes, with its allowed range parsed from the setting's valueMin and
	 * valueMax strings.
	 */
	protected EditTextPreference createControlLogoutTimeout()
	{
		DmeDaysPreference ctrl = new DmeDaysPreference(this, null) {
			@Override
			protected int getMaxValue() {
				return StringUtil.getInt(G.instance.getSettings().getSecurity().getLogOutTime().valueMax);
			}

			@Override
			protected int getMinValue() {
				return StringUtil.getInt(G.instance.getSettings().getSecurity().getLogOutTime().valueMin);
			}

			@Override
			protected String getSettingValue() {
				int i = G.instance.getSettings().getSecurity().getLogOutTime().getValue();
				// Zero or less means no timeout and is shown as an empty value; for example 0
				// gives "" and 15 gives "15".
				return i <= 0 ? "" : ("" + i);
			}

			@Override
			protected String getDaysTitle() {
				return StringUtil.removeParams(GApp.instance.getString(R.string.qtn_logoff_timeout));
			}

			@Override
			protected String getRangeDynamic() {
				// The title with its parameters removed, plus a "(%1$s)" placeholder for the range
				// text.
				return StringUtil.removeParams(GApp.instance.getString(R.string.qtn_logoff_timeout)) + "(%1$s)";
			}

			@Override
			protected void setDaysSummary(Preference preference, int value) {
				// A positive value shows as the number followed by the Minutes text, so 15 gives
				// "15 " plus that text; zero or less shows the none text.
				if (value > 0)
					preference.setSummary(value + " " + GApp.instance.getString(R.string.Minutes));
				else
                    preference.setSummary(ControlsWrapper.emptyToNone(""));
			}
		};

		return ctrl;
	}

	private ListPreference createControlActionSimCardChange() {
		ListPreference ctrl = new ListPreference(this);
		ctrl.setTitle(R.string.qtn_G_TXT_ACTION_ON_SIM_CHANGE);
		ctrl.setEntries(SimCardChangeAction.getEntries());
		ctrl.setEntryValues(SimCardChangeAction.getEntryValues());
		ctrl.setDialogTitle(R.string.qtn_G_TXT_ACTION_ON_SIM_CHANGE);

		int i = G.instance.getSettings().getGeneral().getSimChangeAction().getValue();
		ctrl.setSummary(SimCardChangeAction.getActionText(i));

		ctrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The list keeps entry values as strings, so the new value is parsed back to an
				// int to look up its display text; returning true lets the list accept the change.
				int action = Integer.parseInt(newValue.toString());
				String s = SimCardChangeAction.getActionText(action);
				preference.setSummary(s);
				return true;
			}
		});
		return ctrl;
	}

	/**
	 * Row that removes the client certificate after a confirmation dialog.
	 */
	private void createControlCertificate() {
		certificate = new DialogPreference(SecuritySettingsActivity.this, null) {
			@Override
			protected void onDialogClosed(boolean positiveResult) {
				super.onDialogClosed(positiveResult);
				// Only a positive confirmation clears the stored signature and disables the row,
				// since nothing is left to remove.
				if (positiveResult) {
					G.instance.getSignatureProvider().clear();
					certificate.setSummary(R.string.qtn_none);
					certificate.setEnabled(false);
				}
			}
		};
		certificate.setTitle(R.string.qtn_remove_client_certificate);
		certificate.setDialogTitle(R.string.qtn_remove_client_certificate);
		certificate.setDialogMessage(R.string.qtn_remove_client_certificate_warning);
		certificate.setDialogIcon(android.R.drawable.ic_dialog_info);

		SignatureParams sp = G.instance.getSignatureProvider().load();
		// The row is enabled only when saved signature parameters exist and have a non-empty url;
		// otherwise it shows the none text and cannot be opened.
		boolean b = sp != null && !StringUtil.isNullOrEmpty(sp.url);
		if (b) {
			certificate.setSummary(R.string.qtn_select_to_remove);
			certificate.setEnabled(true);
		} else {
			certificate.setSummary(R.string.qtn_none);
			certificate.setEnabled(false);
		}
	}

	/**
	 * The SIM change action and both attachment permissions are bound in every version; the other
	 * controls are bound only in the full version.
	 */
	@Override
	protected void bindData(boolean toControls) {
		ControlsWrapper.bind(G.instance.getSettings().getGeneral().getSimChangeAction(), lsSimChange, toControls);

		ControlsWrapper.bind(G.instance.getSettings().getEmail().getAllowAttachmentDownload(), chkAllowAttachmentDownload, toControls);
		ControlsWrapper.bind(G.instance.getSettings().getEmail().getAllowAttachmentUpload(), chkAllowAttachmentUpload, toControls);

		if (G.instance.isFullVersion) {
			ControlsWrapper.bind(G.instance.getSettings().getSecurity().getDisplayUsernameOnLogin(), chkShowUsernameOnLogout, toControls);
			// The S/MIME password is written only in the save direction; loading leaves the tag as
			// read from the encryption store when the control was built.
			if (!toControls)
				G.instance.getEncryption().setSMimePassword(dlgSMimePassword.tag);

			ControlsWrapper.bind(G.instance.getSettings().getSecurity().getLogOutTime(), edLogoutTimeout, toControls);
			// After loading, a stored timeout of zero or less is shown as an empty field instead
			// of its number.
			if (toControls && G.instance.getSettings().getSecurity().getLogOutTime().getValue() <= 0)
				edLogoutTimeout.setText("");
		}
	}

	protected void addControls(PreferenceGroup group) {
		ControlsWrapper.add(G.instance.getSettings().getGeneral().getSimChangeAction(), lsSimChange, group);
		group.addPreference(certificate);

		if (G.instance.isFullVersion) {
			ControlsWrapper.add(G.instance.getSettings().getSecurity().getDisplayUsernameOnLogin(), chkShowUsernameOnLogout, group);

			ControlsWrapper.add(G.instance.getSettings().getEmail().getAllowAttachmentDownload(), chkAllowAttachmentDownload, group);
			ControlsWrapper.add(G.instance.getSettings().getEmail().getAllowAttachmentUpload(), chkAllowAttachmentUpload, group);

			group.addPreference(dlgSMimePassword);
			ControlsWrapper.add(G.instance.getSettings().getSecurity().getLogOutTime(), edLogoutTimeout, group);
		}
	}
}
