/*
 * Holds one lazily created instance of each settings collection and hands them out through
 * synchronized getters, each of which calls an overridable protected factory the first time its
 * field is null. getSettings gathers those instances into an ordered list. It skips collections
 * whose feature is disabled in the supported-field collection or that need the full version, and
 * it either creates missing ones or leaves them out. saveChangedSettings saves only instances
 * already in memory, while releaseAllSettings and eraseUserProfile reset every field to null and
 * then call the global settings collection provider. Every public method locks this object, so
 * getters, list building and resets never interleave.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.android.outofoffice.settings.OutOfOfficeSettings;
import dk.melvania.dme.android.todo.ToDoSettings;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.settings.AdaptivePushSettings;
import dk.melvania.dme.settings.CalendarSettings;
import dk.melvania.dme.settings.ContactSettings;
import dk.melvania.dme.settings.DmeSecuritySettings;
import dk.melvania.dme.settings.DmeUISettings;
import dk.melvania.dme.settings.EmailFolderSettings;
import dk.melvania.dme.settings.EmailSettings;
import dk.melvania.dme.settings.FileSettings;
import dk.melvania.dme.settings.FingerprintSettings;
import dk.melvania.dme.settings.GabSettings;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.settings.MainSettings;
import dk.melvania.dme.settings.NetworkPushSettings;
import dk.melvania.dme.settings.ScheduledSyncSettings;
import dk.melvania.dme.settings.SecurityGeneralSettings;
import dk.melvania.dme.settings.SettingsCollection;
import dk.melvania.dme.settings.SwipeSettings;
import dk.melvania.dme.settings.SyncPerformedSettings;
import dk.melvania.dme.settings.SyncSettings;
import dk.melvania.dme.settings.TerminalProperties;
import dk.melvania.dme.supportedfields.SupportedFieldCollection;

import java.util.ArrayList;

/**
 * Keeps a single instance of all settings objects. Saves and releases all settings.
 */
public class AllSettings {
    /**
     * Each field starts null, is filled by its getter on first use, and stays cached until
     * releaseAllSettings or eraseUserProfile sets it back to null.
     */
    private CalendarSettings calendarSettings;
    private ContactSettings contactSettings;
    private EmailFolderSettings emailFolderSettings;
    private EmailSettings emailSettings;
    private FileSettings fileSettings;
    private GeneralSettings generalSettings;
    private MainSettings mainSettings;
    private NetworkPushSettings networkPushSettings;
    private ScheduledSyncSettings scheduledSyncSettings;
    private DmeSecuritySettings securitySettings;
    private SecurityGeneralSettings securityGeneralSettings;
    private SyncSettings syncSettings;
    private ToDoSettings toDoSettings;
    private SwipeSettings swipeSettings;
    private FingerprintSettings fingerprintSettings;
    private TerminalProperties terminalProperties;
    private DmeUISettings dmeUISettings;
    private SyncPerformedSettings syncPerformedSettings;
    private OutOfOfficeSettings outOfOfficeSettings;
    private GabSettings gabSettings;
    private AdaptivePushSettings adaptivePushSettings;

    /**
     * Drops every cached instance without calling save on any of them, so the next getter call
     * builds a new object through its create method; call saveChangedSettings first when save
     * should run on the current instances.
     */
    public synchronized void releaseAllSettings() {
        calendarSettings = null;
        contactSettings = null;
        emailFolderSettings = null;
        emailSettings = null;
        fileSettings = null;
        generalSettings = null;
        mainSettings = null;
        networkPushSettings = null;
        scheduledSyncSettings = null;
        securitySettings = null;
        securityGeneralSettings = null;
        syncSettings = null;
        toDoSettings = null;
        swipeSettings = null;
        fingerprintSettings = null;
        terminalProperties = null;
        dmeUISettings = null;
        syncPerformedSettings = null;
        outOfOfficeSettings = null;
        gabSettings = null;
        adaptivePushSettings = null;

        // The provider call comes after the fields are reset and under the same lock, so no getter
        // on this object can run between the two steps.
        G.instance.getSettingsCollectionProvider().clear();
    }

