/*
 * Defines the four out-of-office settings as a settings collection, with their keys and defaults,
 * and gives typed getters that look each one up by key. createSettings builds the list in a fixed
 * order: enabled flag, start date, end date, reply message. It marks each entry as supported by
 * the server. OutOfOfficeSync reads all four values through these getters when it builds its
 * request.
 */
package dk.melvania.dme.android.outofoffice.settings;

import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingDate;
import dk.melvania.dme.settings.SettingString;
import dk.melvania.dme.settings.SettingsCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OutOfOfficeSettings extends SettingsCollection {

    public static final String COLLABORATION_OUT_OF_OFFICE_STATUS = "collaboration.oof_status";
    public static final String COLLABORATION_OUT_OF_OFFICE_START_DATE = "collaboration.oof_start_date";
    public static final String COLLABORATION_OUT_OF_OFFICE_END_DATE = "collaboration.oof_end_date";
    public static final String COLLABORATION_OUT_OF_OFFICE_REPLY_MESSAGE = "collaboration.oof_reply_msg";

    public SettingBoolean getSyncEnabled() {
        return getSettingBoolean(COLLABORATION_OUT_OF_OFFICE_STATUS);
    }

    public SettingDate getStartDate() {
        return getSettingDate(COLLABORATION_OUT_OF_OFFICE_START_DATE);
    }

    public SettingDate getEndDate() {
        return getSettingDate(COLLABORATION_OUT_OF_OFFICE_END_DATE);
    }

    public SettingString getReplyMessage() {

        return getSettingString(COLLABORATION_OUT_OF_OFFICE_REPLY_MESSAGE);
    }

    @Override
    protected List<Setting> createSettings() {
        List<Setting> settings = new ArrayList<Setting>();
        settings.add(new SettingBoolean(COLLABORATION_OUT_OF_OFFICE_STATUS, false));
        // get(n) relies on the add order, so each index points at the entry added just before it;
        // inserting a setting in the middle would shift these indexes onto the wrong entries.
        settings.get(0).supportedByServer = true;
        // Both dates default to the moment the list is built, so start and end are equal until
        // set.
        settings.add(new SettingDate(COLLABORATION_OUT_OF_OFFICE_START_DATE, new Date()));
        settings.get(1).supportedByServer = true;
        settings.add(new SettingDate(COLLABORATION_OUT_OF_OFFICE_END_DATE, new Date()));
        settings.get(2).supportedByServer = true;
        settings.add(new SettingString(COLLABORATION_OUT_OF_OFFICE_REPLY_MESSAGE, "Default Message"));
        settings.get(3).supportedByServer = true;

        return settings;
    }

    @Override
    protected int getSettingsCollectionType() {
        return 20;
    }
}
