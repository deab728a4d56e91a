/*
 * Runs the login screen: it takes a typed user name and password, or a password unlocked by
 * fingerprint, checks that the app is enabled, the server URL is valid and device-administration
 * rules are met, then passes the user and a DmeLoginAction to DmeLoginLogic on a worker thread.
 * Side screens (wizard, server path, device admin, Wi-Fi address, old password) report back
 * through onActivityResult, which refills the credentials kept in lastUser and lastPassword and
 * calls onLogin again. After success, onLogged does the post-login steps and opens
 * DesktopActivity. Pending storage migrations are offered by dialog first, and when they finish
 * they call onLogin again.
 */
package dk.melvania.dme.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.device.administration.DeviceAdministationController;
import dk.melvania.dme.android.provider.SecureContactsProvider;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.settings.ServerPathDialog;
import dk.melvania.dme.android.ui.settings.Wizard1Activity;
import dk.melvania.dme.android.ui.view.DmeFingerprintAuthenticationDialogFragment;
import dk.melvania.dme.cmd.DmeCommandHandlerListener;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.AttachmentParams;
import dk.melvania.dme.data.DmeLoginAction;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dme.data.MigrationTask360;
import dk.melvania.dme.data.MigrationTaskFor411Attachments;
import dk.melvania.dme.data.User;
import dk.melvania.dme.exceptions.DmeChangePasswordException;
import dk.melvania.dme.exceptions.DmeServerConnectionException;
import dk.melvania.dme.security.SecureFileStoreOld;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.settings.InitialExternalMdmSettings;
import dk.melvania.dme.skin.SkinController;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * Implements DmeCommandHandlerListener so the reset command started from the 3.6.0 migration
 * dialog can report back through onCommandHandlerReturn. The listener is registered only just
 * before that command runs and is removed as soon as it returns.
 */
@SuppressWarnings("Duplicates")
public class Login extends DmeActivity implements DmeCommandHandlerListener {

    /**
     * Also used as the tag of the fingerprint dialog fragment, so onResume can find an instance
     * that is already attached.
     */
    private static final String TAG = Login.class.getSimpleName();
    /**
     * Typed as the user name, these two words open the About screen and the server path dialog
     * instead of logging in. onLogin compares them ignoring case.
     */
    private static final String ABOUTDME = "ABOUTDME";
    private static final String SERVERPATH = "serverpath";
    /**
     * Intent extra key; when the launching intent carries it, a successful login finishes this
     * activity instead of opening the desktop.
     */
    private static final String TIMEOUT_KEY = "fromtimeout";
    /**
     * Id passed to showDialog and removeDialog; onCreateDialog builds the matching progress
     * dialog.
     */
    private static final int DIALOG_PROGRESS = 1;
    /**
     * Result extra under which the wizard or server path dialog returns an S/MIME password; it is
     * handed to encryption just before the post-login command in onLogged.
     */
    public static final String SMIME_PASSWORD = "smime_password";

    /**
     * Request codes given to startActivityForResult and dispatched in onActivityResult; each must
     * differ from the others handled there, or results would reach the wrong case.
     */
    private static final int RESULT_WIZARD_1 = 1002;
    private static final int RESULT_SERVER_PATH = 1001;
    private static final int RESULT_WIFI_MAC = 1003;
    private static final int RESULT_OLD_PASSWORD = 1004;
    public static final int RESULT_SWIPE = 1005;
    public static final int RESULT_DEVICE_ADMIN_ACTIVATE = 1006;
    public static final int RESULT_DEVICE_ADMIN_PASSWORD = 1007;
    public static final int RESULT_AFTER_FINGERPRINT_CLOSED = 0;
    public static final int RESULT_AFTER_FINGERPRINT_IMPOSSIBLE = 1;
    public static final int RESULT_AFTER_FINGERPRINT_FAILED = 2;
    public static final String RESULT_AFTER_FINGERPRINT_SCAN = "RESULT_AFTER_FINGERPRINT_SCAN";
    public static final int RESULT_AFTER_SWIPE_CLOSED = 0;
    public static final int RESULT_AFTER_SWIPE_IMPOSSIBLE = 1;
    public static final int RESULT_AFTER_SWIPE_FAILED = 2;
    public static final String RESULT_AFTER_SWIPE = "RESULT_AFTER_SWIPE";

    private EditText edUserName;
    private EditText edPassword;
    private Button btnLogin;

    /**
     * Credentials typed before a side screen opened (wizard, device admin, Wi-Fi address);
     * onActivityResult refills the fields from them and retries the login. They are set to null
     * after a wizard retry.
     */
    private String lastUser;
    private String lastPassword;

    private Logger logger = Logger.getLogger(Login.class.getSimpleName());

