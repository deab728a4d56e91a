/*
 * Holds the application's shared service objects behind one static instance, which the constructor
 * of a concrete subclass publishes as G.instance. Most getters cache their object in a field and
 * build it on first use through a protected factory method, which subclasses implement or may
 * override, all under this object's monitor. The two address book providers instead come from the
 * injector of GApp.instance at construction, so GApp must be set up first. The email history
 * provider is guarded by a separate static lock and uses a reset counter for background loading.
 * The remaining methods handle an update prompt, cleanup after an update and starting scheduled
 * syncs.
 */
package dk.melvania.dme;

import android.net.NetworkInfo;

import com.google.inject.Injector;
import com.google.inject.Key;

import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.addressbook.NativeAddressbook;
import dk.melvania.dme.android.calendar.CalendarAlarmsManager;
import dk.melvania.dme.android.data.DatabaseUtilAndroid;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.data.PlaySound;
import dk.melvania.dme.android.email.EmailProvider;
import dk.melvania.dme.android.email.EmailSortType;
import dk.melvania.dme.android.email.folders.EmailFolderOnDesktopProvider;
import dk.melvania.dme.android.email.folders.EmailFolderProvider;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.listing.EmailListModel;
import dk.melvania.dme.android.service.LogoutTimer;
import dk.melvania.dme.android.todo.ToDoAlarmsManager;
import dk.melvania.dme.android.ui.UserNotificationAndroid;
import dk.melvania.dme.calendar.CalendarProvider;
import dk.melvania.dme.calendar.RoomAndResourceProvider;
import dk.melvania.dme.cmd.DmeCommandHandler;
import dk.melvania.dme.cmd.DmeCommandSoftwareUpdate;
import dk.melvania.dme.data.AllSettings;
import dk.melvania.dme.data.AttachmentProvider;
import dk.melvania.dme.data.BatteryInfo;
import dk.melvania.dme.data.DatabaseUtil;
import dk.melvania.dme.data.Device;
import dk.melvania.dme.data.DeviceTimer;
import dk.melvania.dme.data.DmeInfo;
import dk.melvania.dme.data.DmeLicense;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dme.data.PhoneCallNative;
import dk.melvania.dme.data.PhoneInfo;
import dk.melvania.dme.data.ProcessList;
import dk.melvania.dme.data.SMSProviderNative;
import dk.melvania.dme.data.SignatureProvider;
import dk.melvania.dme.data.SimInfo;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.data.SyncTableProvider;
import dk.melvania.dme.data.User;
import dk.melvania.dme.email.history.EmailHistoryProvider;
import dk.melvania.dme.filesync.InstructionProvider;
import dk.melvania.dme.mdm.data.MDMUser;
import dk.melvania.dme.security.Encryption;
import dk.melvania.dme.settings.SettingsCollectionProvider;
import dk.melvania.dme.supportedfields.SupportedFieldCollection;
import dk.melvania.dme.sync.ScheduledSync;
import dk.melvania.dme.sync.ScheduledSyncCalendar;
import dk.melvania.dme.sync.ScheduledSyncEmail;
import dk.melvania.dme.sysinfo.ApplicationCollectionProvider;
import dk.melvania.dme.traffic.MessageCollectionTrafficProvider;
import dk.melvania.dme.traffic.PhoneCallCollectionTrafficProvider;
import dk.melvania.dme.traffic.WirelessConnectionTrafficLogger;
import dk.melvania.dme.traffic.WirelessConnectionTrafficProvider;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dmemail.R;

import java.io.File;

/**
 * The main global instance with all global objects
 * 
 */
public abstract class G
{
    /**
     * Set by the constructor, so it holds the most recently constructed G. Static methods such as
     * onMainWindowDisplayed dereference it, so they must not run before a subclass has been
     * constructed.
     */
    public static G instance;

