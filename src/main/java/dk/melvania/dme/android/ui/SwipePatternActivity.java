/*
 * Shows a swipe-pattern grid that either unlocks the app by mapping a drawn pattern to a stored
 * password or, when the launching intent sets SWIPE_ACTIVITY_VERIFY_MODE to false, records a new
 * pattern after the user draws it twice. The view's pattern listener drives both flows, and
 * isFirstSwipe is the shared state: it marks the one allowed miss when verifying and the first of
 * the two draws when setting up. A matching pattern in verify mode runs onLogin, which checks the
 * user and then runs the login action on a worker thread behind a progress dialog, after which
 * onLogged opens the desktop. A second miss, pausing after a miss, a failed check or a landscape
 * configuration with an exposed keyboard sends the user to the Login activity and finishes this
 * one.
 */
package dk.melvania.dme.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.device.administration.DeviceAdministationController;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.android.ui.desktop.DesktopActivity;
import dk.melvania.dme.android.ui.style.LinearLayoutWithDefaultTouchRecepient;
import dk.melvania.dme.android.ui.view.DmeSwipePattern;
import dk.melvania.dme.android.ui.view.DmeSwipePattern.Cell;
import dk.melvania.dme.android.ui.view.DmeSwipePattern.DisplayMode;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeLoginAction;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dme.data.User;
import dk.melvania.dme.skin.SkinController;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Displays and detects the user's pattern swipe for Android.
 */
public class SwipePatternActivity extends DmeActivity {

	private final static String TAG = SwipePatternActivity.class.getSimpleName();
	/**
	 * Parameters for controlling this screen
	 */    
    public static final String SWIPE_ACTIVITY_VERIFY_MODE = "SWIPE_ACTIVITY_VERIFY_MODE";

    /**
     * Dialog id for showDialog and onCreateDialog; it shares the value 1 with SWIPE_DELETE without
     * clashing because menu item ids and dialog ids are looked up separately.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int SWIPE_DELETE = 1;
    /**
     * Delay before a wrong or too short pattern is wiped from the view, so the user sees what was
     * drawn for 300 ms first.
     */
    private static final long WRONG_PATTERN_CLEAR_TIMEOUT_MS = 300;

    /**
     * First of the two setup draws, held as its own copy of the list the view passed in and
     * compared with the second draw.
     */
    protected List<Cell> mChosenPattern = null;
    protected DmeSwipePattern mSwipePatternView;

    /**
     * In verify mode this stays true until the first wrong pattern and is then false, so the next
     * miss goes to Login; in setup mode it is true while waiting for the first of the two draws.
     * onPause also reads it.
     */
    private boolean isFirstSwipe;

    /**
     * Posted by postClearPatternRunnable and removed whenever a new pattern starts or the view
     * clears, so a pending clear never wipes a pattern the user is drawing.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mSwipePatternView.clearPattern();
        }
    };

    /**
     * Set from the intent extra in onCreate, where a missing extra also means verify mode.
     */
    private boolean isVerifyMode = true;

