/*
 * Part of the DME server stand-in: what the server holds for one user: the password, the settings
 * profile (by setting name), the PIM collections (by collection name) and what the phone reported.
 */
package dk.melvania.stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class UserState {
	/** One setting of the profile, as the app reads it */
	public static class ProfileSetting {
		public String value = "";
		/** The block state (Blocks): 0 none, else locked or hidden */
		public int block;
		public String valueMin = "";
		public String valueMax = "";
	}

	/** The collections whose server does more than keep the items, by name (registered by DmeServer) */
	static final Map<String, Supplier<PimCollection>> KINDS = new ConcurrentHashMap<String, Supplier<PimCollection>>();

	public final String name;
	public volatile String password;
	/** The password must be changed before the user may log in (the login check answers 2510) */
	public volatile boolean mustChangePassword;
	/** The terminal id of the user's registered phone; calls from another terminal fail. Null: any */
	public volatile String terminalId;
	public final Map<String, ProfileSetting> profile = new ConcurrentHashMap<String, ProfileSetting>();
	public final Map<String, PimCollection> collections = new ConcurrentHashMap<String, PimCollection>();
	/** The phone's own settings of its last /systeminfo post (phone, version, function, ...) */
	public final Map<String, String> phoneInfo = new ConcurrentHashMap<String, String>();
	/** The largest attachment the server takes, in MB */
	public volatile int attachmentMaxUploadMb = 10;
	/** The supported_fields the phone declared at its last full system info sync */
	public volatile String supportedFields;
	/** The phone's applications as it reported them: package name, installed flag ("1" or "0") */
	public final Map<String, String> applications = new ConcurrentHashMap<String, String>();
	/** The traffic the phone logged (/trafficlog): "messages", "calls" or "wireless" with each item's fields */
	public final List<String> traffic = new CopyOnWriteArrayList<String>();
	/** The commands the server has for the phone */
	public final CommandQueue commands = new CommandQueue();
	/** The collections of each /pim call, in order */
	public final List<String> synced = new CopyOnWriteArrayList<String>();
	/** The out-of-office auto reply the phone set (/oof) */
	public final OutOfOffice outOfOffice = new OutOfOffice();

	public UserState(String name, String password) {
		this.name = name;
		this.password = password;
	}

	/** Sets a setting of the profile, with its block state */
	public ProfileSetting setting(String name, String value, int block) {
		ProfileSetting setting = profile.computeIfAbsent(name, key -> new ProfileSetting());
		setting.value = value;
		setting.block = block;
		return setting;
	}

	/** The collection of that name, created empty on first use */
	public PimCollection collection(String name) {
		return collections.computeIfAbsent(name, key -> KINDS.containsKey(key) ? KINDS.get(key).get() : new PimCollection(key));
	}
}
