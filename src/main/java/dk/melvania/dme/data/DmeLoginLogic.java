package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.cmd.DmeCommandFlush;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.exceptions.DmeSecurityException;
import dk.melvania.dme.security.Encryption;
import dk.melvania.dme.settings.MainSettings;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides what a login does and does it.
 * <ul>
 * <li>No user on the phone yet: a new user (2). The server checks the password first.</li>
 * <li>Another user than the one on the phone: a new user whose data replaces the previous user's
 * (1), after the user confirmed the warning.</li>
 * <li>The known user with the password the phone knows: logged in (4), checked by the server
 * only while the phone has never fetched its profile.</li>
 * <li>The known user with another password: unknown password (3). When the server accepts it,
 * the phone's data, encrypted with the old password, is replaced.</li>
 * <li>Too many wrong passwords in a row (the profile's maximum failed password attempts): the
 * DME data is destroyed (5).</li>
 * </ul>
 */
public class DmeLoginLogic {
	private static final Logger logger = Logger.getLogger(DmeLoginLogic.class.getSimpleName());

	/** Preference counting wrong passwords in a row */
	public static final String FAILED_LOGIN_ATTEMPTS = "FAILED_LOGIN_ATTEMPTS";

	/**
	 * @return true when the user unlocks with a swipe pattern
	 */
	public static boolean isSwipePatternAllowedInLogin() {
		return G.instance.isFullVersion
				&& G.instance.getSettings().getSwipeSettings().getSwipeEnabled().valueIsTrueBlockNotHidden()
				&& G.instance.getEncryption().isSwipePossible();
	}

	/**
	 * @return true when the user unlocks with a fingerprint
	 */
	public static boolean isFingerprintAllowedInLogin() {
		return G.instance.isFullVersion
				&& G.instance.getSettings().getFingerprintSettings().getFingerprintEnabled().getValue()
				&& G.instance.getEncryption().isFingerprintScanPossible();
	}

	/**
	 * Exits DME: the user is logged out, queued commands are dropped and the decrypted files are
	 * deleted.
	 */
	public static void stopAll() {
		logger.log(Level.INFO, "Stopping DME");
		G.instance.getUser().setLoggedIn(false);
		G.instance.getLogoutTimer().stop();
		G.instance.getCommandHandler().cancellAllCommands();
		Attachment.clearDecrypted("Exit DME");
	}

	public DmeLoginAction getAction(User user) {
		Encryption encryption = G.instance.getEncryption();
		String knownUser = StringUtil.nullToEmpty(encryption.getUser());

		if (knownUser.length() == 0) {
			return new DmeLoginAction(DmeLoginAction.ACTION_NEW_USER);
		}
		if (!knownUser.equalsIgnoreCase(user.getName())) {
			return new DmeLoginAction(DmeLoginAction.ACTION_NEW_USER_DELETE_PREVIOUS);
		}
		if (encryption.validate(user)) {
			resetFailedAttempts();
			return new DmeLoginAction(DmeLoginAction.ACTION_LOGGED_USER);
		}

		int failed = DmePreferences.getDmePreferences().getInt(FAILED_LOGIN_ATTEMPTS, 0) + 1;
		DmePreferences.getDmePreferences().edit().putInt(FAILED_LOGIN_ATTEMPTS, failed).commit();
		int maxFailed = G.instance.getSettings().getSecurityGeneral().getDAMaximumFailedPasswordAttempts().getValue();
		if (maxFailed > 0 && failed >= maxFailed) {
			return new DmeLoginAction(DmeLoginAction.ACTION_DESTROY_PHONE);
		}
		return new DmeLoginAction(DmeLoginAction.ACTION_UNKNOWN_PASSWORD);
	}

	/**
	 * Carries out the action. Runs on a worker thread; the server's answers arrive as exceptions
	 * (wrong password, password to change, no connection).
	 */
	public void handleLoginAction(User user, DmeLoginAction action) {
		logger.log(Level.INFO, "Login action " + action.value);
		switch (action.value) {
			case DmeLoginAction.ACTION_NEW_USER_DELETE_PREVIOUS:
				validateOnServer(user);
				deleteUserData();
				loginNewUser(user);
				break;
			case DmeLoginAction.ACTION_NEW_USER:
				validateOnServer(user);
				loginNewUser(user);
				break;
			case DmeLoginAction.ACTION_UNKNOWN_PASSWORD:
				validateOnServer(user);
				deleteUserData();
				loginNewUser(user);
				break;
			case DmeLoginAction.ACTION_LOGGED_USER:
				if (!G.instance.getSettings().getMain().getSyncInitSysInfo().getValue()) {
					validateOnServer(user);
				}
				login(user);
				break;
			case DmeLoginAction.ACTION_DESTROY_PHONE:
				DmeLogger.userlog("Too many failed login attempts. Deleting DME data.");
				resetFailedAttempts();
				new DmeCommandFlush(1).run();
				break;
			case DmeLoginAction.ACTION_INCORRECT_SWIPE_PATTERN:
				// The pattern is forgotten, so the next login takes the password
				G.instance.getEncryption().setSwipePattern("");
				throw new DmeSecurityException(GApp.instance.getString(R.string.qtn_G_TXT_INCORRECT_SWIPE));
			default:
				throw new DmeSecurityException("Unknown login action " + action.value);
		}
	}

	/**
	 * The server checks the name and password (GET {base}/systeminfo as that user).
	 */
	protected void validateOnServer(User user) {
		new WebMethod().validateCredential(user);
	}

	private void loginNewUser(User user) {
		G.instance.getEncryption().initWithNewUser(user);
		if (!G.instance.getEncryption().validate(user)) {
			throw new DmeSecurityException("Unable to store the password");
		}
		login(user);
	}

	private void login(User user) {
		resetFailedAttempts();
		if (G.instance.isFullVersion) {
			user.setLoggedIn(true);
			user.setLocked(false);
			G.instance.setUser(user);
		} else {
			// The MDM only client keeps its user, whose name comes from the settings
			G.instance.getUser().setLocked(false);
		}
		DmeLogger.userlogTime("User logged in: " + user.getName());
	}

	/**
	 * Deletes the previous user's data and profile.
	 */
	private void deleteUserData() {
		DmeLogger.userlog("Deleting previous user data");
		G.instance.getCommandHandler().cancellAllCommands();
		Attachment.clear();
		G.instance.getSettings().eraseUserProfile();
		G.instance.getDevice().clearDmeDatabase();
		G.instance.getEncryption().clear();
		resetSyncInit();
	}

	/**
	 * Marks the profile and every module as not imported, so the next syncs fetch everything.
	 */
	private void resetSyncInit() {
		MainSettings main = G.instance.getSettings().getMain();
		main.getSyncInitSysInfo().setValue(false);
		main.getSyncInitEmail().setValue(false);
		main.getSyncInitCalendar().setValue(false);
		main.getSyncInitAddressBook().setValue(false);
		main.getSyncInitToDo().setValue(false);
		main.getSyncInitFile().setValue(false);
		main.save(true);
	}

	private static void resetFailedAttempts() {
		DmePreferences.getDmePreferences().edit().putInt(FAILED_LOGIN_ATTEMPTS, 0).commit();
	}
}
