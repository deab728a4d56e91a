/*
 * Registers 27 email settings with their defaults in createSettings and exposes each through a
 * typed accessor that passes the matching key constant to the inherited getSettingBoolean,
 * getSettingInt or getSettingString. Twenty-four of them are flagged supportedByServer, and three
 * are local: NEW_MAIL_SOUND, Email_Prompt_To_Sendout_Mail and QUICK_REPLY_TYPE. Five carry
 * supportsMinMax. The days-back accessors derive a clamped range from that setting's valueMin and
 * valueMax in the same way as EmailFolderSettings. getMaxDeletions returns a fixed constant rather
 * than a stored setting.
 */
package dk.melvania.dme.settings;

import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EmailSettings extends SettingsCollection {

    public static final String PROFILE_EMAIL_SYNC_DAYS_BACK               = "profile.email_sync_days_back";
    public static final String PROFILE_EMAIL_SYNC_ENABLE                  = "profile.email_sync_enable";
    public static final String PROFILE_EMAIL_VALIDATION                   = "profile.email_address_validation";
    public static final String PROFILE_EMAIL_SYNC_SEND_IMMEDIATELY        = "profile.email_sync_send_immediately";
    public static final String PROFILE_NEW_MAIL_SOUND_ON                  = "profile.new_mail_sound_on";
    public static final String Email_Prompt_To_Sendout_Mail               = "EmailSyncPromptToSendoutMail";
    public static final String NEW_MAIL_SOUND                             = "NewMailSound";
    public static final String NEW_MAIL_SOUND_START                       = "profile.notif_sound_start";
    public static final String NEW_MAIL_SOUND_END                         = "profile.notif_sound_end";
    /**
     * This key is private, unlike the others, so code outside this class reaches the vibration
     * flag only through getNewMailVibrate.
     */
    private static final String PROFILE_NEW_MAIL_VIBRATION                = "profile.vibrating_alert";
    public static final String PROFILE_ALLOW_ATTACHMENT_UPLOAD            = "profile.allow_attachment_upload";
    public static final String PROFILE_ALLOW_ATTACHMENT_DOWNLOAD          = "profile.allow_attachment_download";
    public static final String PROFILE_MAIL_IMPORRT_INTERVAL              = "profile.mail_import_interval_days";
    public static final String PROFILE_HIDE_SEND_AS_FUNCTION              = "profile.hide_send_as_function";

    public static final String PROFILE_EMAIL_ALLOW_EXTERNAL_RESOURCES     = "profile.email_allow_external_resources";
    public static final String PROFILE_ENCRYPTED_EMAIL_ALLOW_EXTERNAL_RESOURCES =
            "profile.encrypted_email_allow_external_resources";

    // Allow links in email messages
    public static final String PROFILE_EMAIL_ALLOW_LINKS_APPBOX           = "profile.allow_links_appbox";
    /**
     * Each links key pairs with a getAllowLinks accessor and a boolean default in createSettings:
     * APPBOX and OTHER default to true, while SMIME and SSA default to false.
     */
    public static final String PROFILE_EMAIL_ALLOW_LINKS_SMIME            = "profile.allow_links_SMIME";
    public static final String PROFILE_EMAIL_ALLOW_LINKS_SSA              = "profile.allow_links_ssa";
    public static final String PROFILE_EMAIL_ALLOW_LINKS_OTHER            = "profile.allow_links_other";

    public static final String QUICK_REPLY_TYPE                           = "QuickReplyType";

    public static final String PROFILE_EMAIL_SIGNATURE                    = "profile.email_signature";

    /**
     * This is a prefix only and is not registered as a setting in createSettings, unlike the five
     * pull keys that follow it.
     */
    public static final String PROFILE_EMAIL_PULL_PREFIX                  = "profile.email_pull_";
    public static final String PROFILE_EMAIL_PULL_ENABLE                  = "profile.email_pull_enable";
    public static final String PROFILE_EMAIL_PULL_INTERVAL_MIN            = "profile.email_pull_interval_min";
    public static final String PROFILE_EMAIL_PULL_START_TIME              = "profile.email_pull_start_time";
    public static final String PROFILE_EMAIL_PULL_END_TIME                = "profile.email_pull_end_time";
    public static final String PROFILE_EMAIL_PULL_RUN_ON_WEEKENDS         = "profile.email_pull_run_on_weekends";

    /**
     * This fixed limit is returned by getMaxDeletions and is not part of the settings list, so no
     * registered setting changes it.
     */
    private static final int EMAIL_MAX_DELETIONS = 20;

    public SettingBoolean getAllowLinksAppBox() {
        return getSettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_APPBOX);
    }

    public SettingBoolean getAllowLinksSMIME() {
        return getSettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_SMIME);
    }

    public SettingBoolean getAllowLinksSSA() {
        return getSettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_SSA);
    }

    public SettingBoolean getAllowLinksOther() {
        return getSettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_OTHER);
    }

    public SettingBoolean getSyncEnabled() {
        return getSettingBoolean(PROFILE_EMAIL_SYNC_ENABLE);
    }

    public SettingInt getDaysBack() {
        return getSettingInt(PROFILE_EMAIL_SYNC_DAYS_BACK);
    }

    public int getDaysBackMinValue() {
        // Negative parsed minimums clamp to 0; for example -1 gives 0, and 2 stays 2.
        return Math.max(StringUtil.getInt(getDaysBack().valueMin), 0);
    }

    public int getDaysBackMaxValue() {
        // A parsed valueMax of 14 returns 14, while -5 also takes the 99999 branch, because the
        // test is <= 0 rather than == 0.
        int value = StringUtil.getInt(getDaysBack().valueMax);
        if (value <= 0) {
            // 0 is interpreted as UNLIMITED
            return 99999;
        } else {
            return value;
        }
    }

    /**
     * This is stored as an int setting with default 0, not as a boolean, so callers get a number
     * rather than a flag.
     */
    public SettingInt getSendImmediately() {
        return getSettingInt(PROFILE_EMAIL_SYNC_SEND_IMMEDIATELY);
    }

    public SettingBoolean getNewMailSoundOn() {
        return getSettingBoolean(PROFILE_NEW_MAIL_SOUND_ON);
    }

    /**
     * The key has no profile. prefix, and its setting is registered with supportedByServer false
     * and default true.
     */
    public SettingBoolean getPromptToSendoutEmail() {
        return getSettingBoolean(Email_Prompt_To_Sendout_Mail);
    }

    public SettingBoolean getEmailValidation() {
        return getSettingBoolean(PROFILE_EMAIL_VALIDATION);
    }

    public SettingString getNewMailSound() {
        return getSettingString(NEW_MAIL_SOUND);
    }

    /**
     * The sound start and end values come back as SettingString, so callers handle any time
     * interpretation themselves.
     */
    public SettingString getNewMailSoundStart() {
        return getSettingString(NEW_MAIL_SOUND_START);
    }

    public SettingString getNewMailSoundEnd() {
        return getSettingString(NEW_MAIL_SOUND_END);
    }

    public SettingBoolean getNewMailVibrate() {
        return getSettingBoolean(PROFILE_NEW_MAIL_VIBRATION);
    }

    public SettingString getSignature() {
        return getSettingString(PROFILE_EMAIL_SIGNATURE);
    }

    public SettingBoolean getPullEnabled() {
        return getSettingBoolean(PROFILE_EMAIL_PULL_ENABLE);
    }

    /**
     * The pull interval, start and end settings are flagged supportsMinMax in createSettings, like
     * days back and the import interval.
     */
    public SettingInt getPullInterval() {
        return getSettingInt(PROFILE_EMAIL_PULL_INTERVAL_MIN);
    }

    public SettingString getPullStart() {
        return getSettingString(PROFILE_EMAIL_PULL_START_TIME);
    }

    public SettingString getPullEnd() {
        return getSettingString(PROFILE_EMAIL_PULL_END_TIME);
    }

    public SettingBoolean getPullOnWeekends() {
        return getSettingBoolean(PROFILE_EMAIL_PULL_RUN_ON_WEEKENDS);
    }

    /**
     * This is a local int setting with default 0 and supportedByServer false.
     */
    public SettingInt getQuickReply() {
        return getSettingInt(QUICK_REPLY_TYPE);
    }

    public SettingBoolean getAllowAttachmentUpload() {
        return getSettingBoolean(PROFILE_ALLOW_ATTACHMENT_UPLOAD);
    }

    public SettingBoolean getAllowAttachmentDownload() {
        return getSettingBoolean(PROFILE_ALLOW_ATTACHMENT_DOWNLOAD);
    }

    public SettingBoolean getAllowExternalResourcesInHtml() {
        return getSettingBoolean(PROFILE_EMAIL_ALLOW_EXTERNAL_RESOURCES);
    }

    public SettingBoolean getAllowExternalResourcesInEncryptedHtml() {
        return getSettingBoolean(PROFILE_ENCRYPTED_EMAIL_ALLOW_EXTERNAL_RESOURCES);
    }

    public SettingInt getImportInterval() {
        return getSettingInt(PROFILE_MAIL_IMPORRT_INTERVAL);
    }

    public SettingBoolean getHideSendAsFunction() {
        return getSettingBoolean(PROFILE_HIDE_SEND_AS_FUNCTION);
    }

    @Override
    protected List<Setting> createSettings() {
        // The list order follows the add calls below, not the order of the key constants or
        // accessors; for example SMIME is added well after the other link flags.
        List<Setting> list = new ArrayList<>();
        Setting setting;

        setting = new SettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_APPBOX, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_SSA, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_OTHER, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_SYNC_ENABLE, true);
        setting.supportedByServer = true;
        list.add(setting);

        // Days back is one of five settings here flagged supportsMinMax, and its valueMin and
        // valueMax feed getDaysBackMinValue and getDaysBackMaxValue.
        setting = new SettingInt(PROFILE_EMAIL_SYNC_DAYS_BACK, 5);
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_NEW_MAIL_SOUND_ON, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingString(PROFILE_EMAIL_SIGNATURE, "");
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_PULL_ENABLE, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_PULL_RUN_ON_WEEKENDS, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingInt(PROFILE_EMAIL_PULL_INTERVAL_MIN, 10);
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        // The pull start and end strings are flagged supportsMinMax as well as supportedByServer,
        // unlike the sound start and end strings registered further down.
        setting = new SettingString(PROFILE_EMAIL_PULL_START_TIME, "080000.");
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        setting = new SettingString(PROFILE_EMAIL_PULL_END_TIME, "170000.");
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        // This is the first local setting in the list and is flagged supportedByServer false,
        // unlike the profile.* keys.
        setting = new SettingString(NEW_MAIL_SOUND, "6");
        setting.supportedByServer = false;
        list.add(setting);

        setting = new SettingBoolean(Email_Prompt_To_Sendout_Mail, true);
        setting.supportedByServer = false;
        list.add(setting);

        // Email validation returns to supportedByServer true, so local and server settings are
        // interleaved in this list rather than grouped.
        setting = new SettingBoolean(PROFILE_EMAIL_VALIDATION, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingString(NEW_MAIL_SOUND_START, "080000.");
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingString(NEW_MAIL_SOUND_END, "220000.");
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_NEW_MAIL_VIBRATION, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingInt(QUICK_REPLY_TYPE, 0);
        setting.supportedByServer = false;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_ALLOW_ATTACHMENT_UPLOAD, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_ALLOW_ATTACHMENT_DOWNLOAD, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_ALLOW_EXTERNAL_RESOURCES, true);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_EMAIL_ALLOW_LINKS_SMIME, false);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_ENCRYPTED_EMAIL_ALLOW_EXTERNAL_RESOURCES, false);
        setting.supportedByServer = true;
        list.add(setting);

        // This SettingInt registration matches the getSettingInt call in getSendImmediately, so
        // change the two together if the type ever changes.
        setting = new SettingInt(PROFILE_EMAIL_SYNC_SEND_IMMEDIATELY, 0);
        setting.supportedByServer = true;
        list.add(setting);

        setting = new SettingBoolean(PROFILE_HIDE_SEND_AS_FUNCTION, true);
        setting.supportedByServer = true;
        list.add(setting);

        // The import interval is the last setting added and the fifth one flagged supportsMinMax.
        setting = new SettingInt(PROFILE_MAIL_IMPORRT_INTERVAL, 5);
        setting.supportedByServer = true;
        setting.supportsMinMax = true;
        list.add(setting);

        return list;
    }

    /**
     * This returns the constant 20; FileSettings has the same method, which returns 10.
     */
    public int getMaxDeletions() {
        return EMAIL_MAX_DELETIONS;
    }

    @Override
    protected int getSettingsCollectionType() {
        // Each collection class shown returns a different type number here; this one returns 5.
        return 5;
    }

}