    //Background with skin
    private Handler handler = new Handler();
    /**
     * Handed with handler to SkinController.downloadSkin in onResume so the background can be set
     * again from the skin cache.
     */
    private Runnable updateBackground = new Runnable() {
        public void run() {
            setBackground();
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, and setupViews sets
        // the content right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setupViews();

        LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout);
        topLayout.setDefaultTouchRecepient(mSwipePatternView);
        isFirstSwipe = true;
        // Setup mode is chosen only when the extra is present and false; portrait is then locked
        // for the whole creation flow.
        if (getIntent().getBooleanExtra(SWIPE_ACTIVITY_VERIFY_MODE, true)) {
            isVerifyMode = true;
        } else {
            // Not verify mode, ie. creating swipe pattern
            isVerifyMode = false;
            //Lock orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registers this activity as current; the error toasts in onPatternDetected read their
        // resources through GApp.instance.getCurrentActivity().
        GApp.instance.setCurrentActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login rules are checked again on every resume in verify mode, so a swipe login that
        // is no longer allowed sends the user to Login; setup mode always goes on to the skin
        // download.
        if (!DmeLoginLogic.isSwipePatternAllowedInLogin() && isVerifyMode) {
            // Swipe login not allowed, ask for login
            launchLoginActivity(Login.RESULT_AFTER_SWIPE_CLOSED);
        } else {
            //Download skin and update the background
            SkinController.downloadSkin(handler, updateBackground);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen after one wrong pattern in verify mode gives up the remaining try:
        // Login is started and this activity finishes.
        if (isVerifyMode && !isFirstSwipe) {
            launchLoginActivity(Login.RESULT_AFTER_SWIPE_CLOSED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the skin cache that setBackground reads from.
        SkinController.cleanupCache();
    }

    private void showToastMsg(String msg) {
        DmeToast.makeText(this, msg).show();
    }

    private void setupViews() {
        setContentView(R.layout.swipe_pattern_change);
        mSwipePatternView = (DmeSwipePattern) findViewById(R.id.lockPattern);
        // The listener is an instance field initialised at construction, so it already exists when
        // onCreate reaches this call.
        mSwipePatternView.setOnPatternListener(mChooseNewLockPatternListener);
        setBackground();
    }

    /**
     * When the skin cache holds no swipe drawable, the layout's own background is left in place.
     */
    private void setBackground() {
        View view = findViewById(R.id.swipe_background);
        Drawable drawable = SkinController.getCachedDrawable(SkinController.SWIPE_BACKGROUND);
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reset item is always added, but the menu is offered only in setup mode;
        // onPrepareOptionsMenu repeats the check each time the menu opens.
        menu.add(0, SWIPE_DELETE, 1, GApp.instance.getString(R.string.qtn_ii_reset));
        return !isVerifyMode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return !isVerifyMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SWIPE_DELETE:
            showToastMsg(getString(R.string.qtn_G_MSG_SWIPE_DISABLED));
            // An empty stored pattern is what the toast above reports as swipe disabled; the
            // screen then closes without asking for a new pattern.
            G.instance.getEncryption().setSwipePattern("");
            finish();
            break;
        }
        return true;
    }
    
    /**
     * In verify mode, a landscape configuration with an exposed hardware keyboard goes straight to
     * Login with the same closed result as launchLoginActivity, but without setting the last
     * password login time to -1; any other change locks portrait again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Handle that swipe pattern is not allowed in landscape mode
        if (isVerifyMode && newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("RESULT_AFTER_SWIPE", Login.RESULT_AFTER_SWIPE_CLOSED);
            startActivity(intent);
            finish();
        } else {
        //Lock orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clear the pattern after a short delay.
     */
    private void postClearPatternRunnable() {
        // Removing first keeps a single pending clear timed from the last call: two wrong patterns
        // 100 ms apart clear 300 ms after the second.
        mSwipePatternView.removeCallbacks(mClearPatternRunnable);
        mSwipePatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In verify mode Back always opens the home screen. A close-key setting of 1 keeps
        // everything running and consumes the key; any other value also stops all, cancels
        // notification 1001, finishes and then lets the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isVerifyMode) {
            if (G.instance.getSettings().getDmeUI().getLoginCloseKey().getValue() == 1) {
                // Home screen
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                return true; //should not be handled further.
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                
                // stop all
                DmeLoginLogic.stopAll();
                
                // remove notification
                GApp.instance.getNotificationManager().cancel(1001);
                
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Redirects from resume, pause and pattern detection come through here, so the last password
     * login time is set to -1 first; purpose tells Login which swipe outcome led there.
     */
    private void launchLoginActivity(int purpose) {
        // Reset pwd minutes
        G.instance.getEncryption().setLastPwdLoginTime(-1);
        
        Intent intent = new Intent(this, Login.class);
        // Tell login activity that it has been invoked from swipe activity.
        intent.putExtra("RESULT_AFTER_SWIPE", purpose); 
        startActivity(intent);
        finish();
    }
    
    /**
     * The decrypted cache is cleared and the last error reset even when a check fails. Returns
     * false without starting a login when the application is disabled, the server root URL is
     * invalid, device administration still needs action or the stored user with this password
     * fails validation; true only means the login action was started on its worker thread, not
     * that it succeeded.
     */
    private boolean onLogin(String pwd) {
        // Delete decrypted cache
        Attachment.clearDecrypted("Login activity");

        // Delete previous error
        G.instance.getStatus().resetLastError();
        G.instance.setEmailSortType(null);

        if (G.instance.isApplicationDisabled()) {
            DmeToast.makeText(this, "Application is disabled").show();
            return false;
        }

        // Built from the username in the encryption store (null becomes empty) and the password
        // that the pattern unlocked.
        final User user;

        // Check server url
        if (ServerUrl.isValidServerRootUrl() == false) {
            return false;
        }
        // Check valid administration connection
        if (checkDeviceAdministration()) {
            // checkDeviceAdministration returns true when something is still required, so true
            // aborts the login here.
            return false;
        }

        // fill user info
        user = new User(StringUtil.nullToEmpty(G.instance.getEncryption().getUser()), pwd);

        // validate username and password
        if (G.instance.getEncryption().validate(user) == false) {
            return false;
        }

        // handle login action
        handleLoginAction(new DmeLoginAction(DmeLoginAction.ACTION_LOGGED_USER), user);
        return true;
    }
    
    /**
     * Shows the non-cancelable progress dialog on the calling thread, then runs the login on a new
     * thread. On success onLogged continues from that worker thread; on an exception the exception
     * message goes to the status with the arguments true and 60, and the finally block removes the
     * dialog.
     */
    private void handleLoginAction(final DmeLoginAction loginAction, final User user) {
        showDialog(DIALOG_PROGRESS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    G.instance.getDmeLoginLogic().handleLoginAction(user, loginAction);
                    removeDialog(DIALOG_PROGRESS);
                    onLogged();
                } catch (Exception ex) {
                    // Display error message else
                    G.instance.getStatus().setStatus(ex.getMessage(), true, 60);
                } finally {
                    removeDialog(DIALOG_PROGRESS);
                }
            }
        }).start();
    }
        
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS:
            // setCancelable(false) keeps Back from dismissing the dialog while the login thread
            // runs.
            ProgressDialog dialog = G.instance.getUserNotification().getProgressDialog(this);
            dialog.setMessage(getString(R.string.qtn_G_TXT_INFO_LOGIN));
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * When true, onLogged invokes command 2001 once and then clears the flag.
     */
    private boolean shouldSynchronizeAfterLogin = false;
    /**
     * Runs on the login worker thread, and only the final desktop launch is posted to the UI
     * thread. If device administration is still required at this point, it returns early and this
     * screen stays open.
     */
    private void onLogged() {
        // Check valid administration connection
        if (checkDeviceAdministration()) {
            return;
        }
        // Sign up to receive SMS
        G.instance.getSmsProvider().startHandling();
        G.instance.getUser().setLocked(false);

        // Start synchronizing if need to
        if (shouldSynchronizeAfterLogin) {
            G.instance.getCommandHandler().invokeCommandFromUI(2001, true);
            shouldSynchronizeAfterLogin = false;
        }

        // Delete the contacts listed in the queue file
        try {
            // Each line of queue.txt is taken as a native id and the matching secure contacts are
            // deleted. The file is deleted only after every line is read; a missing file throws
            // FileNotFoundException, an IOException, so the step is skipped silently.
            File file = new File(G.instance.getDevice().dmePath, "queue.txt");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String id;
            while ((id = reader.readLine()) != null) {
                GApp.instance.getContentResolver().delete(DmeContact.SecureContact.CONTENT_URI,
                        "nativeid=" + id, null);
            }
            reader.close();
            file.delete();
        } catch (final IOException e) {}
        
        //Do upgrade from external /dme directory
        upgradeFromExternalDirectory();

        // Starting the desktop and finishing are posted because this method runs on the worker
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Open desktop
                openDesktopActivity();
                finish();
            }
        });
    }

    private void openDesktopActivity() {
        Intent intent = new Intent(this, DesktopActivity.class);
        // CLEAR_TOP removes any activities above an existing desktop in the task rather than
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        G.instance.getCommandHandler().invokeCommandFromUI(2032, true);
        startActivity(intent);
    }

    /**
     * Any exception from the scan, such as the package lookup failing, is logged at info level as
     * nothing to upgrade.
     */
    private void upgradeFromExternalDirectory() {
        try {
            if (checkFilesandUpgrade(new File(FileUtil.getExternalDeviceStorageDir() + "/dme"))) {
                return;
            }
        } catch (Exception e) {
            Log.i(TAG, "upgradeFromExternalDirectory: Nothing to upgrade...");
        }
    }

    /**
     * Hands the first APK in listFiles order to the process list, but only if its lowercased name
     * contains dme_android and ends in .apk and the archive has this app's package name, the same
     * signer set and a higher versionCode. For example, with installed 41, an archive at 42 is
     * handed over and one at 41 is skipped. Returns false when listFiles gives null or nothing
     * qualifies.
     */
    private boolean checkFilesandUpgrade(File folder) throws NameNotFoundException {
        File[] files = folder.listFiles();
        if (files != null) {
            PackageManager packageManager = getPackageManager();
            PackageInfo currentPackageInfo = packageManager.getPackageInfo(GApp.instance.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            int currentVersionCode = currentPackageInfo.versionCode;
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.contains("dme_android") && name.endsWith(".apk")) {
                    PackageInfo uninstalledPackageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
                            PackageManager.GET_SIGNATURES);
                    if (uninstalledPackageInfo != null
                            && currentPackageInfo.packageName.equals(uninstalledPackageInfo.packageName)
                            && hasSameSignatures(currentPackageInfo.signatures, uninstalledPackageInfo.signatures)
                            && uninstalledPackageInfo.versionCode > currentVersionCode) {
                        G.instance.getProcessList().execute(file.getAbsolutePath(), "",
                                "application/octet-stream");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares signer sets without regard to order, after rejecting null arrays, an empty
     * installed array and differing lengths: [A,B] and [B,A] match, [A,B] and [A] fail on length.
     */
    private static boolean hasSameSignatures(Signature[] installed, Signature[] archive) {
        if (installed == null || archive == null || installed.length == 0 || installed.length != archive.length) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(installed)).equals(new HashSet<Signature>(Arrays.asList(archive)));
    }
    
    /**
     * True means device administration is required and not yet satisfied: it is not activated, the
     * password quality is too low or storage encryption is insufficient. Always false below API
     * level 8, where the device administration API does not exist.
     */
    private boolean checkDeviceAdministration() {
        if (Build.VERSION.SDK_INT >= 8) {
            DeviceAdministationController deviceAdministationController = new DeviceAdministationController();
            if (deviceAdministationController.shouldBeActive()) {
                if (deviceAdministationController.needsActivation()
                        || !deviceAdministationController.isActivePasswordSufficient()
                        || !deviceAdministationController.isStorageEncryptionSufficient()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The pattern listener that responds according to a user choosing a new
     * lock pattern.
     */
    protected DmeSwipePattern.OnPatternListener mChooseNewLockPatternListener = new DmeSwipePattern.OnPatternListener() {

        // Cancels a pending clear so the timer from the previous wrong pattern cannot wipe the new
        // one mid-draw.
        public void onPatternStart() {
            mSwipePatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        public void onPatternCleared() {
            mSwipePatternView.removeCallbacks(mClearPatternRunnable);
        }

        // In verify mode, patterns of two cells or fewer are cleared without counting as a miss; a
        // longer pattern is converted to its string form to look up a stored password, and finding
        // none counts as a miss. In setup mode, the pattern must reach the configured minimum
        // length and then be drawn twice identically before it is saved.
        public void onPatternDetected(List<Cell> pattern) {
            if (isVerifyMode) {
                // Login mode
                if (pattern.size() <= 2) {
                    // Ignore too short patterns
                    postClearPatternRunnable();
                    return;
                }
                String pwd = G.instance.getEncryption().getPwdFromStore(DmeSwipePattern.patternToString(pattern));
                if (StringUtil.isNullOrEmpty(pwd)) {
                    // Example, miss then miss: the first clears the view and sets isFirstSwipe
                    // false, and the second goes to Login with the failed result.
                    showToastMsg(GApp.instance.getCurrentActivity().getResources().getString(R.string.qtn_G_TXT_INCORRECT_SWIPE));
                    // First try sets isfirstSwipe = true
                    // Second try (one miss) - focus to login activity.
                    if (isFirstSwipe) {
                        postClearPatternRunnable();
                        isFirstSwipe = false;
                    } else {
                        launchLoginActivity(Login.RESULT_AFTER_SWIPE_FAILED);
                    }
                } else {
                    // Swipe password found
                    DmeGatewayClient gon = DmeGatewayClient.getInstance();
                    // The gateway login runs as soon as a stored password is found, before the
                    // minimum length check and onLogin.
                    gon.loginToGOn();
                    isFirstSwipe = true;
                    // Checks that the length is within the minimal requirement - just to make sure....
                    if (pattern.size() < G.instance.getSettings().getSwipeSettings().getSwipeMinLength().getValue()) {
						// The minimum is read from settings at each attempt, so a stored 3-cell
						// pattern is refused once the minimum is 4.
						showToastMsg(String.format(GApp.instance.getText(R.string.qtn_G_MSG_SWIPE_X_TILES).toString(),
								G.instance.getSettings().getSwipeSettings().getSwipeMinLength().getValue()));

                        launchLoginActivity(Login.RESULT_AFTER_SWIPE_IMPOSSIBLE);
                    } else {
                        // A false result covers only the checks made before the worker thread
                        // starts; failures inside the login action are reported through the status
                        // instead.
                        if (!onLogin(pwd)) {
                            // Login after swipe has failed. Set last known login not valid (-1)
                            showToastMsg(GApp.instance.getCurrentActivity().getResources().getString(R.string.SwipeImpossible));
                            launchLoginActivity(Login.RESULT_AFTER_SWIPE_IMPOSSIBLE); 
                        }
                    }
                }
                return;
            }
            // Setup mode
            if (pattern.size() < G.instance.getSettings().getSwipeSettings().getSwipeMinLength().getValue()) {
                // With a minimum of 4, a 3-cell pattern is marked wrong and cleared after 300 ms;
                // isFirstSwipe is left as it is, so the user repeats the same step.
                mSwipePatternView.setDisplayMode(DisplayMode.Wrong);
                postClearPatternRunnable();
                // Invalid size
				showToastMsg(String.format(GApp.instance.getText(R.string.qtn_G_MSG_SWIPE_X_TILES).toString(),
						G.instance.getSettings().getSwipeSettings().getSwipeMinLength().getValue()));
                return;
            }
            if (isFirstSwipe) {
                // User choose swipe. Test the two swipes.
                mChosenPattern = new ArrayList<Cell>(pattern);
                showToastMsg(GApp.instance.getText(R.string.qtn_G_TXT_REPEAT_SWIPE).toString());
                isFirstSwipe = false;
            } else {
                // List equality compares the cells element by element in order, so the same cells
                // drawn in another order do not match.
                if (mChosenPattern.equals(pattern)) {
                    // Save swipe pattern
                    String swipePattern = DmeSwipePattern.patternToString(mChosenPattern);
                    G.instance.getEncryption().setSwipePattern(swipePattern);

                    finish();
                } else {
                    // Incorrect swipe
                    isFirstSwipe = true;
                    // A mismatch restarts setup from the first draw, whose pattern will replace
                    // mChosenPattern.
                    mSwipePatternView.setDisplayMode(DisplayMode.Wrong);
                    postClearPatternRunnable();
                    showToastMsg(GApp.instance.getText(R.string.qtn_G_TXT_SWIPES_NOT_SAME).toString());
                }
            }
        }

        public void onPatternCellAdded(List<Cell> pattern) {}

        private void patternInProgress() {}
    };
}
