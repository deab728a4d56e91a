package dk.melvania.dme.android.data;

import com.google.inject.Key;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.android.calendar.CalendarAlarmsManager;
import dk.melvania.dme.android.calendar.CalendarProviderAndroid;
import dk.melvania.dme.android.calendar.RoomAndResourceProviderAndroid;
import dk.melvania.dme.android.device.DeviceAndroid;
import dk.melvania.dme.android.email.EmailProvider;
import dk.melvania.dme.android.email.folders.EmailFolderOnDesktopProvider;
import dk.melvania.dme.android.email.folders.EmailFolderProvider;
import dk.melvania.dme.android.email.folders.EmailFolderProviderAndroid;
import dk.melvania.dme.android.service.LogoutTimer;
import dk.melvania.dme.android.todo.ToDoAlarmsManager;
import dk.melvania.dme.android.traffic.SMSProviderNativeAndroid;
import dk.melvania.dme.android.traffic.WirelessConnectionTrafficLoggerAndroid;
import dk.melvania.dme.android.ui.StatusMessageAndroid;
import dk.melvania.dme.android.ui.UserNotificationAndroid;
import dk.melvania.dme.calendar.CalendarProvider;
import dk.melvania.dme.calendar.RoomAndResourceProvider;
import dk.melvania.dme.cmd.DmeCommandHandler;
import dk.melvania.dme.data.AttachmentProvider;
import dk.melvania.dme.data.BatteryInfo;
import dk.melvania.dme.data.DatabaseUtil;
import dk.melvania.dme.data.Device;
import dk.melvania.dme.data.DeviceTimer;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dme.data.PhoneCallNative;
import dk.melvania.dme.data.PhoneInfo;
import dk.melvania.dme.data.ProcessList;
import dk.melvania.dme.data.SMSProviderNative;
import dk.melvania.dme.data.SignatureProvider;
import dk.melvania.dme.data.SimInfo;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.data.SyncTableProvider;
import dk.melvania.dme.filesync.InstructionProvider;
import dk.melvania.dme.security.DmeEncryption;
import dk.melvania.dme.security.Encryption;
import dk.melvania.dme.settings.SettingsCollectionProvider;
import dk.melvania.dme.supportedfields.SupportedFieldCollection;
import dk.melvania.dme.sysinfo.ApplicationCollectionProvider;
import dk.melvania.dme.traffic.MessageCollectionTrafficProvider;
import dk.melvania.dme.traffic.PhoneCallCollectionTrafficProvider;
import dk.melvania.dme.traffic.WirelessConnectionTrafficLogger;
import dk.melvania.dme.traffic.WirelessConnectionTrafficProvider;

/**
 * The Android G: every factory of G builds the Android implementation of its part.
 */
public class GAndroid extends G {

	public GAndroid(boolean isFullVersion, boolean debugVersion) {
		super(isFullVersion, debugVersion);
	}

	@Override
	protected Device createDevice() {
		return new DeviceAndroid();
	}

	@Override
	protected SMSProviderNative createSMSProvider() {
		return new SMSProviderNativeAndroid();
	}

	@Override
	protected DmeCommandHandler createDmeCommandHandler() {
		return new DmeCommandHandlerAndroid();
	}

	@Override
	protected SyncTableProvider createSyncTableProvider() {
		return new SyncTableProviderAndroid();
	}

	@Override
	protected UserNotificationAndroid createUserNotification() {
		return new UserNotificationAndroid();
	}

	@Override
	protected SimInfo createSimInfo() {
		return new SimInfoAndroid();
	}

	@Override
	protected ProcessList createProcessList() {
		return new ProcessListAndroid();
	}

	@Override
	protected PhoneInfo createPhoneInfo() {
		return new PhoneInfoAndroid();
	}

	@Override
	protected BatteryInfo createBatteryInfo() {
		return new BatteryInfo();
	}

	@Override
	protected StatusMessage createStatusMessage() {
		return new StatusMessageAndroid();
	}

	@Override
	protected EmailProvider createEmailProvider() {
		return new EmailProvider();
	}

	@Override
	protected EmailFolderProvider createEmailFolderProvider() {
		return new EmailFolderProviderAndroid();
	}

	@Override
	protected SettingsCollectionProvider createSettingsCollectionProvider() {
		return new SettingsCollectionProviderAndroid();
	}

	@Override
	protected SignatureProvider createSignatureProvider() {
		return new SignatureProviderAndroid();
	}

	@Override
	protected InstructionProvider createInstructionProvider() {
		return new InstructionProvider();
	}

	@Override
	protected MessageCollectionTrafficProvider createMessageCollectionTrafficProvider() {
		return new MessageCollectionTrafficProvider();
	}

	@Override
	protected ApplicationCollectionProvider createApplicationCollectionProvider() {
		return new ApplicationCollectionProvider();
	}

	@Override
	protected PhoneCallCollectionTrafficProvider createPhoneCallCollectionTrafficProvider() {
		return new PhoneCallCollectionTrafficProvider();
	}

	@Override
	protected WirelessConnectionTrafficProvider createWirelessConnectionTrafficProvider() {
		return new WirelessConnectionTrafficProvider();
	}

	@Override
	protected WirelessConnectionTrafficLogger createWirelessConnectionTrafficLogger() {
		return new WirelessConnectionTrafficLoggerAndroid();
	}

	@Override
	protected EmailFolderOnDesktopProvider createEmailFolderOnDesktopProvider() {
		return new EmailFolderOnDesktopProviderAndroid();
	}

	@Override
	protected PlaySound createPlaySound() {
		return new PlaySound();
	}

	@Override
	protected CalendarProvider createCalendarProvider() {
		return new CalendarProviderAndroid();
	}

	@Override
	protected CalendarAlarmsManager createCalendarAlarmsManager() {
		return new CalendarAlarmsManager();
	}

	@Override
	protected ToDoAlarmsManager createToDoAlarmsManager() {
		return new ToDoAlarmsManager();
	}

	/**
	 * The DME address book as the injector provides it (G keeps that instance itself).
	 */
	@Override
	protected AddressbookProvider createAddressbookProvider() {
		return GApp.instance.getInjector().getInstance(Key.get(AddressbookProvider.class, DmeAddressbook.class));
	}

	@Override
	protected RoomAndResourceProvider createRoomAndResourceProvider() {
		return new RoomAndResourceProviderAndroid();
	}

	@Override
	protected DatabaseUtil createDatabaseUtil() {
		return new DatabaseUtilAndroid();
	}

	@Override
	protected PhoneCallNative createPhoneCallNative() {
		return new PhoneCallNativeAndroid();
	}

	@Override
	protected DeviceTimer createDeviceTimer() {
		return new DeviceTimer();
	}

	@Override
	protected LogoutTimer createLogoutTimer() {
		return new LogoutTimer();
	}

	@Override
	protected DmeLoginLogic createDmeLoginLogic() {
		return new DmeLoginLogicAndroid();
	}

	@Override
	protected AttachmentProvider createAttachmentProvider() {
		return new AttachmentProviderAndroid();
	}

	@Override
	protected Encryption createEncryption() {
		return new DmeEncryption();
	}

	@Override
	protected SupportedFieldCollection createSupportedFieldCollection() {
		return new SupportedFieldCollectionFullAndroid();
	}
}