    /**
     * Resets the same 21 fields as releaseAllSettings; the only difference is that it then calls
     * eraseUserProfile on the provider instead of clear.
     */
    public synchronized void eraseUserProfile() {
        calendarSettings = null;
        contactSettings = null;
        emailFolderSettings = null;
        emailSettings = null;
        fileSettings = null;
        generalSettings = null;
        mainSettings = null;
        networkPushSettings = null;
        scheduledSyncSettings = null;
        securitySettings = null;
        securityGeneralSettings = null;
        syncSettings = null;
        toDoSettings = null;
        swipeSettings = null;
        fingerprintSettings = null;
        terminalProperties = null;
        dmeUISettings = null;
        syncPerformedSettings = null;
        outOfOfficeSettings = null;
        gabSettings = null;
        adaptivePushSettings = null;

        G.instance.getSettingsCollectionProvider().eraseUserProfile();
    }

    /**
     * Passing false to getSettings means only collections already created are saved; a collection
     * never requested since the last reset is not built just to save it. If nothing has been
     * loaded, the list is empty and the loop does nothing.
     */
    public synchronized void saveChangedSettings() {
        ArrayList<SettingsCollection> settings = getSettings(false); // don't create objects
        for (SettingsCollection s : settings) {
            s.save(false);
        }
    }

    /**
     * Because missing instances are created and cached, the result holds every collection that the
     * feature flags and version allow, and later calls to saveChangedSettings will include all of
     * them.
     */
    public synchronized ArrayList<SettingsCollection> getAllSettings() {
        return getSettings(true); // create objects that doesn't exist
    }

    /**
     * Builds the list in a fixed order, adding a collection only if its gate passes. Calendar,
     * contacts, address book search, email folders, email and to-dos need their supported-field
     * flag, and security, swipe, fingerprint and UI need the full version. Example: a limited
     * version with all flags enabled and createObject true gives 17 entries, and the full version
     * gives 21. With createObject false and no getter called yet, the list is empty. A failed gate
     * leaves an instance out even when it is already cached.
     */
    protected synchronized ArrayList<SettingsCollection> getSettings(boolean createObject) {
        ArrayList<SettingsCollection> settings = new ArrayList<SettingsCollection>();
        SupportedFieldCollection supportedField = G.instance.getSupportedField();

        // When createObject is true, the getter both creates and stores the instance, so it stays
        // cached for later calls with createObject false.
        if (supportedField.calendar.enabled) {
            if (calendarSettings != null)
                settings.add(calendarSettings);
            else if (createObject)
                settings.add(getCalendar());
        }

        if (supportedField.addressBook.enabled) {
            if (contactSettings != null)
                settings.add(contactSettings);
            else if (createObject)
                settings.add(getContact());
        }

        if (supportedField.addressBookSearch.enabled) {
            if (gabSettings != null)
                settings.add(gabSettings);
            else if (createObject)
                settings.add(getGabSettings());
        }

        if (supportedField.emailFolder.enabled) {
            if (emailFolderSettings != null)
                settings.add(emailFolderSettings);
            else if (createObject)
                settings.add(getEmailFolder());
        }

        if (supportedField.email.enabled) {
            if (emailSettings != null)
                settings.add(emailSettings);
            else if (createObject)
                settings.add(getEmail());
        }

        // This collection and the others below without a flag or version check are added in every
        // version, whenever they exist or createObject is true.
        if (fileSettings != null)
            settings.add(fileSettings);
        else if (createObject)
            settings.add(getFile());

        if (generalSettings != null)
            settings.add(generalSettings);
        else if (createObject)
            settings.add(getGeneral());

        if (mainSettings != null)
            settings.add(mainSettings);
        else if (createObject)
            settings.add(getMain());

        if (networkPushSettings != null)
            settings.add(networkPushSettings);
        else if (createObject)
            settings.add(getNetworkPush());

        if (scheduledSyncSettings != null)
            settings.add(scheduledSyncSettings);
        else if (createObject)
            settings.add(getScheduledSync());

        // The version check comes before the getter, so a limited version never creates a security
        // settings object through this path.
        if (G.instance.isFullVersion) {
            if (securitySettings != null)
                settings.add(securitySettings);
            else if (createObject)
                settings.add(getSecurity());
        }

        if (securityGeneralSettings != null)
            settings.add(securityGeneralSettings);
        else if (createObject)
            settings.add(getSecurityGeneral());

        if (syncSettings != null)
            settings.add(syncSettings);
        else if (createObject)
            settings.add(getSync());

        if (supportedField.todos.enabled) {
            if (toDoSettings != null)
                settings.add(toDoSettings);
            else if (createObject)
                settings.add(getToDo());
        }

        // Same full-version gate as security; the fingerprint and UI blocks below use it too.
        if (G.instance.isFullVersion) {
            if (swipeSettings != null)
                settings.add(swipeSettings);
            else if (createObject)
                settings.add(getSwipeSettings());
        }

        if (G.instance.isFullVersion) {
            if (fingerprintSettings != null)
                settings.add(fingerprintSettings);
            else if (createObject)
                settings.add(getFingerprintSettings());
        }

        if (G.instance.isFullVersion) {
            if (dmeUISettings != null)
                settings.add(dmeUISettings);
            else if (createObject)
                settings.add(getDmeUI());
        }

        // Terminal properties, sync-performed, out-of-office and adaptive push settings have no
        // gate and close the list in this order.
        if (terminalProperties != null)
            settings.add(terminalProperties);
        else if (createObject)
            settings.add(getTerminalProperties());

        if (syncPerformedSettings != null)
            settings.add(syncPerformedSettings);
        else if (createObject)
            settings.add(getSyncPerfomed());

        if (outOfOfficeSettings != null)
            settings.add(outOfOfficeSettings);
        else if (createObject)
            settings.add(getOutOfOfficeSettings());

        if (adaptivePushSettings != null)
            settings.add(adaptivePushSettings);
        else if (createObject)
            settings.add(getAdaptivePush());

        // Full-version-only settings must never end up in the list of a limited version
        if (!G.instance.isFullVersion) {
            // Runs after the list is complete, so any instances created above stay cached even
            // when the throw happens. In a limited version, any collection added without the
            // full-version gate whose supportedFullVersionOnly returns true makes both
            // getAllSettings and saveChangedSettings fail with DmeNotImplementedException.
            for (SettingsCollection settingsCollection : settings) {
                if (settingsCollection.supportedFullVersionOnly()) {
                    throw new DmeNotImplementedException("Settins " + settingsCollection.toString() + " should not be in the list");
                }

            }
        }

        return settings;
    }