    //'checkDeviceAdministration()' may be called twice in a row, so this flag is toggled on every
    //insufficient-password check and the change-password screen is only opened while it is not set.
    private boolean askedUserToChangePassword = false;
    /**
     * Set when the reset command returns RESET_YES; it makes onLogged invoke the command that
     * follows the import log line even for a known user.
     */
    private boolean isPerformResetAfterLogin;
    /**
     * Set after a device-admin screen returns and read in onLogged, which runs the synchronization
     * command once and clears it.
     */
    private boolean shouldSynchronizeAfterLogin = false;
    /**
     * True when a different, non-empty server URL was saved from the wizard or server path dialog.
     * onLogin reads it once and then clears it.
     */
    private boolean changedServerPath;
    /**
     * Kept from a wizard or server-path result until onLogged passes it to the encryption
     * component.
     */
    private String smimePassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.login);

        // Decrypted attachment copies are cleared each time the login screen is created, as they
        // are again before each login attempt.
        Attachment.clearDecrypted("Login activity");
        G.instance.getCalendarAlarmsManager().updateAlarm();
        // The private "dme" preferences are wiped synchronously each time this activity is
        // created.
        getSharedPreferences("dme", Context.MODE_PRIVATE).edit().clear().commit();

        this.edUserName = (EditText) this.findViewById(R.id.edUserName);
        this.edUserName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edUserName.setError(null);
            }});

        this.edPassword = (EditText) this.findViewById(R.id.edPassword);
        this.edPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edPassword.setError(null);
            }});

        this.btnLogin = (Button) this.findViewById(R.id.btnLogin);
        this.btnLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLogin();
            }
        });

        edUserName.setText("");
        edPassword.setText("");

        edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME Done action or a hardware Enter key. The event is null
                // for IME actions that carry no key event, which is why the null check comes
                // first.
                if (actionId == EditorInfo.IME_ACTION_DONE || ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onLogin();
                    return true;
                }
                return false;
            }
        });

        // A first start from a setup link (or setup file) of an external MDM gives the server, user and phone
        InitialExternalMdmSettings.saveSettings(getIntent());
        // Runs after saveSettings, so a user name from an MDM setup link is available when
        // encryption holds no stored user.
        setRecentlyUser();
        //Setup initial focus
        if (!StringUtil.isNullOrEmpty(edPassword.getText().toString()))
            btnLogin.requestFocus();
        else if(!StringUtil.isNullOrEmpty(edUserName.getText().toString()))
            edPassword.requestFocus();

        // Picks the skin background if one is cached, otherwise the built-in splash for the
        // current orientation.
        setBackground();
        GApp.instance.setCurrentActivity(this);

        G.onMainWindowDisplayed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning the device to portrait while the swipe pattern is allowed swaps this screen for
        // SwipePatternActivity. finish removes the login screen so Back does not return to it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && DmeLoginLogic.isSwipePatternAllowedInLogin()) {
            Intent intent = new Intent(this, SwipePatternActivity.class);
            startActivity(intent);
            finish();
        }
        // Reapplied on every configuration change because portrait and landscape use different
        // built-in backgrounds.
        setBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FileUtil.initExternalDeviceStorageDir();

        boolean isRooted = G.instance.getDevice().isRootedDevice();
        Log.v("DME build info", DmeBuildInfo.getDisplayParamsString(this));
        // An enabled app on a non-rooted device returns here. Otherwise a toast names the reason,
        // rooted taking precedence.
        if (!G.instance.isApplicationDisabled() && !isRooted)
            return;

        DmeToast.makeText(Login.this, isRooted ? getString(R.string.deviceIsRooted) : getString(R.string.dmeIsDisabled), false).show();
        // Debug builds only show the toast and stay open. All other builds also clear the DME
        // database and close the screen.
        if (!G.instance.debugVersion) {
            G.instance.getDevice().clearDmeDatabase();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GApp.instance.setCurrentActivity(this);
        if (G.instance.debugVersion)
            logger.log(Level.INFO, "onResume");

        // Refreshes the user field on every resume, which also empties the password field.
        setRecentlyUser();
        // The swipe pattern takes precedence over fingerprint, and both apply only in portrait. In
        // landscape, or when neither is allowed, the skin download starts and updateBackground is
        // posted through handler to repaint.
        if (DmeLoginLogic.isSwipePatternAllowedInLogin() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, SwipePatternActivity.class);
            startActivity(intent);
            finish();
        } else if (DmeLoginLogic.isFingerprintAllowedInLogin() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DmeFingerprintAuthenticationDialogFragment fragment = new DmeFingerprintAuthenticationDialogFragment();
            // If a fragment with TAG is already attached, the new one replaces it inside
            // fingerprint_container and goes on the back stack. Otherwise the new fragment is
            // shown as a dialog.
            if (getFragmentManager().findFragmentByTag(TAG) != null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fingerprint_container, fragment, TAG);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                fragment.show(getFragmentManager(), TAG);
            }
        } else {
            SkinController.downloadSkin(handler, updateBackground);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cached skin drawables that setBackground reads.
        SkinController.cleanupCache();
    }

    /**
     * Shows the stored user, or the MDM setup user, when the security setting allows it, and
     * always clears the password through resetPasswordField. It is called from onCreate, onResume,
     * onPause and onActivityResult.
     */
    private void setRecentlyUser() {
        //Show the last user name if the settings allow it, otherwise clear the field
        if (G.instance.getSettings().getSecurity().getDisplayUsernameOnLogin().getValue()) {
            String user = StringUtil.nullToEmpty(G.instance.getEncryption().getUser());
            if (user.isEmpty())
                user = InitialExternalMdmSettings.getInitialUserName();
            // Upper-cased with the default locale, the same way onLogin normalises a typed name.
            this.edUserName.setText(user.toUpperCase(Locale.getDefault()));
        } else {
            this.edUserName.getText().clear();
        }

        resetPasswordField();
    }

    /**
     * Logs in with the stored user name and a password decrypted with a key from the Android
     * Keystore. The checks follow onLogin, but nothing is saved for a retry, no migration dialog
     * is offered and the action is always ACTION_LOGGED_USER.
     */
    public void onFingerprintAuthenticated() {
        Attachment.clearDecrypted("Login activity");

        G.instance.getStatus().resetLastError();
        G.instance.setEmailSortType(null);

        String pwd = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, here with a null parameter, before
            // getKey can be called.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("dk.melvania.dmemail", null);
            pwd = G.instance.getEncryption().getPwdFromStore(key);
        } catch (Exception e) {
            DmeToast.makeText(Login.this, "Key store error").show();
        }
        // Reached with a null password when the key lookup or decryption threw, so in that case
        // both toasts appear.
        if (StringUtil.isNullOrEmpty(pwd)) {
            DmeToast.makeText(Login.this, "Password decryption error").show();
            return;
        }
        DmeGatewayClient.getInstance().loginToGOn();
        if (G.instance.isApplicationDisabled()) {
            DmeToast.makeText(Login.this, "Application is disabled").show();
            return;
        }

        if (!ServerUrl.isValidServerRootUrl())
            return;

        // When device administration takes over, the login simply stops. This path sets no
        // lastUser or lastPassword, so the device-admin result cannot refill the fields.
        if (checkDeviceAdministration())
            return;

        User user = new User(StringUtil.nullToEmpty(G.instance.getEncryption().getUser()), pwd);

        // The stored encryption data must accept this user and password before the login action
        // runs.
        if (!G.instance.getEncryption().validate(user))
            return;
        DmeLoginAction action = new DmeLoginAction(DmeLoginAction.ACTION_LOGGED_USER);
        handleLoginAction(action, user);
    }

    /**
     * Returns true when the input was handed on (special user name, confirmation dialog, migration
     * dialog or login thread) and false when it stopped at a check or an exception. Each migration
     * and reset path calls it again when it finishes.
     */
    private boolean onLogin() {
        Attachment.clearDecrypted("Login activity");

        G.instance.getStatus().resetLastError();
        G.instance.setEmailSortType(null);

        //
        // Remove error messages (if any)
        //
        edUserName.setError(null);
        edPassword.setError(null);

        // Example: "  alice " becomes "ALICE". The password is only trimmed, so its case is kept.
        String user = edUserName.getText().toString().trim().toUpperCase(Locale.getDefault());
        String pwd = edPassword.getText().toString().trim();


        if(G.instance.isApplicationDisabled())
        {
            DmeToast.makeText(this, "Application is disabled").show();
            finish();
            return false;
        }

        // Saves the input before the wizard opens, so the RESULT_WIZARD_1 case can refill it and
        // retry once the URL is valid.
        if (!ServerUrl.isValidServerRootUrl())
        {
            this.lastUser = user;
            this.lastPassword = pwd;

            //
            // Always use the wizard
            //
            displayWizard();
            return false;
        }

        // Same save as above, for the device-admin result cases.
        if (checkDeviceAdministration())
        {
            this.lastUser = user;
            this.lastPassword = pwd;
            return false;
        }

        if(user.equalsIgnoreCase(SERVERPATH))
        {
            // A server URL locked by the administrator blocks the dialog and shows a toast
            // instead.
            if(G.instance.getSettings().getMain().getServerUrl().block.isLocked())
            {
                DmeToast.makeText(getBaseContext(), getString(R.string.qtn_locked_by_administrator)).show();
            }
            else
            {
                displayServerPath();
            }
        }
        else if (user.equalsIgnoreCase(ABOUTDME))
        {
            displayAboutDme();
        }
        else
        {
            if(!validate(user, pwd))
                return false;

            final User theUser = new User(user, pwd);
            try
            {
                // getAction may throw; the catch below clears the password and shows the message
                // as status.
                final DmeLoginAction action = G.instance.getDmeLoginLogic().getAction(theUser);

                // A non-empty message means the action needs confirmation. The password is cleared
                // at once, and the login runs only if the user accepts the question.
                if(!StringUtil.isNullOrEmpty(action.getMessage()))
                {
                    resetPasswordField();

                    G.instance.getUserNotification().displayQuestion(
                            Login.this,
                            GApp.instance.getString(R.string.qtn_log),
                            action.getMessage(),
                            new DmeOnClickListener() {
                                @Override
                                public void onClick(Object dialog, int which) {
                                    handleLoginAction(action, theUser);
                                }
                            },
                            null);
                }
                else {
                    DmeGatewayClient.getInstance().loginToGOn();
                    // Kept so the Wi-Fi address result can repeat the login with the same
                    // credentials.
                    lastUser = user;
                    lastPassword = pwd;

                    // Both checks always run, because they are separate statements, so both
                    // migration dialogs can open at once. While either is open, the login waits
                    // for the dialog's button.
                    final boolean migrationStartedFrom360 = runMigrationFrom360IfNeeded();
                    final boolean migrationStartedFrom411 = runAttachmentsMigrationFrom411IfNeeded();
                    if (migrationStartedFrom360 || migrationStartedFrom411) {
                        return true;
                    }
                    // After the server path has changed, log in again against the new server.
                    if (changedServerPath
                            && GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 3, 6)) {
                        changedServerPath = false;
                        final DmeLoginAction dmeLoginAction = new DmeLoginAction(DmeLoginAction.ACTION_NEW_USER);
                        handleLoginAction(dmeLoginAction, theUser);
                    } else {
                        logger.log(Level.INFO, "action is now: " + action.value);
                        handleLoginAction(action, theUser);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in working out or starting the action clears the password and shows
                // the exception message through the status component.
                resetPasswordField();

                G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                return false;
            }
        }
        return true;
    }

    /**
     * Called on the worker thread started by handleLoginAction; freshUser comes from
     * action.isNewOrDeletePrevious(). UI work is posted with runOnUiThread further down.
     */
    private void onLogged(final boolean freshUser) {
        // Device administration is checked again after the server login; if it takes over, none of
        // the post-login steps run.
        if (checkDeviceAdministration())
            return;

        G.instance.getSmsProvider().startHandling();
        G.instance.getUser().setLocked(false);
        // The to-dos' details can be read once the user is in.
        G.instance.getToDoAlarmsManager().updateAlarm();

        if (shouldSynchronizeAfterLogin) {
            //Password is now accepted, run the synchronization command
            G.instance.getCommandHandler().invokeCommandFromUI(2001, true);
            shouldSynchronizeAfterLogin = false;
        }

        try {
            // Delete contacts from SecureConctactsAdapter which previously not removed from SecureContactsProvider
            File file = new File(G.instance.getDevice().dmePath, "queue.txt");
            // Each line is a native id put into the where clause "nativeid=<line>". The file is
            // deleted only after all lines are processed, so ids are not deleted a second time.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                GApp.instance.getContentResolver().delete(DmeContact.SecureContact.CONTENT_URI, "nativeid=" + line, null);
            }
            reader.close();
            file.delete();
        } catch (FileNotFoundException fnfe) {
            // "queue.txt" file has not been found - no problem. Just continue working
        } catch (IOException ioe) {
            // Other read errors only print a stack trace; the login goes on, and the queue file
            // stays for the next login.
            ioe.printStackTrace();
        }


        //Check if any files in public dir, and upgrade if there is a file
        upgradeFromExternalDirectory();

        runOnUiThread(new Runnable(){
            public void run() {
                Bundle extras = getIntent().getExtras();
                // A login started from a timeout only closes this screen and does not open the
                // desktop.
                if (extras != null && extras.containsKey(TIMEOUT_KEY)) {
                    finish();
                } else {
                    // The command runs for a new or replaced user, or after a reset, after the
                    // S/MIME password from the wizard has been handed over.
                    if (isPerformResetAfterLogin || freshUser) {
                        Log.d(TAG, "onLogged. Starting import...");
                        if (smimePassword != null) {
                            G.instance.getEncryption().setSMimePassword(smimePassword);
                        }
                        G.instance.getCommandHandler().invokeCommandFromUI(2002, true);
                    }
                    openDesktopActivity(freshUser);
                }
            }
        });
    }

    /**
     * Starts DesktopActivity with CLEAR_TOP and finishes the login screen. Runs on the UI thread
     * because onLogged calls it from runOnUiThread.
     */
    private void openDesktopActivity(boolean freshUser) {
        Intent intent = new Intent(Login.this, DesktopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fresh user gets the new-user wizard flag and the "action_notification" action, and the
        // password login time is stamped. A known user instead triggers command 2032.
        if (freshUser) {
            Bundle bundle = new Bundle();
            bundle.putString("show_new_user_wizard", "");
            intent.putExtras(bundle);
            intent.setAction("action_notification");
            G.instance.getEncryption().setLastPwdLoginTime(System.currentTimeMillis());
        } else {
            G.instance.getCommandHandler().invokeCommandFromUI(2032, true);
        }
        startActivity(intent);

        // Lifts every StrictMode thread check on the UI thread before requestUploadSize runs.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        AttachmentParams.requestUploadSize();
        finish();
    }

    /**
     * Receives the result of the reset command started from the 3.6.0 migration dialog. The
     * listener is removed first, so later commands do not call back into this activity.
     */
    @Override
    public void onCommandHandlerReturn(DmeCommandHandlerListener.E_STATUS status)
    {
        G.instance.getCommandHandler().removeListener();
        if (status == DmeCommandHandlerListener.E_STATUS.RESET_YES) {
            // Makes the following onLogin count as a reset in onLogged, which then invokes the
            // post-login command.
            isPerformResetAfterLogin = true;
            // delete old 3.60 sqlite db objects if they are left in the app db
            try {
                SQLiteDatabase db = GApp.instance.getDb();
                SQLiteDatabase db2 = new SecureContactsProvider().getDb();
                db.execSQL("DROP TABLE IF EXISTS email;");
                db.execSQL("DROP TABLE IF EXISTS calendar;");
                db2.execSQL("DROP TABLE IF EXISTS securecontacts;");
                // Only the secure-contacts database is closed; the app database from GApp stays
                // open for other users of it.
                db2.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to drop old 3.6.0 tables");
            }

            // Retries the login on the UI thread with whatever is still in the input fields.
            runOnUiThread(new Runnable(){
                public void run() {
                    onLogin();
                }
            });
        }
    }
    //installs a newer DME apk found in the external dme directory
    private void upgradeFromExternalDirectory() {
        // Looks in the dme folder of external storage. Any exception, including a failed package
        // lookup, is logged at info level and ignored.
        try {
            final File publicDMEDir = new File(FileUtil.getExternalDeviceStorageDir() + "/dme");
            if (checkFilesandUpgrade(publicDMEDir))
                return;

        } catch (Exception e) {
            Log.i(TAG, "upgradeFromExternalDirectory: Nothing to upgrade...");
        }
    }

    /**
     * Installs the first file in listing order that passes all checks, and returns true once it
     * has handed that file to the process list. listFiles returns null when the folder is missing
     * or unreadable, and then nothing is installed.
     */
    private boolean checkFilesandUpgrade(File file) throws PackageManager.NameNotFoundException {
        File[] files = file.listFiles();
        if(files != null)
        {
            PackageManager pm = getPackageManager();
            PackageInfo installedInfo = pm.getPackageInfo(GApp.instance.getPackageName(), PackageManager.GET_SIGNATURES);
            int currentVersion = installedInfo.versionCode;

            for (File theFile : files)
            {
                // Lower-cased so that "DME_Android_5.APK" also matches the name test.
                String fileName = theFile.getName().toLowerCase(Locale.getDefault());
                // Only an .apk file whose name contains "dme_android", which has a higher
                // version code than the installed application and which is the same package
                // signed with the same certificates is used for the upgrade
                if (fileName.contains("dme_android") && fileName.endsWith(".apk"))
                {
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(theFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                    // Example: installed versionCode 410 with an archive of 411 from the same
                    // package and signers is installed; an archive of 410 or lower is skipped.
                    if (packageInfo != null && packageInfo.versionCode > currentVersion
                            && isSamePackageAndSigner(installedInfo, packageInfo))
                    {
                        G.instance.getProcessList().execute(theFile.getAbsolutePath(), "", "application/octet-stream");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs the same non-null package name and non-empty, equal signature sets. Comparing as sets
     * ignores order and duplicates, and an installed {A} against an archive {A, B} fails.
     */
    private static boolean isSamePackageAndSigner(PackageInfo installed, PackageInfo archive) {
        if (installed.packageName == null || !installed.packageName.equals(archive.packageName))
            return false;
        Signature[] expected = installed.signatures;
        Signature[] actual = archive.signatures;
        if (expected == null || actual == null || expected.length == 0 || actual.length == 0)
            return false;
        return new HashSet<Signature>(Arrays.asList(expected)).equals(new HashSet<Signature>(Arrays.asList(actual)));
    }

    /**
     * Shows the progress dialog on the calling thread, then runs DmeLoginLogic on a new thread. On
     * success it calls onLogged from that thread. The finally block removes the progress dialog on
     * every outcome.
     */
    private void handleLoginAction(final DmeLoginAction action, final User user)
    {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                try
                {
                    logger.log(Level.INFO, "Login.handleLoginAction: " + action.value);

                    G.instance.getDmeLoginLogic().handleLoginAction(user, action);

                    // After ACTION_DESTROY_PHONE, onLogged is skipped and the login never reaches
                    // the desktop.
                    if (action.value != DmeLoginAction.ACTION_DESTROY_PHONE) {
                        removeDialog(DIALOG_PROGRESS);
                        onLogged(action.isNewOrDeletePrevious());
                    }
                }
                catch(final DmeChangePasswordException e)
                {
                    // The server asked for a password change. PasswordOldActivity receives the
                    // current password, and its result arrives as RESULT_OLD_PASSWORD.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent changePasswordIntent = new Intent(Login.this, PasswordOldActivity.class);
                            changePasswordIntent.putExtra("PASSWORD", user.getPassword());
                            changePasswordIntent.putExtra("TITLE", GApp.instance.getString(R.string.qtn_old_password));
                            startActivityForResult(changePasswordIntent, RESULT_OLD_PASSWORD);
                        }
                    });
                }
                catch(final DmeServerConnectionException e)
                {
                    // Only when the sync-init system-info setting is off on Android M or later is
                    // the user asked for the Wi-Fi address. Otherwise a connection error only
                    // closes the progress dialog.
                    boolean isWifiAddressMissing = !G.instance.getSettings().getMain().getSyncInitSysInfo().getValue() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                    if (isWifiAddressMissing) {
                        G.instance.getUserNotification().displayQuestion(Login.this, "Warning",
                                GApp.instance.getString(R.string.WifiAddressMissing), new DmeOnClickListener() {
                            @Override
                            public void onClick(Object dialog, int which) {
                                Intent wifiMacAddressIntent = new Intent(Login.this, WifiMacAddressActivity.class);
                                startActivityForResult(wifiMacAddressIntent, RESULT_WIFI_MAC);
                            }
                        }, null);
                    }
                }
                catch(Exception e)
                {
                    // Any other failure is shown as a status message; the user stays on the login
                    // screen.
                    G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                }
                finally
                {
                    removeDialog(DIALOG_PROGRESS);
                }
            }
        }).start();
    }

    /**
     * Both fields empty gives a toast. One empty field gets an inline error and the focus. Only
     * two non-empty values return true.
     */
    private boolean validate(String user, String pwd)
    {
        boolean isValid = false;

        if(StringUtil.isNullOrEmpty(user) && StringUtil.isNullOrEmpty(pwd))
        {
            DmeToast.makeText(this, GApp.instance.getString(R.string.qtn_G_LOGIN_ENTER_USERNAME_PASS)).show();
        }
        else if (StringUtil.isNullOrEmpty(user))
        {
            this.edUserName.setError(GApp.instance.getString(R.string.qtn_G_LOGIN_ENTER_USERNAME_PASS));
            this.edUserName.requestFocus();
        }
        else if (StringUtil.isNullOrEmpty(pwd))
        {
            this.edPassword.setError(GApp.instance.getString(R.string.qtn_G_LOGIN_ENTER_USERNAME_PASS));
            this.edPassword.requestFocus();
        }
        else
        {
            isValid = true;
        }

        return isValid;
    }

    private void displayServerPath() {
        Intent intent = new Intent(this, ServerPathDialog.class);
        // The current server URL is passed in the "URL" extra; the edited one comes back under the
        // same key.
        intent.putExtra("URL", G.instance.getSettings().getMain().getServerUrl().getValue());
        startActivityForResult(intent, RESULT_SERVER_PATH);
    }

    private void displayWizard() {
        Intent intent = new Intent(this, Wizard1Activity.class);
        startActivityForResult(intent, RESULT_WIZARD_1);
    }

    private void displayAboutDme() {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }

    /**
     * @return true if device-administrator will take over
     */
    private boolean checkDeviceAdministration() {
        // The checks run in order (activation, password quality, storage encryption) and only
        // while the controller says administration should be active. The first one that fails
        // returns true, and the caller stops the login.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            DeviceAdministationController deviceAdministrationController = new DeviceAdministationController();
            if (deviceAdministrationController.shouldBeActive()) {
                if (deviceAdministrationController.needsActivation()) {
                    Intent intent = deviceAdministrationController.getIntentToAddDMEAsDeviceAdmin();
                    startActivityForResult(intent, RESULT_DEVICE_ADMIN_ACTIVATE);
                    return true;
                }
                // The toast shows on every failed check, but the change-password screen opens only
                // every other time.
                if (!deviceAdministrationController.isActivePasswordSufficient()) {
                    DmeToast.makeText(this.getBaseContext(), R.string.daPasswordNotSufficient, false).show();
                    if (!askedUserToChangePassword)
                        startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), RESULT_DEVICE_ADMIN_PASSWORD);
                    // Example: first failed check, flag false, screen opens and flag becomes true.
                    // Second call, screen skipped and flag back to false.
                    askedUserToChangePassword = !askedUserToChangePassword;
                    return true;
                }
                // Weak storage encryption only shows a toast; no screen is opened for it.
                if (! deviceAdministrationController.isStorageEncryptionSufficient()) {
                    DmeToast.makeText(this.getBaseContext(), R.string.daEncryptionRequired, false).show();
                    return true;
                }
            }
        }
        return false;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult().");
        // Result data may be null, for example when a screen is cancelled, so extras stays null
        // and every OK branch below is skipped.
        Bundle extras = data != null ? data.getExtras() : null;
        switch (requestCode) {
            // Extras: smime_password, URL
            case RESULT_SERVER_PATH:
            case RESULT_WIZARD_1:
                //RESULT can be: -1 "OK" pressed
                edUserName.setText("");
                // On OK, the returned URL is saved to the main settings at once, together with any
                // S/MIME password.
                if(resultCode == RESULT_OK && extras != null)
                {
                    smimePassword = extras.getString(SMIME_PASSWORD);
                    // Path selected from [Existing Account Wizard] or provided with "serverpath" in login
                    String url = extras.getString("URL");
                    String oldUrl = G.instance.getSettings().getMain().getServerUrl().getValue();
                    G.instance.getSettings().getMain().getServerUrl().setValue(url);
                    G.instance.getSettings().getMain().save(true);
                    changedServerPath = !"".equals(oldUrl) && ! oldUrl.equalsIgnoreCase(url);
                }

                // When credentials were saved before the wizard, they are refilled once and
                // cleared. The login is retried only if the URL is now valid, with the skin
                // download started first.
                if(!StringUtil.isNullOrEmpty(lastUser) && !StringUtil.isNullOrEmpty(lastPassword))
                {
                    this.edUserName.setText(lastUser);
                    this.edPassword.setText(lastPassword);

                    this.lastUser = null;
                    this.lastPassword = null;
                    if (ServerUrl.isValidServerRootUrl()) {
                        SkinController.downloadSkin(handler, updateBackground);
                        this.onLogin();
                    }
                }
                else
                    setRecentlyUser();
                break;
            case RESULT_WIFI_MAC:
                if(resultCode == RESULT_OK && extras != null)
                {
                    try
                    {
                        // Colons are removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". The
                        // value becomes the terminal id and is stored under "imei" in the
                        // device_info preferences.
                        final String wifiAddress = extras.getString("WIFI_ADDRESS").replace(":","");

                        G.instance.getDevice().terminalId = wifiAddress;
                        if(!StringUtil.isNullOrEmpty(G.instance.getDevice().terminalId))
                        {
                            SharedPreferences sharedPreferences = GApp.instance.getSharedPreferences("device_info", Context.MODE_PRIVATE );
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString( "imei", G.instance.getDevice().terminalId );
                            editor.commit();
                        }

                        // The retry always uses ACTION_NEW_USER with the credentials saved when
                        // onLogin started the login thread.
                        final User theUser = new User(lastUser, lastPassword);
                        final DmeLoginAction action = new DmeLoginAction(DmeLoginAction.ACTION_NEW_USER);
                        handleLoginAction(action, theUser);
                    }
                    catch(Exception e)
                    {
                        G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                    }
                }
                break;
            case RESULT_OLD_PASSWORD:
                if(resultCode == RESULT_OK && extras != null)
                {
                    try {
                        final User oldUser = new User(G.instance.getEncryption().getUser(),
                                extras.getString(
                                    "OLD_PASSWORD"));

                        final User theUser = new User(G.instance.getEncryption().getUser(),
                                extras.getString(
                                    "PASSWORD"));

                        DmeLoginAction action;
                        // An empty or missing old password drops the previous user data. Otherwise
                        // the key is re-encrypted from the old to the new password before logging
                        // in as the existing user.
                        if(StringUtil.isNullOrEmpty(oldUser.getPassword())) {
                            action = new DmeLoginAction(DmeLoginAction.ACTION_NEW_USER_DELETE_PREVIOUS);
                        } else {
                            action = new DmeLoginAction(DmeLoginAction.ACTION_LOGGED_USER);
                            G.instance.getEncryption().reEncryptKey(oldUser, theUser);
                            G.instance.getEncryption().setLastPwdLoginTime(System.currentTimeMillis());
                        }
                        handleLoginAction(action, theUser);
                    }
                    catch(Exception e)
                    {
                        G.instance.getStatus().setStatus(e.getMessage(), true, 60);
                    }
                }
                break;
            case RESULT_DEVICE_ADMIN_ACTIVATE:
            case RESULT_DEVICE_ADMIN_PASSWORD:
                // Refills the fields first, because onLogin below reads them.
                if(!StringUtil.isNullOrEmpty(lastUser) && !StringUtil.isNullOrEmpty(lastPassword))
                {
                    this.edUserName.setText(lastUser);
                    this.edPassword.setText(lastPassword);
                }
                // After the password screen the login is always retried; after activation only
                // when the user accepted. The flag makes onLogged run the synchronization once the
                // password is accepted.
                if (requestCode == RESULT_DEVICE_ADMIN_PASSWORD ||
                        (requestCode == RESULT_DEVICE_ADMIN_ACTIVATE && resultCode == RESULT_OK)) {
                    this.onLogin();
                    shouldSynchronizeAfterLogin = true;
                }
                break;
        }
    }

    /**
     * Clears the password and focuses the password field, or the user field if that one is empty.
     */
    private void resetPasswordField() {
        this.edPassword.setText("");
        if(StringUtil.isNullOrEmpty(this.edUserName.getText().toString()))
            this.edUserName.requestFocus();
        else
            this.edPassword.requestFocus();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                // Not cancelable, so the user cannot dismiss it while the login thread runs;
                // handleLoginAction removes it.
                final ProgressDialog progressDialog = G.instance.getUserNotification().getProgressDialog(this);
                progressDialog.setMessage(getString(R.string.qtn_G_TXT_INFO_LOGIN));
                progressDialog.setCancelable(false);
                return progressDialog ;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen clears the password field and refreshes the user name.
        this.setRecentlyUser();
    }

    /**
     * Overrides existing function to handle organisations wishes to either have to
     * ability to return to home or it allows him to disable the ability to
     * return to home
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Setting value 1 only sends the app to the home screen and consumes the key. Any
            // other value also stops all DME work, cancels notification 1001, finishes, and passes
            // the key on to the superclass.
            if ( G.instance.getSettings().getDmeUI().getLoginCloseKey().getValue() == 1 ) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true;
            }
            else {
                logger.log(Level.INFO, "Exit from DME due to LoginCloseKey setting to BACK button.");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                DmeLoginLogic.stopAll();
                GApp.instance.getNotificationManager().cancel(1001);
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The handler and runnable are handed together to SkinController.downloadSkin; running the
     * runnable reapplies setBackground.
     */
    private Handler handler = new Handler();
    private Runnable updateBackground = new Runnable() {
        @SuppressWarnings("deprecation")
        public void run() {
            setBackground();
        }
    };

    private void setBackground() {
        int currentOrientation = getResources().getConfiguration().orientation;

        // A cached swipe background from the skin wins. Without it, the built-in splash is chosen
        // by orientation and set on the content view.
        if (SkinController.getCachedDrawable(SkinController.SWIPE_BACKGROUND) == null) {
            Drawable backgroundDrawable;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundDrawable = getResources().getDrawable(R.drawable.background_splashscreen);
            } else {
                backgroundDrawable = getResources().getDrawable(R.drawable.background_splashscreen_landscape);
            }
            getWindow().getDecorView().findViewById(android.R.id.content).setBackground(backgroundDrawable);
        } else {
            getWindow().getDecorView().findViewById(android.R.id.content).setBackground(SkinController.getCachedDrawable(SkinController.SWIPE_BACKGROUND));
        }
    }

    /**
     * Running 3.6.0 migration task
     *
     * @return true if the migration dialog has been opened
     */
    private boolean runMigrationFrom360IfNeeded() {
        // Returns true and opens the choice dialog when a table named "email" exists in the app
        // database. Any query error is swallowed and counts as no migration.
        boolean doMigration = false;
        Cursor c = null;
        try {
            final SQLiteDatabase db = GApp.instance.getDb();
            final String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='email'";
            c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                doMigration = true;
                openMigration360ActionSelectDlg();
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return doMigration;
    }

    /**
     * Shows migration action select dialog
     *
     */
    private void openMigration360ActionSelectDlg() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qtn_Update);
        builder.setMessage(R.string.migrationDescription);
        builder.setCancelable(true);

        // Update deletes the old attachments folder, then starts the migration task, whose result
        // comes back through onMigration360TaskClosed.
        builder.setPositiveButton(R.string.qtn_Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteOldAttachmentsFolder();
                startMigration360Task();
            }
        });

        // Reset deletes the old attachments folder, registers this activity as listener, and
        // invokes command 2003. Its outcome arrives in onCommandHandlerReturn.
        builder.setNeutralButton(R.string.qtn_ii_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteOldAttachmentsFolder();
                G.instance.getCommandHandler().addListener(Login.this);
                G.instance.getCommandHandler().invokeCommandFromUI(2003);
            }
        });

        // Cancel leaves the user on the login screen; the login only continues when the user
        // presses login again.
        builder.setNegativeButton(R.string.qtn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts migration task
     */
    private void startMigration360Task() {
        // The task is given the current activity from GApp, which is this one while it is in
        // front.
        new MigrationTask360(GApp.instance.getCurrentActivity(), new MigrationTask360.TaskListener() {
            @Override
            public void onClosed(MigrationTask360.TaskListener.E_STATUS status) {
                onMigration360TaskClosed(status);
            }
        }).execute();
    }

    /**
     * Called when the 3.6.0 migration task is closed
     *
     * @param status
     */
    private void onMigration360TaskClosed(MigrationTask360.TaskListener.E_STATUS status) {
        // Both cases hop to the UI thread before touching UI. Statuses other than CANCELED and
        // FINISHED are ignored.
        switch (status) {
            case CANCELED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DmeToast.makeText(Login.this.getApplicationContext(), R.string.migrationCancelled, true).show();
                    }
                });
                break;

            case FINISHED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finished migration repeats the whole login with the input still in the
                        // fields.
                        Login.this.onLogin();
                    }
                });
                break;
        }
    }

    // Migration of attachments from the old 4.11 attachments folder
    private boolean runAttachmentsMigrationFrom411IfNeeded() {
        // Offers the attachments migration when the old 4.11 attachments folder exists, and
        // returns that flag to onLogin.
        boolean doMigration = SecureFileStoreOld.isOldAttachmentsFolderExists();
        if (doMigration) {
            openMigration411ActionSelectDlg();
        }
        return doMigration;
    }
    private void openMigration411ActionSelectDlg() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qtn_Update);
        builder.setMessage(R.string.migrationAttachmentsDescription);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.qtn_Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The old folder is kept until the task reports FINISHED.
                startMigration411Task();
            }
        });

        // Reset deletes the old folder and logs in straight away, without migrating.
        builder.setNeutralButton(R.string.qtn_ii_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteOldAttachmentsFolder();
                onLogin();
            }
        });

        builder.setNegativeButton(R.string.qtn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void startMigration411Task() {
        new MigrationTaskFor411Attachments(GApp.instance.getCurrentActivity(), new MigrationTaskFor411Attachments.TaskListener() {
            @Override
            public void onTaskFinished(MigrationTaskFor411Attachments.TaskListener.E_STATUS status) {
                onMigration411TaskClosed(status);
            }
        }).execute();
    }
    private void onMigration411TaskClosed(MigrationTaskFor411Attachments.TaskListener.E_STATUS status) {
        switch (status) {
            case CANCELED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DmeToast.makeText(Login.this.getApplicationContext(), R.string.migrationCancelled, true).show();
                    }
                });
                break;

            // The old folder is deleted only after a finished migration, then the login repeats.
            // CANCELED and FAILED only show a toast and keep the folder.
            case FINISHED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteOldAttachmentsFolder();
                        Login.this.onLogin();
                    }
                });
                break;

            case FAILED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DmeToast.makeText(Login.this.getApplicationContext(), R.string.migrationError, false).show();
                    }
                });
                break;
        }
    }

    /**
     * Used by both migration paths; SecureFileStoreOld deletes every old attachments folder.
     */
    private void deleteOldAttachmentsFolder() {
        SecureFileStoreOld.deleteOldAttachmentsFolders();
    }

}
