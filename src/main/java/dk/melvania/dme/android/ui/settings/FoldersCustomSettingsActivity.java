package dk.melvania.dme.android.ui.settings;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.folders.EmailFolder;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.ui.DmeSettingsActivity;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.settings.EmailFolderSettings;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Sync settings of one mail folder: the default settings, or its own days back, inclusion in sync
 * and in the mail scan, and headers only. The folder is the one placed in instance before the
 * screen is started. A saved change is marked for upload at the next mail sync.
 */
public class FoldersCustomSettingsActivity extends DmeSettingsActivity {

	/**
	 * The folder to edit; set by the caller before starting the activity.
	 */
	public static EmailFolderTreeItem instance;

	private EmailFolder folder;
	private CheckBoxPreference chbUseDefault;
	private EditTextPreference edDaysBack;
	private CheckBoxPreference chbIncludeInSync;
	private CheckBoxPreference chbIncludeInScan;
	private CheckBoxPreference chbHeadersOnly;

	@Override
	protected void init() {
		if (instance == null || instance.item == null)
			throw new DmeWrongArgumentException("FoldersCustomSettingsActivity. No folder is given.");
		// The stored row is edited when there is one, so the latest values are shown.
		EmailFolder stored = G.instance.getEmailFolderProvider().loadById(instance.item.getDmeId());
		folder = stored != null ? stored : instance.item;
		setTitle(folder.name);

		chbUseDefault = new CheckBoxPreference(this);
		chbUseDefault.setTitle(R.string.email_folder_settings_use_default);
		chbUseDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				enableOwnSettings(!((Boolean) newValue));
				return true;
			}
		});

		edDaysBack = new EditTextPreference(this);
		edDaysBack.setTitle(R.string.email_folder_settings_days_back);
		edDaysBack.setDialogTitle(GApp.instance.getString(R.string.email_folder_settings_days_back_range,
				getFolderSettings().getDaysBackMinValue(), getFolderSettings().getDaysBackMaxValue()));
		edDaysBack.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		edDaysBack.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		chbIncludeInSync = new CheckBoxPreference(this);
		chbIncludeInSync.setTitle(R.string.email_folder_settings_include_in_sync);

		chbIncludeInScan = new CheckBoxPreference(this);
		chbIncludeInScan.setTitle(R.string.email_folder_settings_include_in_scan);

		chbHeadersOnly = new CheckBoxPreference(this);
		chbHeadersOnly.setTitle(R.string.email_folder_settings_headers_only);
	}

	private EmailFolderSettings getFolderSettings() {
		return G.instance.getSettings().getEmailFolder();
	}

	@Override
	protected void addControls(PreferenceGroup group) {
		group.addPreference(chbUseDefault);
		group.addPreference(edDaysBack);
		group.addPreference(chbIncludeInSync);
		group.addPreference(chbIncludeInScan);
		group.addPreference(chbHeadersOnly);
	}

	/**
	 * The folder's own values can be edited only when the server allows overrides and the folder
	 * does not follow the defaults.
	 */
	private void enableOwnSettings(boolean enabled) {
		boolean allowed = getFolderSettings().getAllowOverrides().getValue();
		chbUseDefault.setEnabled(allowed);
		edDaysBack.setEnabled(allowed && enabled);
		chbIncludeInSync.setEnabled(allowed && enabled);
		chbIncludeInScan.setEnabled(allowed && enabled);
		chbHeadersOnly.setEnabled(allowed && enabled);
	}

	@Override
	protected void bindData(boolean fromSettingsToControls) {
		if (fromSettingsToControls) {
			chbUseDefault.setChecked(folder.useDefaultSettings);
			edDaysBack.setText(Integer.toString(folder.folderDaysBack));
			edDaysBack.setSummary(Integer.toString(folder.folderDaysBack));
			chbIncludeInSync.setChecked(folder.includedInSync);
			chbIncludeInScan.setChecked(folder.includedInMailScan);
			chbHeadersOnly.setChecked(folder.headersOnly);
			enableOwnSettings(!folder.useDefaultSettings);
		} else {
			folder.useDefaultSettings = chbUseDefault.isChecked();
			folder.folderDaysBack = StringUtil.getInt(edDaysBack.getText());
			folder.includedInSync = chbIncludeInSync.isChecked();
			folder.includedInMailScan = chbIncludeInScan.isChecked();
			folder.headersOnly = chbHeadersOnly.isChecked();
		}
	}

	@Override
	protected void validate() {
		int daysBack = StringUtil.getInt(edDaysBack.getText());
		int min = getFolderSettings().getDaysBackMinValue();
		int max = getFolderSettings().getDaysBackMaxValue();
		if (!chbUseDefault.isChecked() && (daysBack < min || daysBack > max))
			throw new DmeWrongArgumentException(GApp.instance.getString(R.string.email_folder_settings_days_back_range, min, max));
	}

	@Override
	protected boolean save() {
		boolean unchanged = folder.useDefaultSettings == chbUseDefault.isChecked()
				&& Integer.toString(folder.folderDaysBack).equals(edDaysBack.getText())
				&& folder.includedInSync == chbIncludeInSync.isChecked()
				&& folder.includedInMailScan == chbIncludeInScan.isChecked()
				&& folder.headersOnly == chbHeadersOnly.isChecked();
		if (!super.save())
			return false;
		if (!unchanged) {
			// The folder goes to the server with the next mail sync.
			folder.syncState.setUpdated();
			G.instance.getEmailFolderProvider().update(folder, false);
			instance.item = folder;
		}
		return true;
	}
}
