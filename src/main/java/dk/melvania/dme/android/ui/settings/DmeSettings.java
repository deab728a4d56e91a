package dk.melvania.dme.android.ui.settings;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.ui.ControlsWrapper;
import dk.melvania.dme.android.ui.DmeSettingsActivity;
import dk.melvania.dme.data.EntryItem;
import dk.melvania.dme.email.EmailQuickReply;
import dk.melvania.dmemail.R;

import java.util.LinkedHashMap;

/**
 * The root of the settings (command 2015): the synchronisation switches of the licensed data
 * types and the start-up option, and the entries that open the security and the scheduled sync
 * settings and the mail folders (whose settings open from the folder list), and the kind of a mail's
 * quick reply.
 */
public class DmeSettings extends DmeSettingsActivity {

	private CheckBoxPreference chkEmailSync;
	private CheckBoxPreference chkCalendarSync;
	private CheckBoxPreference chkContactSync;
	private CheckBoxPreference chkToDoSync;
	private CheckBoxPreference chkLaunchOnStartup;
	private Preference prefSecurity;
	private Preference prefScheduledSync;
	private Preference prefEmailFolders;
	private ListPreference lsQuickReply;

	@Override
	protected void init() {
		setTitle(R.string.qtn_settings);
		chkEmailSync = createCheckBox(R.string.qtn_settings_email_sync);
		chkCalendarSync = createCheckBox(R.string.qtn_settings_calendar_sync);
		chkContactSync = createCheckBox(R.string.qtn_settings_contact_sync);
		chkToDoSync = createCheckBox(R.string.qtn_settings_todo_sync);
		chkLaunchOnStartup = createCheckBox(R.string.qtn_settings_launch_on_startup);
		prefSecurity = createScreenEntry(R.string.qtn_settings_security, SecuritySettingsActivity.class);
		prefScheduledSync = createScreenEntry(R.string.qtn_settings_scheduled_sync, ScheduledSettingsActivity.class);
		prefEmailFolders = createScreenEntry(R.string.qtn_G_TXT_FOLDERS, EmailFolderListActivity.class);
		prefEmailFolders.getIntent().putExtra("mode", "folder");
		lsQuickReply = createQuickReplyList();
	}

	/** The reply a mail's quick reply (2028) writes: to the sender or to all, with or without the mail */
	private ListPreference createQuickReplyList() {
		LinkedHashMap<String, EntryItem> items = EmailQuickReply.getItems();
		ListPreference ctrl = new ListPreference(this);
		ctrl.setPersistent(false);
		ctrl.setTitle(R.string.qtn_settings_quick_reply);
		ctrl.setDialogTitle(R.string.qtn_settings_quick_reply);
		ctrl.setEntries(EntryItem.getItemsText(items));
		ctrl.setEntryValues(items.keySet().toArray(new String[0]));
		ctrl.setSummary("%s");
		return ctrl;
	}

	private CheckBoxPreference createCheckBox(int titleId) {
		CheckBoxPreference ctrl = new CheckBoxPreference(this);
		ctrl.setPersistent(false);
		ctrl.setTitle(titleId);
		return ctrl;
	}

	private Preference createScreenEntry(int titleId, Class<?> activityClass) {
		Preference pref = new Preference(this);
		pref.setPersistent(false);
		pref.setTitle(titleId);
		pref.setIntent(new Intent(this, activityClass));
		return pref;
	}

	@Override
	protected void addControls(PreferenceGroup group) {
		if (G.instance.getLicense().emailSyncHasLicense())
			ControlsWrapper.add(G.instance.getSettings().getEmail().getSyncEnabled(), chkEmailSync, group);
		if (G.instance.getLicense().calendarSyncHasLicense())
			ControlsWrapper.add(G.instance.getSettings().getCalendar().getSyncEnabled(), chkCalendarSync, group);
		if (G.instance.getLicense().contactSyncHasLicense())
			ControlsWrapper.add(G.instance.getSettings().getContact().getSyncEnabled(), chkContactSync, group);
		if (G.instance.getLicense().todoSyncHasLicense())
			ControlsWrapper.add(G.instance.getSettings().getToDo().getSyncEnabled(), chkToDoSync, group);
		if (G.instance.isFullVersion)
			ControlsWrapper.add(G.instance.getSettings().getGeneral().getLaunchDmeOnStartup(), chkLaunchOnStartup, group);
		group.addPreference(prefSecurity);
		if (!G.instance.getSettings().getScheduledSync().getSyncEnabled().block.isHidden())
			group.addPreference(prefScheduledSync);
		if (G.instance.getLicense().emailSyncHasLicense()) {
			group.addPreference(prefEmailFolders);
			ControlsWrapper.add(G.instance.getSettings().getEmail().getQuickReply(), lsQuickReply, group);
		}
	}

	@Override
	protected void bindData(boolean toControls) {
		if (G.instance.getLicense().emailSyncHasLicense()) {
			ControlsWrapper.bind(G.instance.getSettings().getEmail().getSyncEnabled(), chkEmailSync, toControls);
			ControlsWrapper.bind(G.instance.getSettings().getEmail().getQuickReply(), lsQuickReply, toControls);
		}
		if (G.instance.getLicense().calendarSyncHasLicense())
			ControlsWrapper.bind(G.instance.getSettings().getCalendar().getSyncEnabled(), chkCalendarSync, toControls);
		if (G.instance.getLicense().contactSyncHasLicense())
			ControlsWrapper.bind(G.instance.getSettings().getContact().getSyncEnabled(), chkContactSync, toControls);
		if (G.instance.getLicense().todoSyncHasLicense())
			ControlsWrapper.bind(G.instance.getSettings().getToDo().getSyncEnabled(), chkToDoSync, toControls);
		if (G.instance.isFullVersion)
			ControlsWrapper.bind(G.instance.getSettings().getGeneral().getLaunchDmeOnStartup(), chkLaunchOnStartup, toControls);
	}
}