    /**
     * The null check and the assignment run under this object's lock, so concurrent callers get
     * the same instance, and createCalendar runs at most once between resets. Every getter below
     * follows this pattern with its own factory.
     */
    public synchronized CalendarSettings getCalendar() {
        if (calendarSettings == null) {
            calendarSettings = createCalendar();
        }
        return calendarSettings;
    }

    public synchronized ContactSettings getContact() {
        if (contactSettings == null) {
            contactSettings = createContact();
        }
        return contactSettings;
    }

    public synchronized GabSettings getGabSettings() {
        if (gabSettings == null) {
            gabSettings = createGabSettings();
        }
        return gabSettings;
    }

    public synchronized EmailFolderSettings getEmailFolder() {
        if (emailFolderSettings == null) {
            emailFolderSettings = createEmailFolder();
        }
        return emailFolderSettings;
    }

    public synchronized EmailSettings getEmail() {
        if (emailSettings == null) {
            emailSettings = createEmail();
        }
        return emailSettings;
    }

    public synchronized FileSettings getFile() {
        if (fileSettings == null) {
            fileSettings = createFile();
        }
        return fileSettings;
    }

    public synchronized GeneralSettings getGeneral() {
        if (generalSettings == null) {
            generalSettings = createGeneral();
        }
        return generalSettings;
    }

    public synchronized MainSettings getMain() {
        if (mainSettings == null) {
            mainSettings = createMain();
        }
        return mainSettings;
    }

    public synchronized NetworkPushSettings getNetworkPush() {
        if (networkPushSettings == null) {
            networkPushSettings = createNetworkPush();
        }
        return networkPushSettings;
    }

    public synchronized ScheduledSyncSettings getScheduledSync() {
        if (scheduledSyncSettings == null) {
            scheduledSyncSettings = createScheduledSync();
        }
        return scheduledSyncSettings;
    }

    /**
     * This getter has no full-version check; only getSettings applies that gate. A direct call
     * therefore creates and caches the security settings in any version, and a later getSettings
     * call in a limited version still skips them because the gate is tested first.
     */
    public synchronized DmeSecuritySettings getSecurity() {
        if (securitySettings == null) {
            securitySettings = createSecurity();
        }
        return securitySettings;
    }

    public synchronized SecurityGeneralSettings getSecurityGeneral() {
        if (securityGeneralSettings == null) {
            securityGeneralSettings = createGeneralSecurity();
        }
        return securityGeneralSettings;
    }