    private SimInfo simInfo = null;
    private PhoneInfo phoneInfo = null;
    private AllSettings settings = null;
    private User user = null;
    private DeviceTimer deviceTimer;
    /**
     * Only stored and returned here. The synchronized accessors make a change written on one
     * thread visible to readers on other threads.
     */
    private boolean applicationDisabled;

    /**
     * Public and writable, unlike debugVersion. createUser and startScheduledSync read it to
     * choose between the full and the reduced feature set, so it should be settled before they
     * run, because getUser caches its first result.
     */
    public boolean isFullVersion=false;
    public final boolean debugVersion;
    private Device device;
    private SMSProviderNative smsProvider;
    private DmeCommandHandler commandHandler;
    private PlaySound playSound;
    private DmeLicense license;
    

    /**
     * Static, so the update prompt in onMainWindowDisplayed is offered at most once per loaded
     * class, however many G instances are created.
     */
    private static boolean onMainWindowDisplayedHandled;
    private SupportedFieldCollection supportedField;
    private DmeInfo dmeInfo;
    private ScheduledSync scheduledSync;
    private ScheduledSyncEmail scheduledSyncEmail;
    private ScheduledSyncCalendar scheduledSyncCalendar;
    private ProcessList processList;
    private CalendarAlarmsManager calendarAlarmManager;
    private ToDoAlarmsManager todoAlarmsManager;
    private LogoutTimer logoutTimer;
    private EmailSortType emailSortType;
    private DatabaseUtil databaseUtil;

    private StatusMessage status;

    private BatteryInfo batteryInfo;

    private UserNotificationAndroid userNotification;
    private DmeLoginLogic dmeLoginLogic;
    private Encryption encryption;

    /**
     * Guards emailHistoryProvider and emailHistoryResetCount in place of the G monitor, so loading
     * email history does not block the synchronized getters. It is static so the background loader
     * and the reset path share it.
     */
    public static final Object LOCK_EMAIL_HISTORY = new Object();
    /**
     * Raised on every reset. A background load records the value when it is queued and installs
     * its provider only if the value has not changed, so a reset issued in between wins.
     */
    private int emailHistoryResetCount;
    private EmailListController emailListController;
    /**
     * Both address book fields share one interface. The binding annotations decide which
     * implementation the injector supplies in the constructor.
     */
    @DmeAddressbook
    private AddressbookProvider dmeAddressbookProvider;
    @NativeAddressbook
    private AddressbookProvider nativeAddressbookProvider;
    private AttachmentProvider attachmentProvider;
    private EmailHistoryProvider emailHistoryProvider;
    private CalendarProvider calendarProvider;
    private RoomAndResourceProvider roomAndResourceProvider;
    private PhoneCallNative phoneCallNative;
    private InstructionProvider instructionProvider;
    private SignatureProvider signatureProvider;
    private MessageCollectionTrafficProvider messageCollectionProvider;
    private PhoneCallCollectionTrafficProvider phoneCallCollectionProvider;
    private WirelessConnectionTrafficProvider wirelessConnectionTrafficProvider;
    private ApplicationCollectionProvider applicationCollectionProvider;
    private WirelessConnectionTrafficLogger wirelessConnectionTrafficLogger;
    private SyncTableProvider syncTableProvider;
    private SettingsCollectionProvider settingsCollectionProvider;
    /**
     * Taken from GApp.instance and final, so it stays fixed for the life of this object.
     */
    private final Injector injector;

    /**
     * Creates a new G instance.
     * 
     * @param debugVersionParam
     * @param isFullVersionParam
     */
    protected G(boolean isFullVersionParam, boolean debugVersionParam)
    {
        isFullVersion = isFullVersionParam;
        debugVersion = debugVersionParam;
        // instance is published before the injector lookups below. Any code run by those lookups
        // that reads G.instance sees an object whose address book providers are still null.
        instance = this;
        
        injector = GApp.instance.getInjector();
        // Key.get with the annotation class selects the DmeAddressbook binding, and the next line
        // does the same for the native binding. These two fields are filled eagerly, unlike the
        // lazily built objects further down.
        dmeAddressbookProvider = injector.getInstance(Key.get(AddressbookProvider.class, dk.melvania.dme.addressbook.DmeAddressbook.class));
        nativeAddressbookProvider = injector.getInstance(Key.get(AddressbookProvider.class, dk.melvania.dme.addressbook.NativeAddressbook.class));
    }
    

