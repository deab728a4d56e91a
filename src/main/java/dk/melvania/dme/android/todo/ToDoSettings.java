package dk.melvania.dme.android.todo;

import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingInt;
import dk.melvania.dme.settings.SettingsCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * To-do sync switch and the range of days the server sends, before and after today.
 */
public class ToDoSettings extends SettingsCollection {

    public static final String PROFILE_TODO_SYNC_ENABLE        = "profile.todo_sync_enable";
    public static final String PROFILE_TODO_SYNC_DAYS_BACK     = "profile.todo_sync_days_back";
    public static final String PROFILE_TODO_SYNC_DAYS_FORWARD  = "profile.todo_sync_days_forward";

    /**
     * This is a fixed limit returned by getMaxDeletions. It is not a registered setting.
     */
    private static final int TODO_MAX_DELETIONS = 20;

    public SettingBoolean getSyncEnabled() {
        return getSettingBoolean(PROFILE_TODO_SYNC_ENABLE);
    }

    public SettingInt getSyncDaysBack() {
        return getSettingInt(PROFILE_TODO_SYNC_DAYS_BACK);
    }

    public SettingInt getSyncDaysForward() {
        return getSettingInt(PROFILE_TODO_SYNC_DAYS_FORWARD);
    }

    @Override
    protected List<Setting> createSettings() {
        List<Setting> list = new ArrayList<>();
        Setting setting;

        setting = new SettingBoolean(PROFILE_TODO_SYNC_ENABLE, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingInt(PROFILE_TODO_SYNC_DAYS_BACK, 30);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingInt(PROFILE_TODO_SYNC_DAYS_FORWARD, 365);
        setting.supportedByServer = true;
        list.add(setting);

        return list;
    }

    public int getMaxDeletions() {
        return TODO_MAX_DELETIONS;
    }

    @Override
    protected int getSettingsCollectionType() {
        // This type number must differ from those of the other collections.
        return 13;
    }
}