    public synchronized SyncSettings getSync() {
        if (syncSettings == null) {
            syncSettings = createSyncSettings();
        }
        return syncSettings;
    }

    public synchronized ToDoSettings getToDo() {
        if (toDoSettings == null) {
            toDoSettings = createToDo();
        }
        return toDoSettings;
    }

    public synchronized SwipeSettings getSwipeSettings() {
        if (swipeSettings == null) {
            swipeSettings = createSwipeSettings();
        }
        return swipeSettings;
    }

    public synchronized FingerprintSettings getFingerprintSettings() {
        if (fingerprintSettings == null) {
            fingerprintSettings = createFingerprintSettings();
        }
        return fingerprintSettings;
    }

    public synchronized DmeUISettings getDmeUI() {
        if (dmeUISettings == null) {
            dmeUISettings = createDmeUISettings();
        }
        return dmeUISettings;
    }

    public synchronized TerminalProperties getTerminalProperties() {
        if (terminalProperties == null) {
            terminalProperties = createTerminalProperties();
        }
        return terminalProperties;
    }

    /**
     * Pairs with the factory createSyncPerfomed; the cached instance is the one getSettings adds
     * for the sync-performed entry.
     */
    public synchronized SyncPerformedSettings getSyncPerfomed() {
        if (syncPerformedSettings == null) {
            syncPerformedSettings = createSyncPerfomed();
        }
        return syncPerformedSettings;
    }

    public synchronized OutOfOfficeSettings getOutOfOfficeSettings() {
        if (outOfOfficeSettings == null) {
            outOfOfficeSettings = createOutOfOfficeSettings();
        }
        return outOfOfficeSettings;
    }

    /**
     * Cached adaptive push settings are the last entry getSettings adds, and they have no feature
     * or version gate.
     */
    public synchronized AdaptivePushSettings getAdaptivePush() {
        if (adaptivePushSettings == null) {
            adaptivePushSettings = createAdaptivePushSettings();
        }
        return adaptivePushSettings;
    }

    /**
     * The factories are not synchronized themselves, but here they are called only from the
     * synchronized getters, so an override runs under this object's lock. If an override returns
     * null, the getter stores null and calls the factory again next time, getSettings adds null to
     * the list, and the save loop then fails on it.
     */
    protected CalendarSettings createCalendar() {
        return new CalendarSettings();
    }

    protected ContactSettings createContact() {
        return new ContactSettings();
    }

    protected EmailFolderSettings createEmailFolder() {
        return new EmailFolderSettings();
    }

    protected EmailSettings createEmail() {
        return new EmailSettings();
    }

    protected FileSettings createFile() {
        return new FileSettings();
    }

    protected GeneralSettings createGeneral() {
        return new GeneralSettings();
    }

    protected MainSettings createMain() {
        return new MainSettings();
    }

    protected NetworkPushSettings createNetworkPush() {
        return new NetworkPushSettings();
    }

    protected ScheduledSyncSettings createScheduledSync() {
        return new ScheduledSyncSettings();
    }

    protected DmeSecuritySettings createSecurity() {
        return new DmeSecuritySettings();
    }

    /**
     * Factory for the field returned by getSecurityGeneral; the two names use a different word
     * order.
     */
    protected SecurityGeneralSettings createGeneralSecurity() {
        return new SecurityGeneralSettings();
    }

    protected SyncSettings createSyncSettings() {
        return new SyncSettings();
    }

    protected ToDoSettings createToDo() {
        return new ToDoSettings();
    }

    protected SwipeSettings createSwipeSettings() {
        return new SwipeSettings();
    }

    protected FingerprintSettings createFingerprintSettings() {
        return new FingerprintSettings();
    }

    protected DmeUISettings createDmeUISettings() {
        return new DmeUISettings();
    }

    protected TerminalProperties createTerminalProperties() {
        return new TerminalProperties();
    }

    protected SyncPerformedSettings createSyncPerfomed() {
        return new SyncPerformedSettings();
    }

    protected GabSettings createGabSettings() {
        return new GabSettings();
    }

    protected AdaptivePushSettings createAdaptivePushSettings() {
        return new AdaptivePushSettings();
    }

    /**
     * Last factory. A subclass can return a subtype of OutOfOfficeSettings here, and
     * getOutOfOfficeSettings caches it like any other instance until the next reset.
     */
    protected OutOfOfficeSettings createOutOfOfficeSettings() {
        return new OutOfOfficeSettings();
    }
}