    public synchronized boolean isApplicationDisabled()
    {
        return applicationDisabled;
    }

    public synchronized void setApplicationDisabled(boolean applicationDisabled)
    {
        this.applicationDisabled = applicationDisabled;
    }

    /**
     * This is the lazy getter pattern most getters below follow. Because the method is
     * synchronized on this, two threads cannot both see null and build two objects. If the factory
     * returns null, the field stays null and the next call tries again.
     */
    public synchronized DatabaseUtil getDatabaseUtil()
    {
        if (databaseUtil == null)
            databaseUtil = createDatabaseUtil();
        return databaseUtil;
    }

    public synchronized AttachmentProvider getAttachmentProvider()
    {
        if(attachmentProvider == null)
            attachmentProvider = createAttachmentProvider();
        return attachmentProvider;
    }
    
    /**
     * Replaces the cached sort. Passing null makes the next getEmailSortType build a fresh default
     * through createEmailSortType.
     */
    public synchronized void setEmailSortType(EmailSortType emailSortTypeParam)
    {
        this.emailSortType = emailSortTypeParam;
    }

    public synchronized EmailSortType getEmailSortType()
    {
        if (emailSortType == null)
        {
            emailSortType = createEmailSortType();
        }
        return emailSortType;
    }

    private EmailFolderOnDesktopProvider emailFolderOnDesktopProvider;

    public synchronized EmailFolderOnDesktopProvider getEmailFolderOnDesktopProvider()
    {
        if (emailFolderOnDesktopProvider == null)
        {
            emailFolderOnDesktopProvider = createEmailFolderOnDesktopProvider();
        }
        return emailFolderOnDesktopProvider;
    }

    public synchronized EmailProvider getEmailProvider()
    {
        if (emailProvider == null)
        {
            emailProvider = createEmailProvider();
        }
        return emailProvider;
    }
    
    /**
     * Built directly instead of through a factory method, so subclasses cannot substitute the
     * controller or its model.
     */
    public synchronized EmailListController getEmailListController()
    {
        if (emailListController == null)
        {
            emailListController = new EmailListController(new EmailListModel());
        }
        return emailListController;
    }
    
    public synchronized SettingsCollectionProvider getSettingsCollectionProvider()
    {
        if (settingsCollectionProvider == null)
        {
            settingsCollectionProvider = createSettingsCollectionProvider();
        }
        return settingsCollectionProvider;
    }
    
    public synchronized InstructionProvider getInstructionProvider()
    {
        if (instructionProvider == null)
        {
            instructionProvider = createInstructionProvider();
        }
        return instructionProvider;
    }
    
    public synchronized MessageCollectionTrafficProvider getMessageCollectionProvider()
    {
        if (messageCollectionProvider == null)
        {
            messageCollectionProvider = createMessageCollectionTrafficProvider();
        }
        return messageCollectionProvider;
    }
    
    public synchronized ApplicationCollectionProvider getApplicationCollectionProvider()
    {
        if (applicationCollectionProvider == null)
        {
            applicationCollectionProvider = createApplicationCollectionProvider();
        }
        return applicationCollectionProvider;
    }
    
    public synchronized PhoneCallCollectionTrafficProvider getPhoneCallCollectionProvider()
    {
        if (phoneCallCollectionProvider == null)
        {
            phoneCallCollectionProvider = createPhoneCallCollectionTrafficProvider();
        }
        return phoneCallCollectionProvider;
    }
    
    public synchronized WirelessConnectionTrafficProvider getWirelessConnectionTrafficProvider()
    {
        if (wirelessConnectionTrafficProvider == null)
        {
            wirelessConnectionTrafficProvider = createWirelessConnectionTrafficProvider();
        }
        return wirelessConnectionTrafficProvider;
    }

    public synchronized WirelessConnectionTrafficLogger getWirelessConnectionTrafficLogger()
    {
        if (wirelessConnectionTrafficLogger == null)
        {
            wirelessConnectionTrafficLogger = createWirelessConnectionTrafficLogger();
        }
        return wirelessConnectionTrafficLogger;
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, and that reads as
     * unavailable. isConnectedOrConnecting also returns true while a link is still being set up,
     * so true does not promise that data can flow yet.
     */
    public synchronized boolean isNetworkConnectionAvailable()
    {
        NetworkInfo activeNetworkInfo = GApp.instance.getConnectivityManager().getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    
    public synchronized SignatureProvider getSignatureProvider()
    {
        if(signatureProvider == null)
            signatureProvider = createSignatureProvider();
        return signatureProvider;
    }

    public synchronized PhoneInfo getPhoneInfo()
    {
        if (phoneInfo == null)
            phoneInfo = createPhoneInfo();
        return phoneInfo;
    }

    public synchronized SimInfo getSimInfo()
    {
        if (simInfo == null)
            simInfo = createSimInfo();
        return simInfo;
    }

    public synchronized ProcessList getProcessList()
    {
        if (processList == null)
            processList = createProcessList();
        return processList;
    }
    
    public synchronized AllSettings getSettings()
    {
        if (settings == null)
            settings = createSettings();
        return settings;
    }

    public synchronized UserNotificationAndroid getUserNotification()
    {
        if(userNotification == null)
            userNotification = createUserNotification();
        return userNotification;
    }
    
    public synchronized Encryption getEncryption()
    {
        if(encryption == null)
            encryption = createEncryption();
        return encryption;
    }
    
    /**
     * Setting an object here bypasses createEncryption. Setting null makes the next getEncryption
     * build one again.
     */
    public synchronized void setEncryption(Encryption encryption)
    {
        this.encryption = encryption;
    }
    
    public synchronized Device getDevice()
    {
        if (device == null)
        {
            device = createDevice();
        }
        return device;
    }

    public synchronized DmeCommandHandler getCommandHandler()
    {
        if (commandHandler == null)
        {
            commandHandler = createDmeCommandHandler();
        }
        return commandHandler;
    }

    public synchronized DmeLicense getLicense()
    {
        if (license == null)
            license = createDmeLicense();
        return license;
    }

    public synchronized BatteryInfo getBatteryInfo()
    {
        if (batteryInfo == null)
            batteryInfo = createBatteryInfo();
        return batteryInfo;
    }

    public synchronized StatusMessage getStatus()
    {
        if(status == null)
            status = createStatusMessage();
        return status;
    }

    public synchronized SMSProviderNative getSmsProvider()
    {
        if (smsProvider == null)
        {
            smsProvider = createSMSProvider();
        }
        return smsProvider;
    }

    public synchronized SupportedFieldCollection getSupportedField()
    {
        if (supportedField == null)
        {
            supportedField = createSupportedFieldCollection();
        }
        return supportedField;
    }

    public synchronized User getUser()
    {
        if (user == null)
        {
            user = createUser();
        }
        return user;
    }
    
    /**
     * Replaces the cached user. A null argument lets getUser build a new one through createUser,
     * which picks the type from isFullVersion at that moment.
     */
    public synchronized void setUser(User newUser)
    {
        user = newUser;
    }

    public synchronized ScheduledSync getScheduledSync()
    {
        if (scheduledSync == null)
        {
            scheduledSync = createScheduledSync();
        }
        return scheduledSync;
    }

    public synchronized ScheduledSyncEmail getScheduledSyncEmail()
    {
        if (scheduledSyncEmail == null)
        {
            scheduledSyncEmail = createScheduledSyncEmail();
        }
        return scheduledSyncEmail;
    }

    public synchronized ScheduledSyncCalendar getScheduledSyncCalendar()
    {
        if (scheduledSyncCalendar == null)
        {
            scheduledSyncCalendar = createScheduledSyncCalendar();
        }
        return scheduledSyncCalendar;
    }

    public synchronized DmeInfo getDmeInfo()
    {
        if (dmeInfo == null)
        {
            dmeInfo = createDmeInfo();
        }
        return dmeInfo;
    }
    
    public synchronized PhoneCallNative getPhoneCallNative()
    {
        if (phoneCallNative == null)
        {
            phoneCallNative = createPhoneCallNative();
        }
        return phoneCallNative;
    }

    public synchronized DeviceTimer getDeviceTimer()
    {
        if (deviceTimer == null)
        {
            deviceTimer = createDeviceTimer();
        }
        return deviceTimer;
    }

    public synchronized PlaySound getPlaySound()
    {
        if (playSound == null)
        {
            playSound = createPlaySound();
        }
        return playSound;
    }

    /**
     * Declared here but also read by getEmailProvider above. In Java a field declaration may
     * follow the methods that use it.
     */
    private EmailProvider emailProvider;
    private EmailFolderProvider emailFolderProvider;

    public synchronized EmailFolderProvider getEmailFolderProvider()
    {
        if (emailFolderProvider == null)
        {
            emailFolderProvider = createEmailFolderProvider();
        }
        return emailFolderProvider;
    }

    public synchronized SyncTableProvider getSyncTableProvider()
    {
        if (syncTableProvider == null)
        {
            syncTableProvider = createSyncTableProvider();
        }
        return syncTableProvider;
    }
    
    public synchronized CalendarProvider getCalendarProvider()
    {
        if(calendarProvider == null)
            calendarProvider = createCalendarProvider();
        return calendarProvider;
    }
    
    public synchronized CalendarAlarmsManager getCalendarAlarmsManager()
    {
        if(calendarAlarmManager == null)
            calendarAlarmManager = createCalendarAlarmsManager();
        return calendarAlarmManager;
    }

    public synchronized ToDoAlarmsManager getToDoAlarmsManager()
    {
        if(todoAlarmsManager == null)
            todoAlarmsManager = createToDoAlarmsManager();
        return todoAlarmsManager;
    }

    public synchronized LogoutTimer getLogoutTimer()
    {
        if(logoutTimer == null)
            logoutTimer = createLogoutTimer();
        return logoutTimer;
    }

    /**
     * Returns the provider injected in the constructor or set later. It never builds one on
     * demand, so if null was passed to the setter, null is returned.
     */
    public synchronized AddressbookProvider getDmeAddressbookProvider()
    {
        return dmeAddressbookProvider;
    }
    
    public void setDmeAddressbookProvider(AddressbookProvider dmeAddressbookProvider)
    {
        this.dmeAddressbookProvider = dmeAddressbookProvider;
    }

    public synchronized AddressbookProvider getNativeAddressbookProvider()
    {
        return nativeAddressbookProvider;
    }
    
    public void setNativeAddressbookProvider(AddressbookProvider nativeAddressbookProvider)
    {
        this.nativeAddressbookProvider = nativeAddressbookProvider;
    }

    public synchronized RoomAndResourceProvider getRoomAndResourceProvider()
    {
        if(roomAndResourceProvider == null)
            roomAndResourceProvider = createRoomAndResourceProvider();
        return roomAndResourceProvider;
    }

    public synchronized DmeLoginLogic getDmeLoginLogic()
    {
        if(dmeLoginLogic == null)
            dmeLoginLogic = createDmeLoginLogic();
        return dmeLoginLogic;
    }
    
    /**
     * Reports whether a provider is already cached, without building one. A load still running in
     * the background reads as false.
     */
    public boolean emailHistoryLoaded()
    {
        synchronized (LOCK_EMAIL_HISTORY)
        {
            return emailHistoryProvider != null;
        }
    }
    
    /**
     * Builds the provider synchronously on the calling thread while holding LOCK_EMAIL_HISTORY.
     * Another caller, or the background loader, waits until construction ends and then gets the
     * same object.
     */
    public EmailHistoryProvider getEmailHistoryProvider()
    {
        synchronized (LOCK_EMAIL_HISTORY)
        {
            if (emailHistoryProvider == null)
                emailHistoryProvider = new EmailHistoryProvider();
            return emailHistoryProvider;
        }
    }

    /**
     * Set emailHistoryProvider to null, optionally clearing its stored data.
     */
    public void resetEmailHistoryProvider(boolean close)
    {
        synchronized (LOCK_EMAIL_HISTORY)
        {
            try
            {
                // The reference is cleared and the counter raised before clearData runs, so both
                // take effect even if clearData throws. The empty catch then discards that
                // exception.
                emailHistoryProvider = null;
                emailHistoryResetCount++;
                if (close)
                {
                    // Runs under the lock, so a new provider cannot be built in the middle of
                    // clearing the stored data.
                    EmailHistoryProvider.clearData();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Loads the EmailHistory in the background.
     */
    public void loadTextHistoryProviderInThread()
    {
        synchronized (LOCK_EMAIL_HISTORY)
        {
            // The null check runs under the lock, but the thread starts only after this block is
            // left. The worker skips loading when a provider already exists or a reset ran in
            // between.
            if (emailHistoryProvider == null)
            {
                // Worked example: the counter is 3 when the thread is queued. A reset in the
                // meantime raises it to 4, so the worker sees 3 != 4 and leaves the field null for
                // the next caller.
                final int resetCount = emailHistoryResetCount;
                new Thread(new Runnable() {
                    public void run()
                    {
                        // If the EmailHistoryProvider constructor throws, the catch leaves the
                        // field null, so a later getEmailHistoryProvider retries on its own
                        // thread.
                        try
                        {
                            synchronized (LOCK_EMAIL_HISTORY)
                            {
                                if (emailHistoryProvider == null && resetCount == emailHistoryResetCount)
                                    emailHistoryProvider = new EmailHistoryProvider();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Each abstract factory is called by its matching getter only while the cached field is null,
     * and the G monitor is held during the call. Implementations may call other G getters on the
     * same thread because Java monitors are reentrant. Waiting on another thread that needs the G
     * monitor would block both threads.
     */
    protected abstract Device createDevice();

    protected abstract SMSProviderNative createSMSProvider();

    protected abstract DmeCommandHandler createDmeCommandHandler();

    protected abstract SyncTableProvider createSyncTableProvider();

    protected abstract UserNotificationAndroid createUserNotification();

    protected abstract SimInfo createSimInfo();

    protected abstract ProcessList createProcessList();

    protected abstract PhoneInfo createPhoneInfo();

    /**
     * Default settings object. Subclasses may override it, as they may the other non-abstract
     * factories below.
     */
    protected AllSettings createSettings()
    {
        return new AllSettings();
    };

    protected abstract BatteryInfo createBatteryInfo();

    protected abstract StatusMessage createStatusMessage();

    protected abstract EmailProvider createEmailProvider();

    protected abstract EmailFolderProvider createEmailFolderProvider();

    protected abstract SettingsCollectionProvider createSettingsCollectionProvider();
    
    protected abstract SignatureProvider createSignatureProvider();

    protected abstract InstructionProvider createInstructionProvider();

    protected abstract MessageCollectionTrafficProvider createMessageCollectionTrafficProvider();
    
    protected abstract ApplicationCollectionProvider createApplicationCollectionProvider();

    protected abstract PhoneCallCollectionTrafficProvider createPhoneCallCollectionTrafficProvider();

    protected abstract WirelessConnectionTrafficProvider createWirelessConnectionTrafficProvider();
    
    protected abstract WirelessConnectionTrafficLogger createWirelessConnectionTrafficLogger();

    protected abstract EmailFolderOnDesktopProvider createEmailFolderOnDesktopProvider();

    protected abstract PlaySound createPlaySound();

    protected abstract CalendarProvider createCalendarProvider();

    protected abstract CalendarAlarmsManager createCalendarAlarmsManager();

    protected abstract ToDoAlarmsManager createToDoAlarmsManager();
    
    protected abstract AddressbookProvider createAddressbookProvider();
    
    protected abstract RoomAndResourceProvider createRoomAndResourceProvider();

    protected abstract DatabaseUtil createDatabaseUtil();

    protected abstract PhoneCallNative createPhoneCallNative();
    
    protected abstract DeviceTimer createDeviceTimer();

    protected abstract LogoutTimer createLogoutTimer();

    protected abstract DmeLoginLogic createDmeLoginLogic();
    
    protected abstract AttachmentProvider createAttachmentProvider();

    protected abstract Encryption createEncryption();

    protected abstract SupportedFieldCollection createSupportedFieldCollection();

    protected DmeLicense createDmeLicense()
    {
        return new DmeLicense();
    }

    /**
     * The full version gets a plain User, otherwise an MDMUser. getUser caches the result, so
     * later changes to isFullVersion do not swap it.
     */
    protected User createUser()
    {
        if (isFullVersion)
        {
            return new User();
        }
        else
        {
            return new MDMUser();
        }
    }

    protected ScheduledSync createScheduledSync()
    {
        return new ScheduledSync();
    }

    protected ScheduledSyncEmail createScheduledSyncEmail()
    {
        return new ScheduledSyncEmail();
    }

    protected ScheduledSyncCalendar createScheduledSyncCalendar()
    {
        return new ScheduledSyncCalendar();
    }

    protected DmeInfo createDmeInfo()
    {
        return new DmeInfo();
    }

    protected EmailSortType createEmailSortType()
    {
        // The default sort order sets only the date flag on a new EmailSortType.
        EmailSortType emailSort = new EmailSortType();
        emailSort.date = true;
        return emailSort;
    }

    public static void onMainWindowDisplayed()
    {
        // Called when the main window is displayed.
        // It ensures that the application is only checked for updates once.
        if (!onMainWindowDisplayedHandled)
        {
            // The flag is set before the URL is checked, so an invalid or empty update URL still
            // uses up the single prompt for this run.
            onMainWindowDisplayedHandled = true;
            final DmeCommandSoftwareUpdate dmeCommandSoftwareUpdate = new DmeCommandSoftwareUpdate();
            // Reads the update URL from the general settings. onUpdate clears this same setting.
            dmeCommandSoftwareUpdate.url = instance.getSettings().getGeneral().getDmeUpdateUrl().getValue();
            if (ServerUrl.isValidUrl(dmeCommandSoftwareUpdate.url))
            {
                // Shows the question on GApp's current activity with an empty title. The listener
                // queues the captured update command on the command handler instead of running it
                // here.
                instance.getUserNotification().displayQuestion(GApp.instance.getCurrentActivity(), "", GApp.instance.getString(R.string.qtn_G_NEW_DME_UPDATE), new DmeOnClickListener() {
                    public void onClick(Object selectedItem, int buttonClicked)
                    {
                        G.instance.getCommandHandler().addCommand(dmeCommandSoftwareUpdate);
                    }
                }, null);
            }
        }
    }

    
    public void onUpdate()
    {
        // Resets the init-sysinfo sync flag and the update URL, then saves them with
        // saveChangedSettings before any cleanup runs.
        instance.getSettings().getMain().getSyncInitSysInfo().setValue(false);
        instance.getSettings().getGeneral().getDmeUpdateUrl().setValue("");
        instance.getSettings().saveChangedSettings();
        
        // Runs after the settings are saved. Its own catch absorbs failures, so a failure here
        // neither undoes the save nor stops the version check below.
        deleteCostControl();

        String DME_VERSION_KEY = "DME_VERSION";
        // Both version keys are read from preferences, with an empty default when a key is absent.
        // This method only reads them and never writes them.
        String oldVersion = DmePreferences.getDmePreferences().getString(DME_VERSION_KEY, "");
        String newVersion = getDmeInfo().getAppUniqueName();

        String SERVER_VERSION_KEY = "SERVER_VERSION";
        String serverVersion = DmePreferences.getDmePreferences().getString(SERVER_VERSION_KEY, "");

        // Versions compare by their numeric components, not as plain strings. A missing
        // DME_VERSION reads as "", which sorts below any non-empty string, so a first run counts
        // as older. A missing SERVER_VERSION also reads as "", which is below "4.4", so the
        // contact resynchronization is skipped when no server version has been stored.
        if (compareVersions(oldVersion, "DME 4.4.0 2015-06-11") < 0 && compareVersions(newVersion, "DME 4.4.0 2015-06-11") >= 0
                && compareVersions(serverVersion, "4.4") >= 0)
        {
            DmeLogger.userlog("Contact data is old - invoking contact syncronization");

            // Started through invokeCommandFromUI with the fixed id shown. It runs only when all
            // three version conditions above hold.
            getCommandHandler().invokeCommandFromUI(2035);
        }
    }

    /**
     * Strips any leading non-digits, splits the rest on runs of non-digits and compares the parts
     * one by one as unbounded numbers. Example: "v4.10" against "4.9" gives [4,10] and [4,9].
     * After the equal first part, 10 has two digits and 9 has one, so the result is 1 and 4.10 is
     * newer. Only the sign of the result matters.
     */
    private static int compareVersions(String a, String b)
    {
        // An empty or all-text string becomes a single empty part. That part sorts below any part
        // that contains a non-zero digit.
        String[] pa = a.replaceAll("^\\D+", "").split("\\D+");
        String[] pb = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < pa.length && i < pb.length; i++)
        {
            String x = pa[i].replaceFirst("^0+", "");
            String y = pb[i].replaceFirst("^0+", "");
            // Leading zeros are dropped first, so a longer part is the larger number, and parts of
            // equal length compare correctly as strings. Nothing is parsed, so long digit runs
            // cannot overflow. "007" and "7" compare equal.
            int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (c != 0)
                return c;
        }
        // When one list is a prefix of the other, the longer one is greater: "4.4" against "4.4.0"
        // gives 2 - 3 = -1. split drops trailing empty parts, so trailing text such as " beta"
        // adds no parts.
        return pa.length - pb.length;
    }

    private void deleteCostControl()
    {
        try
        {
            // Removes the database through the Android helper, then deletes its journal and two
            // shared-preference files by absolute path. File.delete returns false for a missing
            // file and that result is ignored, so on a device without this data these steps have
            // no effect.
            DatabaseUtilAndroid.deleteDatabase("costcontrol.db");
            new File("/data/data/dk.melvania.dmemail/databases/costcontrol.db-journal").delete();
            new File("/data/data/dk.melvania.dmemail//shared_prefs/dk.melvania.dme.android.costcontrol.blacklist.xml").delete();
            new File("/data/data/dk.melvania.dmemail//shared_prefs/dk.melvania.dme.android.costcontrol.whitelist.xml").delete();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The general schedule always starts. The email and calendar schedules start only in the full
     * version. Each getter builds its scheduler on first use, so this call also creates them.
     */
    public void startScheduledSync()
    {
        instance.getScheduledSync().start();
        if (instance.isFullVersion)
        {
            instance.getScheduledSyncEmail().start();
            instance.getScheduledSyncCalendar().start();
        }
    }

    

}
