/*
 * Hosts the document engine inside an activity and ties it to the app's policy settings, secure
 * file store and email composer. onCreate checks the admin setting, secures the window, registers
 * config, request and app-event listeners with the engine singletons, and onViewReady then starts
 * the engine with the intent's document and requested view. The engine calls back through three
 * inner adapters: the config adapter pushes display-derived sizes and feature flags once config is
 * ready, the request adapter answers dialog, clipboard, image, email, print and upload requests,
 * and the app-event adapter reacts to load, error and shutdown. A request that launches another
 * activity is parked in the shared event field until onActivityResult completes it. doCleanUp
 * unregisters the listeners and shuts the engine down, guarded by initOK and the static running
 * flag.
 */
package dk.melvania.dme.renvaren;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.app.common.RequestExcelCellEditDialog;
import com.renvaren.tgv.app.common.RequestStringDialog;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVExternalStorage;
import com.renvaren.tgv.lib.TGVFile;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVSecureFSRegister;
import com.renvaren.tgv.lib.app.TGVAppDocumentLoadedEvent;
import com.renvaren.tgv.lib.app.TGVAppEventAdapter;
import com.renvaren.tgv.lib.app.TGVAppEventListener;
import com.renvaren.tgv.lib.app.TGVAppInitFailedEvent;
import com.renvaren.tgv.lib.app.TGVAppLoadFlags;
import com.renvaren.tgv.lib.app.TGVAppRequestShutdownEvent;
import com.renvaren.tgv.lib.app.TGVAppSaveToTempFileEvent;
import com.renvaren.tgv.lib.app.TGVAppShutdownType;
import com.renvaren.tgv.lib.app.TGVAppUe2FileviewerView;
import com.renvaren.tgv.lib.app.TGVAppViews;
import com.renvaren.tgv.lib.config.TGVConfig;
import com.renvaren.tgv.lib.config.TGVConfigEventAdapter;
import com.renvaren.tgv.lib.config.TGVConfigEventListener;
import com.renvaren.tgv.lib.config.TGVConfigKeyString;
import com.renvaren.tgv.lib.print.PrintInterface;
import com.renvaren.tgv.lib.print.PrintInterfaceEventAdapter;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestEventAdapter;
import com.renvaren.tgv.lib.request.TGVRequestEventListener;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestGetClipboard;
import com.renvaren.tgv.lib.request.TGVRequestGetImage;
import com.renvaren.tgv.lib.request.TGVRequestGetSavePath;
import com.renvaren.tgv.lib.request.TGVRequestImageType;
import com.renvaren.tgv.lib.request.TGVRequestMessageEdit;
import com.renvaren.tgv.lib.request.TGVRequestPrintDocument;
import com.renvaren.tgv.lib.request.TGVRequestResultType;
import com.renvaren.tgv.lib.request.TGVRequestSearchForPrinters;
import com.renvaren.tgv.lib.request.TGVRequestString;
import com.renvaren.tgv.lib.request.TGVRequestTransitionEvent;
import com.renvaren.tgv.lib.request.TGVRequestUploadDocument;
import com.renvaren.tgv.lib.request.TGVRequestUploadDocumentType;
import com.renvaren.tgv.lib.screen.TGVScreen;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RenvarenViewer extends TGVBase {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide which
	 * parked engine request the returned result answers.
	 */
	private static final int ACTIVITY_MESSAGE_EDIT = 1;
	private static final int ACTIVITY_GET_IMAGE_GALLERY = 2;
	private static final int ACTIVITY_GET_IMAGE_CAMERA = 3;
	private static final int ACTIVITY_GET_SAVE_PATH = 4;
	/**
	 * Divisor that turns the display's dots per inch into dots per millimetre in onConfigReady.
	 */
	private static final int MM_PER_INCH = 25;
	/**
	 * Touch distance in millimetres, converted to pixels for the engine's wander threshold; at an
	 * average of 400 dpi that is 400 / 25 = 16 dots per mm, times 3.0 = 48 pixels.
	 */
	private static final double WANDERTHRESHOLD_IN_MM = 3.0;
	
	private static final String debugTag = "RenvarenExample";
	private static final String TAG = "RenvarenViewer";	
	/**
	 * Static, so it outlives a single activity instance in the process; set when tgvApp.start does
	 * not fail and cleared only when shutDown succeeds, and it decides whether a document is
	 * loaded into the running engine or the engine is started.
	 */
	static boolean renvarenAppRunning = false;
	/**
	 * Set by onInitFailed; while true, onRequestShutdown neither cleans up nor finishes, so the
	 * fatal dialog stays up.
	 */
	private boolean tgvInitFailure = false;
	/**
	 * Starts true so out-of-memory errors before the first document reaches the screen are
	 * dropped; onDocumentOnScreen clears it, and the first OOM error after that sets it again.
	 */
	private boolean suppressOomAlertDialog = true;

	/**
	 * The engine request waiting for an activity result; onActivityResult checks its runtime type
	 * before completing it, so an event of another type is left alone.
	 */
	private Object event;
	/**
	 * Set by onPause when the activity is finishing, so onDestroy does not call finish() a second
	 * time.
	 */
	private boolean finishingByUser;
	/**
	 * True while the bundled help pages are shown; onDmeKeyDown then takes over the Back key.
	 */
	private boolean isHelpDocumentFlag = false;
	private WebView helpView;

	private TGVConfig tgvConfig;
	private TGVFile tgvFile;
	private TGVRequest tgvRequest;
	private TGVScreen tgvScreen;
	private TGVConfigEventListener tgvConfigListener;
	private TGVRequestEventListener tgvRequestListener;
	private TGVAppEventListener tgvAppEventListener;
	/**
	 * Cache directory path; the camera capture file is created in it.
	 */
	private String tmpFiles;
	private TGVExternalStorage extStorageObj;
	
	/**
	 * Created by the first print or printer-search request and reused after that; each request
	 * installs its own listener on it, replacing the previous one.
	 */
	private PrintInterface printInterface = null;
	private File spoolDir;
	
	/**
	 * Kept current by onScreenPagesChanged; used to build a full page list when a print request
	 * names no pages.
	 */
	private int numPages = 0;
	/**
	 * Set by startRenvaren before the engine starts, and read by onConfigReady to tell the engine
	 * it was started with a temporary file.
	 */
	private boolean startedWithTempFile = false;
	/**
	 * Holds either the splash layout or the help layout; both hide methods remove whatever it
	 * holds and set it to null.
	 */
	private RelativeLayout loadingScreen = null;
	
	/**
	 * Feature flags, 1 to enable, 0 to disable; readIntentExtra overwrites them from intent extras
	 * and setUIProperties pushes them to the engine, several capped by policy settings.
	 */
	private int enableEdit = 1;
	private int enablePremium = 1;
	private int enableColumnResize = 0;
	private int enableEmail = 1;
	private int enablePrint = 1;
	private int enableSave = 1;
	private int enableSaveAs = 1;
	private int enableUpload = 0;
	private int enableUploadAs = 0;
	private int enableClipboard = 1;
	private int enablePdfExport = 1;
	
	/**
	 * Every error reported this way ends in the fatal error dialog, including a document that
	 * fails to load in startRenvaren.
	 */
	public void onError(String message) {
		new FatalErrorDialog(this, message).show();
	}
	
	/**
	 * Help navigation gets the first chance at each key; the menu key and volume down are handled
	 * here, and every other key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (onDmeKeyDown(keyCode, event)) {
			return true;
		}
		// Returns false without calling the base class, so the menu key is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		// Volume down stores the current document to a temporary file
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			tgvApp.saveToTemporaryFile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showLoadingScreen() {
		// The splash layout stays on top of the engine view until onDocumentLoaded or the home
		// view event removes it.
		loadingScreen = (RelativeLayout) View.inflate(this, R.layout.splash_renvaren, null);
		addView(loadingScreen);
	}
	
	/**
	 * Returns early when nothing is shown, so both onDocumentLoaded and onUe2FileviewerViewChanged
	 * can call it for the same document.
	 */
	private void hideLoadingScreen() {
		if (loadingScreen == null) {
			return;
		}
		removeView(loadingScreen);
		loadingScreen = null;
	}
	
	/**
	 * Order matters here: the policy check runs before super.onCreate, then the window is secured,
	 * storage and spool prepared, the splash added, heap limits set and the listeners registered
	 * before dmeInit; the document itself is started from onViewReady, not from here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// First check if Renvaren Viewer is allowed according to settings.
		// If not, show an error and finish immediately.
		if (!isRenvarenAllowed()) {
			// Nothing below runs when the setting is off; isRenvarenAllowed has already shown the
			// locked toast.
			cancelCreate(savedInstanceState);
			return;
		}

	    Intent intent = getIntent();
	    setFullscreen(false);
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		DmeActivity.disallowScreenshots(this);

		// Reset external storage handling and prepare the print spool directory
		TGVExternalStorage.resetTGVExternalStorageObject();
		// The static storage object is reset first, so a fresh one is built from this app's data
		// directory rather than reusing an earlier one.
		extStorageObj=TGVExternalStorage.getTGVExternalStorageObject(getApplicationInfo().dataDir);
		spoolDir = getApplicationContext().getDir("spool", MODE_PRIVATE);
		tmpFiles = getCacheDir().getAbsolutePath();
		
		// A failure to create the spool directory is only logged; print requests still pass its
		// path to the spooler.
		try {
			if(!spoolDir.exists()){
				spoolDir.mkdirs();
			}	
		} catch(Exception e) {
			Log.d(TAG, "Cannot create spool directory directory '"+spoolDir.getAbsolutePath()+"'");
		}

		showLoadingScreen();
		
		int heapsize = getMaxHeap(32*1024);
		tgvApp.setHeapLimit(heapsize);
		tgvApp.setExpandingHeap();
		
		// Each listener is kept in a field so doCleanUp can remove the same instance from the
		// engine singleton later.
		tgvConfig = TGVConfig.getInstance();
		tgvConfigListener = new RenvarenViewerConfig();
		tgvConfig.addConfigEventListener(tgvConfigListener);
		
		tgvRequest = TGVRequest.getInstance();	
		tgvRequestListener = new RenvarenViewerRequest();
		tgvRequest.addRequestEventListener(tgvRequestListener);
		
		tgvAppEventListener = new RenvarenViewerAppEvent();
		tgvApp.addAppEventListener(tgvAppEventListener);
		
		tgvScreen = TGVScreen.getInstance();
		
		tgvFile = new TGVFile(this);
		
		dmeInit();
	}
	
	/**
	 * Reached from onPause when finishing, from onDestroy and from onRequestShutdown, so it can
	 * run several times; nulling tgvConfig and tgvRequest makes later calls skip their listener
	 * removal, and the static flag lets shutDown run only until it has succeeded once.
	 */
	private void doCleanUp() {
		if (!initOK) return; // no need to shutdown Renvaren as it was never initialised
		final File externalDir = getExternalDir();
		// Deletes each entry directly inside the external directory; File.delete removes only
		// files and empty directories, so non-empty subdirectories remain.
		if (extStorageObj != null && externalDir != null && externalDir.isDirectory()) {
			final String[] children = externalDir.list();
			for (final String child : children) {
				final File file = new File(externalDir, child);
				file.delete();
			}
		}

		if (tgvApp != null) {
			tgvApp.removeAppEventListener(tgvAppEventListener);
		}

		if (tgvConfig != null) {
			tgvConfig.removeConfigEventListener(tgvConfigListener);
			tgvConfig = null;
		}
		if (tgvRequest != null) {
			tgvRequest.removeRequestEventListener(tgvRequestListener);
			tgvRequest = null;
		}
		if (tgvScreen != null) {
			tgvScreen = null;
		}
		if (extStorageObj != null) {
			extStorageObj = null;
		}

		// When shutDown fails the flag stays true, so a later call to this method tries again.
		if (renvarenAppRunning) {
			if (!tgvApp.shutDown()) {
				Log.d(debugTag, "Failed to shut down"); 
			}
			else {	
				renvarenAppRunning = false;
			}
		}
	}
	
	/**
	 * When the activity is finishing, cleanup runs here instead of waiting for onDestroy, and
	 * finishingByUser records that it did.
	 */
	@Override
	public void onPause() {
		GApp.instance.onActivityPause();
		final boolean finishing = isFinishing();
		if (finishing) {
			doCleanUp();
			finishingByUser = true;
		}
		super.onPause();
	}
	
	/**
	 * If the activity is destroyed without having finished through onPause, finish() is called
	 * first; the cleanup that follows skips steps already done through the nulled fields and the
	 * cleared running flag.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!finishingByUser) {
			finish();
		}
		doCleanUp();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is replaced first because startRenvaren reads TEMPORARY_DOC through
		// getIntent().
		setIntent(intent); // "You can also use getIntent() to retrieve the intent anytime after onCreate()"

	    final String action = intent.getAction();
		// Only a VIEW intent reaching an engine that is already running is handled here; extras
		// are read before setUIProperties because the flags it pushes come from them.
		if (renvarenAppRunning && Intent.ACTION_VIEW.equals(action)) {
			final Uri uri = getDocumentUri(intent);
			readIntentExtra(intent);
			setUIProperties();
			startRenvaren(uri, TGVAppViews.DEFAULT_VIEW);
		}
	}

	private Uri getDocumentUri(Intent intent) {
		return intent.getData();
	}
	
	/**
	 * Each flag from the extras is capped by its policy setting through limitTo, e.g.
	 * ENABLE_PRINT=1 with printing disallowed sends 0; Save is capped by the editing policy,
	 * premium, column resize and Save As pass unchanged, and upload, upload-as and PDF export are
	 * always sent as 0.
	 */
	private void setUIProperties() {
		final boolean emailAllowed = !G.instance.getSettings().getEmail().getHideSendAsFunction().getValue();
		final boolean printingAllowed = G.instance.getSettings().getGeneral().getRenvarenPrintingAllowed().getValue();
		final boolean editingAllowed = G.instance.getSettings().getGeneral().getRenvarenEditingAllowed().getValue();
		final boolean clipboardAllowed = G.instance.getSettings().getSecurity().getAllowCopyPasteFlag().getValue();
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_emailSupported, limitTo(enableEmail, emailAllowed));
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_printingSupported, limitTo(enablePrint, printingAllowed));
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_docEditable, limitTo(enableEdit, editingAllowed));
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_premiumFeatures, enablePremium);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_columnResizable, enableColumnResize);
		Log.d("RenvarenExample", "setUIProperties: SaveAs"+enableSaveAs); 		
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_saveAs, enableSaveAs);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowSave, limitTo(enableSave, editingAllowed));
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUpload, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUploadAs, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowPdfExport, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowClipboard, limitTo(enableClipboard, clipboardAllowed));
	}

	/**
	 * Returns value when allowed, else 0: (1, true) gives 1, (1, false) gives 0.
	 */
	private static int limitTo(int value, boolean allowed) {
		return allowed ? value : 0;
	}
	
	/**
	 * Each extra defaults to the field's current value, so a missing extra keeps what was there,
	 * including a value taken from an earlier intent.
	 */
	private void readIntentExtra(Intent intent) {
		enableEdit = intent.getIntExtra("ENABLE_EDIT", enableEdit) ;
		enablePremium = intent.getIntExtra("ENABLE_PREMIUM", enablePremium);
		enableColumnResize = intent.getIntExtra("ENABLE_COLUMN_RESIZE", enableColumnResize);
		enableEmail = intent.getIntExtra("ENABLE_EMAIL", enableEmail);
		enablePrint = intent.getIntExtra("ENABLE_PRINT", enablePrint);
		enableSave = intent.getIntExtra("ENABLE_SAVE", enableSave);
		enableSaveAs = intent.getIntExtra("ENABLE_SAVEAS", enableSaveAs);
		enableUpload = intent.getIntExtra("ENABLE_UPLOAD", enableUpload);
		enableUploadAs = intent.getIntExtra("ENABLE_UPLOADAS", enableUploadAs);
		enablePdfExport=intent.getIntExtra("ENABLE_PDF_EXPORT", enablePdfExport);
		enableClipboard=intent.getIntExtra("ENABLE_CLIPBOARD", enableClipboard);
	}
	
	@Override
	public void onViewReady() {
		// Extras are read before the engine starts, but in this path they reach the engine config
		// only through setUIProperties on a later VIEW intent.
		final Intent intent = getIntent();
		readIntentExtra(intent);
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			final Uri uri = getDocumentUri(intent);
			// The VIEW extra carries an ordinal of UE2FvSample.VIEWS, defaulting to DOCUMENT_VIEW;
			// any ordinal other than info, print or slideshow, such as VISUAL_EXPLORER_VIEW (4),
			// opens the default view.
			final int view = intent.getIntExtra("VIEW", UE2FvSample.VIEWS.DOCUMENT_VIEW.ordinal());
			if (view == UE2FvSample.VIEWS.DOCUMENT_INFO_VIEW.ordinal()) {
				startRenvaren(uri, TGVAppViews.DOCUMENT_INFO_VIEW);
			} else if (view == UE2FvSample.VIEWS.DOCUMENT_PRINT_VIEW.ordinal()) {
				startRenvaren(uri, TGVAppViews.PRINT_VIEW);
			} else if (view == UE2FvSample.VIEWS.DOCUMENT_SLIDESHOW_VIEW.ordinal()) {
				startRenvaren(uri, TGVAppViews.SLIDESHOW_VIEW);
			} else {
				startRenvaren(uri, TGVAppViews.DEFAULT_VIEW);
			}
		} else {
			// Any intent other than VIEW starts the engine without a document in the visual
			// explorer view.
			startRenvarenWithoutDocument();
		}
	}
	
	/**
	 * False is returned after the soft key press and release, so the framework shows no menu of
	 * its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The engine shows its own menu when soft key 1 is pressed
		tgvApp.keyPress(TGVKey.SOFT_KEY_1, 0);
		tgvApp.keyRelease(TGVKey.SOFT_KEY_1);
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GApp.instance.setCurrentActivity(this);
		GApp.instance.onActivityResume();
	}
	
	/**
	 * Called from onConfigReady. Editing needs both the editable extra and the policy:
	 * editable=true with editing disallowed gives 0. Save follows editable, Save As follows its
	 * own extra, and the engine's settings and documents folders are placed in the secure file
	 * store.
	 */
	private void insertDmeConfig() {
		final Intent intent = getIntent();
		int editable;
		if (intent.getBooleanExtra("editable", false)
				&& G.instance.getSettings().getGeneral().getRenvarenEditingAllowed().getValue()) {
			editable = 1;
		} else {
			editable = 0;
		}
		int saveAsEnabled = intent.getBooleanExtra("save_as_enabled", false) ? 1 : 0;
		
		// The settings directory is created before its path is handed to the engine.
		SecureFileStore.createDirectory(SecureFileStore.getTempRenvarenPath() + "/");
		tgvConfig.setString(TGVConfigKeyString.Renvaren_settingsPath, SecureFileStore.getTempRenvarenPath());
		tgvConfig.setString(TGVConfigKeyString.Renvaren_userDocumentsFolder, SecureFileStore.getDocumentsRenvarenPath());
		tgvConfig.setInt(TGVConfigKeyString.Renvaren_inlineTextEntry, 1);
		// Email is 1 only when send-as is not hidden and editable is 0, so an editable document
		// gets 0 even when email is allowed.
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_emailSupported,
				!G.instance.getSettings().getEmail().getHideSendAsFunction().getValue() && editable == 0 ? 1 : 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_printingSupported,
				G.instance.getSettings().getGeneral().getRenvarenPrintingAllowed().getValue() ? 1 : 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_docEditable, editable);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_saveAs, saveAsEnabled);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowSave, editable);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUpload, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUploadAs, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowPdfExport, 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowClipboard,
				G.instance.getSettings().getSecurity().getAllowCopyPasteFlag().getValue() ? 1 : 0);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_hasMenuButton, 1);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUpload, 0);
	}
	
	/**
	 * Makes this activity the current one for the app and registers the secure file store class
	 * with the engine before any document is opened.
	 */
	private void dmeInit() {
		GApp.instance.setCurrentActivity(this);
		// Let the engine use the secure file store for file access
		TGVSecureFSRegister.register(SecureFileStore.class);
	}
	
	/**
	 * An empty dataStr does nothing. mailto links open the in-app composer with the given action
	 * and data, the user-guide address opens the bundled help pages, and anything else goes to the
	 * base class's startActivityWithIntent.
	 */
	private void startDmeActivityWithIntent(String action, String dataStr) {
		if (!"".equals(dataStr)) {
			if (dataStr.toLowerCase().startsWith("mailto:")) {
				final Intent intent = new Intent(getBaseContext(), EmailComposerActivity.class);
				intent.setAction(action);
				intent.setData(Uri.parse(dataStr));
				startActivity(intent);
			} else if (dataStr != null && dataStr.contains("://docs.renvaren.com/docs/user-guide/")) {
				// The online user guide is replaced by the bundled help pages
				showHelpDocument();
			} else {
				startActivityWithIntent(action, dataStr);
			}
		}
	}
	
	/**
	 * Reuses the loadingScreen field for the help layout; findViewById finds the web view only
	 * after addView has attached the layout.
	 */
	private void showHelpDocument() {
		isHelpDocumentFlag = true;
		loadingScreen = (RelativeLayout) View.inflate(this, R.layout.renvaren_help, null);
		addView(loadingScreen);
		helpView = (WebView) findViewById(R.id.web);
		helpView.setWebViewClient(new WebViewClient());
		helpView.loadUrl("file:///android_asset/help/index.html");
	}
	
	/**
	 * Clears the flag before the null check, so Back handling ends even when nothing is attached.
	 */
	private void hideHelpDocument() {
		isHelpDocumentFlag = false;
		if (loadingScreen == null) {
			return;
		}
		removeView(loadingScreen);
		loadingScreen = null;
	}
	
	/**
	 * Returns true when it consumed the key; onKeyDown checks it before any other handling.
	 */
	public boolean onDmeKeyDown(int keyCode, KeyEvent event) {
		// Back navigates inside the help pages and closes them at the first page
		if (keyCode == KeyEvent.KEYCODE_BACK && isHelpDocumentFlag) {
			if (helpView.canGoBack()) {
				helpView.goBack();
			} else {
				hideHelpDocument();
			}
			return true;
		}
		return false;
	}
	
	private File getDmeExternalDir() {
		final String externalRenvarenPath = SecureFileStore.getExternalRenvarenPath();
		return new File(externalRenvarenPath);
	}
	
	/**
	 * Only the first attachment path is used; it is URL-decoded and turned into a secure
	 * attachment tied to the new email's id. After the composer starts, the engine request is
	 * notified and this activity finishes. With no attachments, or when the attachment cannot be
	 * created, only a toast is shown and the request is not notified.
	 */
	private void startDmeEmailComposer(TGVRequestMessageEdit e) {
		final String[] attachments = e.getAttachments();
		if (attachments.length != 0) {
			final String attachmentPath = attachments[0];
			final Email email = new Email();
			email.recipients = e.getTo();
			email.cc = e.getCc();
			email.bcc = e.getBcc();
			email.subject = e.getSubject();
			final List<Attachment> list = new ArrayList<Attachment>();
			try {
				list.add(Attachment.createAttachmentFromSecurePath(Uri.decode(attachmentPath), email.getDmeId(), 1));
			} catch (Exception ex) {
				DmeToast.makeText(this, getString(R.string.qtn_G_ERR_UPLOAD_ATTACHMENT_ERROR_LONG)).show();
				return;
			}
			email.setAttachments(list);
			new EmailController(email, 2029);
			final Intent intent = new Intent(GApp.instance.getCurrentActivity(), EmailComposerActivity.class);
			GApp.instance.getCurrentActivity().startActivity(intent);
			event = e;
			tgvRequest.notifyMessageEdit(e);
			finish();
		} else {
			DmeToast.makeText(this, getString(R.string.qtn_G_ERR_UPLOAD_ATTACHMENT_ERROR_LONG)).show();
		}
	}
	
	/**
	 * Holds only the VIEWS enum whose ordinals travel in the VIEW intent extra; onViewReady
	 * compares against those ordinals, so reordering the constants changes which view a caller
	 * gets.
	 */
	public static class UE2FvSample extends ListActivity {
		
		public enum VIEWS {
	        DOCUMENT_VIEW,
	        DOCUMENT_INFO_VIEW,
	        DOCUMENT_PRINT_VIEW,
	        DOCUMENT_SLIDESHOW_VIEW,
	        VISUAL_EXPLORER_VIEW }; 
	}
		
	/**
	 * Each handler either completes the request at once by setting a result and calling the
	 * matching notify method, or hands it to a dialog or another activity that completes it later.
	 */
	class RenvarenViewerRequest extends TGVRequestEventAdapter {
		public void onString(TGVRequestString event) {
			new RequestStringDialog(RenvarenViewer.this, tgvRequest, event).show();
		}
		
		/**
		 * The result is always ACCEPTED, and each distinct clipboard text is handed over once:
		 * copying "abc" gives "abc", asking again gives null, copying "xyz" gives "xyz".
		 * onDocumentLoaded clears the remembered text, so a new document gets the current text
		 * again.
		 */
		public void onGetClipboard(TGVRequestGetClipboard event) {
			event.setResult(TGVRequestResultType.ACCEPTED);
			final String cliptext = getClipboardText();
			if (cliptext == null){
				event.setResponse(null); // null response: nothing to paste
			} else if ( (lastUniqueClipboardText!=null) && (cliptext.compareTo(lastUniqueClipboardText)==0)  ) {
				// Same text as handed over last time
				event.setResponse(null); 
			} else {
				// Remember the new text and hand it to the engine
				lastUniqueClipboardText = cliptext;
				event.setResponse(cliptext);
			}
			// tgvRequest is null once doCleanUp has run, and then no notification is sent.
			if (tgvRequest != null) {
				tgvRequest.notifyGetClipboard(event);
			}

		}
		
		/**
		 * Only parks the request in the shared event field, where onActivityResult looks for it
		 * under ACTIVITY_GET_SAVE_PATH.
		 */
		public void onGetSavePath(TGVRequestGetSavePath event) {
			RenvarenViewer.this.event = event;
			event.getSuggestedFileName();
		}
		
		/**
		 * Camera requests write to the fixed cache file through a content URI with write
		 * permission granted; every other image type opens a gallery chooser. The request is
		 * parked first so onActivityResult can answer it.
		 */
		public void onGetImage(TGVRequestGetImage event) {
			RenvarenViewer.this.event = event;
			
			final TGVRequestImageType imageType = event.getImageType();
			
			switch(imageType) {

			case CAMERA:
				final Intent iCapture = new Intent("android.media.action.IMAGE_CAPTURE");
				final File f = getTempCameraImageFile();
				if (f != null) {
					iCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getContentUri(RenvarenViewer.this, f));
					iCapture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					RenvarenViewer.this.startActivityForResult(iCapture, ACTIVITY_GET_IMAGE_CAMERA);
				}
				break;
			default:
				final Intent iGallery = new Intent(Intent.ACTION_GET_CONTENT);
				iGallery.setType("image/*");				
				RenvarenViewer.this.startActivityForResult(Intent.createChooser(iGallery, "Select image"), ACTIVITY_GET_IMAGE_GALLERY);
			}
		}
		
		public void onMessageEdit(TGVRequestMessageEdit e) {
			startDmeEmailComposer(e);
		}
		
		/**
		 * Shows the request details as a long toast, then accepts the request; for Save As the new
		 * file name is set to the original name.
		 */
		public void onUploadDocument(TGVRequestUploadDocument e) {
			String msg = "Upload Document Request:\n";
			msg += "FileNameOriginal: " + e.getFileNameOriginal() + "\n";
			msg += "FileNameTemp: " + e.getFileNameTemp() + "\n";
			msg += "Mime: " + e.getMime();
			
			if (e.getType() == TGVRequestUploadDocumentType.SAVE_AS) {
				msg += "Type: Save As\n";
			} else {
				msg += "Type: Save\n";
			}
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			
			final String fileNameOriginal = e.getFileNameOriginal();
			final String fileNameTemp = e.getFileNameTemp();
			final String mime = e.getMime();

			if (e.getType() == TGVRequestUploadDocumentType.SAVE_AS) {
				e.setFileNameNew(fileNameOriginal);
			}
			
			e.setResult(TGVRequestResultType.ACCEPTED);
			tgvRequest.notifyUploadDocument(e);
		}
		
		/**
		 * Every transition request is accepted without checks.
		 */
		public void onTransition(TGVRequestTransitionEvent e) {
			e.setResult(TGVRequestResultType.ACCEPTED);
			tgvRequest.notifyTransition(e);
		}
		
		public void onExcelCellEdit(TGVRequestExcelCellEdit e) {
			new RequestExcelCellEditDialog(RenvarenViewer.this, tgvRequest, e).show();
		}
		
		/**
		 * The completion listener maps the spooler's result: 0 is accepted, 2 is reported with the
		 * no-printer message, and 1 or any other value with the generic print error. A nonzero
		 * return from print() is reported at once instead.
		 */
		public void onPrintDocument(final TGVRequestPrintDocument event) {
			
			if (printInterface == null) {
				printInterface = new PrintInterface(getApplicationContext(), spoolDir.getAbsolutePath());
			}
			
			if (printInterface != null) {
				printInterface.setListener(new PrintInterfaceEventAdapter() {
					public void onPrintComplete(int result) {
						switch (result) {
						case 0:
							event.setResult(TGVRequestResultType.ACCEPTED);
							break;
							
						case 2:
							event.setResult(TGVRequestResultType.ERROR);
							event.setResultMessage(getString(R.string.print_error_no_printer));
							break;
							
						case 1:
						default:
							event.setResult(TGVRequestResultType.ERROR);
							event.setResultMessage(getString(R.string.print_error));
						}
						if (tgvRequest != null) {
							tgvRequest.notifyPrintDocument(event);
						}
					}
				});
				
				int[] pagesToPrint = event.getPages();
				// With no page list every page is printed: numPages 3 gives {1, 2, 3}; before any
				// page-count event numPages is 0 and the list is empty.
				if (pagesToPrint == null) {
					pagesToPrint = new int[numPages];
					
					for (int i = 0; i < numPages; i++) {
						pagesToPrint[i] = i + 1;
					}
				}
				
				// The spooler numbers its job folders inside the folder given, which ends with "/"
				int result = printInterface.print(pagesToPrint, event.getNumCopies(), event.getIdentifier(), event.getColour(),
												  event.getEmulation(), event.getQuality(), spoolDir.getAbsolutePath() + "/");
				
				if (result != 0) {
					event.setResult(TGVRequestResultType.ERROR);
					event.setResultMessage(getString(R.string.print_error));
					
					if (tgvRequest != null) {
						tgvRequest.notifyPrintDocument(event);
					}
				}
			}
			else {
				event.setResult(TGVRequestResultType.ERROR);
				event.setResultMessage(getString(R.string.print_error_not_supported));
				
				tgvRequest.notifyPrintDocument(event);
			}
		}
		
		/**
		 * The listener reports the found printers as ACCEPTED when the search completes; a nonzero
		 * return from search() is reported as ERROR at once, without a printer list.
		 */
		public void onSearchForPrinters(final TGVRequestSearchForPrinters event) {
			if (printInterface == null) {
				printInterface = new PrintInterface(getApplicationContext(), spoolDir.getAbsolutePath());
			}
			
			if (printInterface != null) {
				printInterface.setListener(new PrintInterfaceEventAdapter() {
					public void onSearchForPrintersComplete(PrintInterface.PrinterInfo[] printers) {
						event.setPrinters(printers);
						event.setResult(TGVRequestResultType.ACCEPTED);
						
						tgvRequest.notifySearchForPrinters(event);
					}
				});
				
				int result = printInterface.search(event.getIdentifier());
				
				if (result != 0) {
					event.setResult(TGVRequestResultType.ERROR);
					tgvRequest.notifySearchForPrinters(event);
				}
			}
			else {
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifySearchForPrinters(event);
			}
		}
	}
	
	/**
	 * Reacts to engine lifecycle events; several handlers are left empty on purpose of the adapter
	 * contract and need no work here.
	 */
	class RenvarenViewerAppEvent extends TGVAppEventAdapter {
		/**
		 * The flag is set before the dialog, so a shutdown request that follows the failure does
		 * not close the activity; each failure code maps to its own message string, and unknown
		 * codes to the generic one.
		 */
		public void onInitFailed(TGVAppInitFailedEvent event) {
			Log.d(TAG, "Error: Initialisation Failed");
			tgvInitFailure = true;

			switch (event.getFailedCode()) {
			case LICENSE:
				RenvarenViewer.this.onError(getString(R.string.init_error_license));
				Log.d(debugTag, "InitFailed: Internal License Check");
				break;
			case RENVAREN_CONTEXT:
				RenvarenViewer.this.onError(getString(R.string.init_error_memory));
				Log.d(debugTag, "InitFailed: Not Enough Memory");
				break;
			case THREAD_MODEL:
				RenvarenViewer.this.onError(getString(R.string.init_error_threads));
				Log.d(debugTag, "InitFailed: Thread Failure");
				break;
			case APP:
				RenvarenViewer.this.onError(getString(R.string.init_error_app));
				Log.d(debugTag, "InitFailed: UE2 Application");	
				break;
			default:
				RenvarenViewer.this.onError(getString(R.string.init_error_unknown));
				Log.d(debugTag, "InitFailed: Unexpected Error");
				break;
			}
		}
		
		/**
		 * Drops the content URIs registered with tgvFile, such as a gallery image added through
		 * addContentUri in onActivityResult.
		 */
		public void onDocumentClosed() {
			tgvFile.clearUriMap();
			return;
		}
		
		/**
		 * Only host-application and NONE shutdown types close the activity, and only when
		 * initialisation did not fail.
		 */
		public void onRequestShutdown(TGVAppRequestShutdownEvent event) {
			if (((event.getShutdownType() == TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION) ||
				(event.getShutdownType() == TGVAppShutdownType.NONE)) &&
				tgvInitFailure == false) {
				doCleanUp();
				RenvarenViewer.this.finish();
			}		
		}
		
		public void onDocumentOnScreen(String filename) {
			suppressOomAlertDialog = false;
		}
		
		/**
		 * Resets the clipboard state so the first paste in the new document receives the current
		 * clipboard text, and removes the splash.
		 */
		public void onDocumentLoaded(TGVAppDocumentLoadedEvent event) {
			getNewClipboardText = true;
			lastUniqueClipboardText = null;
			hideLoadingScreen();
		}
	
		public void onDocumentLoadCancel(String arg0) {
		}

		/**
		 * oomDialog forces the error to OUT_OF_MEMORY. An OOM error is dropped while
		 * suppressOomAlertDialog is true; otherwise it sets the flag, so only the first OOM after
		 * each onDocumentOnScreen gets through. Every listed error is then only logged.
		 */
		public void onError(TGVError error, boolean oomDialog) {
			if (oomDialog) {
				error = TGVError.OUT_OF_MEMORY;
			}
			
			if (error == TGVError.OUT_OF_MEMORY) {
				if (suppressOomAlertDialog) { 
					return;
				}
				suppressOomAlertDialog = true;
			}
			
			switch(error) {
			case DOCUMENT_AGENT_MATCH_FAILED:
				Log.d(TAG, "Error: DOCUMENT_AGENT_MATCH_FAILED");
				break;
			case DOCUMENT_AGENT_MATCH_FAILED_NO_DATA:
				Log.d(TAG, "Error: DOCUMENT_AGENT_MATCH_FAILED_NO_DATA");
				break;
			case DOCUMENT_TRANSLATION_FAILED:
				Log.d(TAG, "Error: DOCUMENT_TRANSLATION_FAILED");
				break;
			case DOCUMENT_INTERNAL_ERROR:
				Log.d(TAG, "Error: DOCUMENT_INTERNAL_ERROR");
				break;
			case DOCUMENT_PASSWORD_PROTECTED:
				Log.d(TAG, "Error: DOCUMENT_PASSWORD_PROTECTED");
				break;
			case DOCUMENT_UNSUPPORTED_CHARSET:
				Log.d(TAG, "Error: DOCUMENT_UNSUPPORTED_CHARSET");
				break;
			case OUT_OF_MEMORY:
				Log.d(TAG, "Error: OUT_OF_MEMORY");
				break;
			case SETTINGS_PATH_UNDEFINED:
				Log.d(TAG, "Error: SETTINGS_PATH_UNDEFINED");
				break;
			default:
				break;
			}

		}
	
		public void onMenuItemSelected(int id) {
		}
	
		public void onSplashScreenDone() {
			
		}
	
		/**
		 * The engine decides whether the soft keyboard is wanted; both of its flags are passed
		 * through to the view group unchanged.
		 */
		public void onInlineTextEntry(boolean softKeyboard, boolean defaultKey, boolean showSoftKeyboard) {
			if (softKeyboard) {
				viewGroup.showSoftKeyboard(defaultKey, showSoftKeyboard);
			} else {
				viewGroup.hideSoftKeyboard();
			}
		}
	
		public void onUe2FileviewerTopbarStatusChanged(int value) {
		}
	
		public void onUe2FileviewerDocEditStateChanged(int value) {
		}
	
		/**
		 * The home view appears when the engine runs without a document, so the splash must be
		 * removed here as no load event follows.
		 */
		public void onUe2FileviewerViewChanged(int viewID) {
			if (viewID == TGVAppUe2FileviewerView.HOME.toInt()) {
				hideLoadingScreen();
			}
		}
		
		public void onFatal() {
			String message = getString(R.string.error_msg_fatal);
			
			new FatalErrorDialog(RenvarenViewer.this, message).show();	
		}
		
		public void onSetFullScreen(final boolean flag) {
			setFullScreen2(flag);
		}
		
		/**
		 * A NOSENSOR request is replaced by sensor portrait or sensor landscape matching the
		 * current orientation, so the screen keeps its orientation but can still turn upside down
		 * within it.
		 */
		public void onSetRequestedOrientation(int i) {
			if (i == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
				final Configuration config = getResources().getConfiguration();
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				} else {
					i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
			}
			setRequestedOrientation(i);
		}
		
		public void onSetClipboardText(final String text) {
			setClipboardText(text);
		}
		
		/**
		 * Only the action and the data string are passed on; the boolean argument is not used.
		 */
		public void onStartActivityWithIntent(String action, boolean data, String dataStr) {
			startDmeActivityWithIntent(action, dataStr);
		}

		/**
		 * Only the total is kept, for print requests without a page list.
		 */
		public void onScreenPagesChanged(int currentPage, int totalPages) {
			numPages = totalPages;
		}
		
		/**
		 * Each save-to-temporary-file stage is only logged; any stage other than the three named
		 * ones is logged as an error.
		 */
		public void onSaveToTempFileInfoEvent(TGVAppSaveToTempFileEvent event, String outputFileName) {
			switch (event) {
			case STARTED:
				Log.d(TAG, "SaveToTemporary - STARTED");
				break;

			case ENDED_SUCCESS:
				Log.d(TAG, "SaveToTemporary - ENDED_SUCCESS, outfile=" + outputFileName);
				break;
				
			case UNABLE_TO_START:
				Log.d(TAG, "SaveToTemporary - UNABLE_TO_START");
				break;

			default:
				Log.d(TAG, "SaveToTemporary - ENDED_ERROR");
				break;
			}
		}
	}
	
	/**
	 * Runs once the engine's config can be written; every value it sets is derived from the
	 * display, the intent or the policy settings.
	 */
	class RenvarenViewerConfig extends TGVConfigEventAdapter {
		/**
		 * Example for a 480 x 800 screen at 240 dpi: dotsPerMm = (240 + 240) / 2 / 25 = 9.6,
		 * wander threshold (int) (9.6 * 3.0) = 28, page buffer 480 * 800 * 2 = 768000, and an HQ
		 * cache of 960 by 1600.
		 */
		public void onConfigReady() {
			// Screen dots per millimetre
			final double dotsPerMm = (tgvDisplay.screenGetXdpi() + tgvDisplay.screenGetYdpi()) / 2.0 / MM_PER_INCH;
			final int height = tgvDisplay.screenGetHeight();
			final int width = tgvDisplay.screenGetWidth();
			tgvConfig.setInt(TGVConfigKeyString.DispmanPageBufferSize, width * height * 2);
			tgvConfig.setInt(TGVConfigKeyString.Renvaren_HQCacheWidth, width * 2);
			tgvConfig.setInt(TGVConfigKeyString.Renvaren_HQCacheHeight, height * 2);
			tgvConfig.setInt(TGVConfigKeyString.RenvarenInt_wanderThreshold, (int) (dotsPerMm * WANDERTHRESHOLD_IN_MM));
			tgvConfig.setString(TGVConfigKeyString.Renvaren_resourcePath, "file://localhost");
			if (extStorageObj != null && extStorageObj.getPrimaryExternalDrive() != null) {
				Log.d(TAG, "Cannot create temporary storage directory '/mnt/sdcard/secure/tmp'");
			}
			// The policy flags are written after the display values; camera support is only
			// switched off here, when no activity can handle image capture, and never set to 1.
			insertDmeConfig();
			final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			if (getPackageManager().resolveActivity(intent, 0) == null) {
				tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_cameraSupported, 0);
			}
			// Uses the value startRenvaren stored before the engine was started.
			if (startedWithTempFile) {
				tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_startedWithTempFile, 1);
			}
			setLocale();
		}
	}
	
	/**
	 * Always the same file name in the cache directory, so each capture overwrites the previous
	 * one; onActivityResult deletes it after copying it into the media store.
	 */
	public File getTempCameraImageFile() {
		return new File(tmpFiles, "tmpimage.jpg");
	}
	
	/**
	 * With the engine running, the document is loaded into it, and a content-scheme URI or
	 * TEMPORARY_DOC=1 is written to the config directly. Otherwise the same test is stored in
	 * startedWithTempFile for onConfigReady, and the running flag is set only when start does not
	 * fail.
	 */
	private void startRenvaren(Uri uri, TGVAppViews view) {
		boolean isTempDoc = false;
		if (renvarenAppRunning) {
			if (uri != null) {
				// This is our way of figuring out if it's a temporary doc or a regular doc
				final String intentScheme = uri.getScheme();
				if (intentScheme.startsWith("content") || getIntent().getIntExtra("TEMPORARY_DOC", 0) == 1) {
					tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_startedWithTempFile, 1);
				}
			}
			// A failed load goes to the fatal error dialog.
			if (tgvApp.loadDocument(uri, this, TGVAppLoadFlags.STARTUP_FILE, view) == TGVCommandResult.COMMAND_FAILED) {
				onError("Document failed to load");
			}
		} else {
			if (uri != null) {
				// This is our way of figuring out if it's a temporary doc or a regular doc
				final String intentScheme = uri.getScheme();
				if (intentScheme.startsWith("content")) {
					isTempDoc = true;
				} else {
					isTempDoc = getIntent().getIntExtra("TEMPORARY_DOC", 0) == 1;
				}
				startedWithTempFile = isTempDoc;
			}
			if (tgvApp.start("dispman-ue2fileviewer", uri, this, view) != TGVCommandResult.COMMAND_FAILED)
				renvarenAppRunning = true;
		}
	}
	
	/**
	 * Same start as startRenvaren without a URI, in the visual explorer view.
	 */
	private void startRenvarenWithoutDocument() {
		if (tgvApp.start("dispman-ue2fileviewer", (Uri) null, this, TGVAppViews.VISUAL_EXPLORER_VIEW) != TGVCommandResult.COMMAND_FAILED)
			renvarenAppRunning = true;
	}
	
	/**
	 * Checked by isSupportedExtension and returned without copying by getSupportedMimeTypes.
	 */
	private static final ArrayList<String> SUPPORTED_MIME_TYPES;
	static {
		SUPPORTED_MIME_TYPES = new ArrayList<String>();
		
		// DOCUMENTS
		SUPPORTED_MIME_TYPES.add("application/msword"); // doc
		SUPPORTED_MIME_TYPES.add("application/vnd.ms-excel"); // xls
		SUPPORTED_MIME_TYPES.add("text/comma-separated-values"); // csv
		SUPPORTED_MIME_TYPES.add("application/powerpoint"); // ppt
		SUPPORTED_MIME_TYPES.add("application/vnd.ms-powerpoint"); // ppt
		SUPPORTED_MIME_TYPES.add("application/pdf"); // pdf
		SUPPORTED_MIME_TYPES.add("text/plain"); // txt
		SUPPORTED_MIME_TYPES.add("application/x-hwp"); // hwp
		
		SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // docx
		SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // xlsx
		SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.presentation"); // pptx
		SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow"); // ppsx
		
		SUPPORTED_MIME_TYPES.add("image/x-wmf"); // wmf
		SUPPORTED_MIME_TYPES.add("image/x-emf"); // emf
		SUPPORTED_MIME_TYPES.add("image/bmp"); // bmp
		SUPPORTED_MIME_TYPES.add("image/gif"); // gif
		SUPPORTED_MIME_TYPES.add("image/jpeg"); // jpg, jpeg
		SUPPORTED_MIME_TYPES.add("image/png"); // png
		SUPPORTED_MIME_TYPES.add("image/x-ms-bmp"); // bmp
		SUPPORTED_MIME_TYPES.add("image/tif"); // tif
		SUPPORTED_MIME_TYPES.add("image/tiff"); // tiff
		
		SUPPORTED_MIME_TYPES.add("text/rtf"); // rtf
		
		SUPPORTED_MIME_TYPES.add("application/eml"); // eml 
	}
	
	public static ArrayList<String> getSupportedMimeTypes() {
		return SUPPORTED_MIME_TYPES;
	}
	
	/**
	 * Lowercases the extension and maps it through MimeTypeMap, falling back to fixed types for
	 * wmf, emf and eml when the map has none: "PDF" gives application/pdf and true, while an
	 * unknown extension leaves mime null and contains(null) returns false. The extension must not
	 * be null.
	 */
	public static boolean isSupportedExtension(String extension) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String mime = map.getMimeTypeFromExtension(extension.toLowerCase());
		
		if (mime == null) {
			if (extension.toLowerCase().equals("wmf")) {
				mime = "image/x-wmf";
			}
			else if (extension.toLowerCase().equals("emf")) {
				mime = "image/x-emf";
			}
			else if (extension.toLowerCase().equals("eml")) {
				mime = "application/eml";
			}
		}
		
		return SUPPORTED_MIME_TYPES.contains(mime);
	}

	@Override
	protected boolean isAcceptableGpu(String gpu) {
		final String model = android.os.Build.MODEL;
		if ((model.equals("A853")) || (model.equals("A854")) || (model.equals("A855")) || (model.equals("Droid")) || (model.equals("Milestone"))) return false;
		if (gpu.contains("PowerVR SGX")) {
			try {
				int i = Integer.parseInt(gpu.replaceAll("\\D+", ""));
				return (i != 530) && (i != 531);
			} catch (Exception e) {}
		} else if (gpu.contains("Adreno")) {
			try {
				int i = Integer.parseInt(gpu.replaceAll("\\D+", ""));
				if (i >= 205) return true;
			} catch (Exception e) {}
		} else if (gpu.contains("NVIDIA")) {
			return true;
		} else if (gpu.contains("Mali")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both methods append the package name to the same store prefix, so they return identical
	 * strings.
	 */
	private static String getAppMarketRateUrl(Context context) {
		return getMarketBaseUrl() + context.getPackageName();
	}
	
	static String getAppMarketUrl(Context context) {
		return getMarketBaseUrl() + context.getPackageName();
	}
	
	/**
	 * Shows the locked toast as a side effect when the setting is off, so onCreate only has to
	 * cancel.
	 */
	private boolean isRenvarenAllowed() {
		boolean renvarenEnabled = G.instance.getSettings().getGeneral().getRenvarenEnabled().getValue();
		if (renvarenEnabled) return true;
		else {
			DmeToast.makeText(this, getString(R.string.qtn_locked_by_administrator)).show();
			return false;
		}
	}
	

	/**
	 * Each branch completes the parked event only when its type matches the request code. Gallery
	 * results on API 19 and later are registered with tgvFile and its returned path is used; older
	 * versions query the DATA column, keeping the encoded URI path when no cursor comes back.
	 * Cursors from managedQuery belong to the activity, which is why only query cursors are
	 * closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	      case ACTIVITY_MESSAGE_EDIT:
	    	  if (event instanceof TGVRequestMessageEdit) {
	    	    TGVRequestMessageEdit eventTmp = (TGVRequestMessageEdit) event;
	 
	    		if (resultCode != RESULT_CANCELED) { 
	    			eventTmp.setResult(TGVRequestResultType.ACCEPTED);    			
	    		} else {
	    			eventTmp.setResult(TGVRequestResultType.REJECTED);
	    		}
	    		tgvRequest.notifyMessageEdit(eventTmp);
	    	  }
	        break;
	        
	      case ACTIVITY_GET_IMAGE_GALLERY:
	    	  if (event instanceof TGVRequestGetImage) {
	    		  TGVRequestGetImage eventTmp = (TGVRequestGetImage) event;
	      
	    		  if (resultCode != RESULT_CANCELED) {
	    			  eventTmp.setResult(TGVRequestResultType.ACCEPTED);
	          
	    			  Uri selectedImage = data.getData();
	        		String imagePath = selectedImage.getEncodedPath();
	    	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
	    	
	    	        Cursor cursor = null;
	    	        try {
	    	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	        		imagePath = tgvFile.addContentUri(selectedImage);
	    	            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	            	cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	    	            } else {
	    	            	cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
	    	            }
	    	        }catch (Exception e1) {e1.printStackTrace();}
	    	        
	    	        if (cursor != null) { // we found the filepath in the database
	    	        	try {
	    		        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    		        cursor.moveToFirst();
	    		
	    		        imagePath = cursor.getString(columnIndex);	
	    	        	} finally {
	    	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	        			cursor.close();
	    	        		}
	    	        	}
	    	        }
	    
	    	        eventTmp.setResponse(imagePath);
	    	      } else {
	    	        eventTmp.setResult(TGVRequestResultType.REJECTED);
	    	      }
	    	      tgvRequest.notifyGetImage(eventTmp);
	    	    }
		    	break;
	        
		    // The captured file is copied into the media store and then deleted, and the new
		    // entry's DATA path is looked up; if the copy fails, uri stays null, imagePath stays
		    // null and the request is rejected.
		    case ACTIVITY_GET_IMAGE_CAMERA:
		    	if(event instanceof TGVRequestGetImage) {
		    		TGVRequestGetImage eventTmp = (TGVRequestGetImage) event;
		    		
		    		if(resultCode != RESULT_CANCELED) {
				        Cursor cursor = null;  
				        Uri uri = null;
				        
				        try {
				        	File f=getTempCameraImageFile();
				        	if (f == null) {
				        		Log.d(TAG, "External storage is missing");
				        		eventTmp.setResult(TGVRequestResultType.REJECTED);
				        		tgvRequest.notifyGetImage(eventTmp);
				        		return;
				        	}
				        	uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null));
				        	f.delete();
				        	
				        }catch (Exception e1) {e1.printStackTrace();}
				        
				        String imagePath=null;
				        if(uri!=null){				        
				        	imagePath=uri.getEncodedPath();
				        	String[] filePathColumn = {MediaStore.Images.Media.DATA};
				        	
				        	try{
						        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						        	cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
						        } else {
						        	cursor = managedQuery(uri, filePathColumn, null, null, null);
						        }
				        	} catch (Exception e) {
				        		e.printStackTrace();
				        	}
		
					        if(cursor!=null) {
					        	int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					        	try {
							        cursor.moveToFirst();	 
							        imagePath = cursor.getString(columnIndex);
					        	} catch(Exception e) {
					        		e.printStackTrace();
					        	} finally {
					        		cursor.close();
					        	}
					        }
				        }
				        // imagePath holds the DATA column when the lookup worked, otherwise the
				        // encoded path of the media store URI.
				        if(imagePath!=null) {
				        	eventTmp.setResult(TGVRequestResultType.ACCEPTED);	        
				        	eventTmp.setResponse(imagePath);
		        		} else {
		        			eventTmp.setResult(TGVRequestResultType.REJECTED);
		        		}
		    		} else {
		    			eventTmp.setResult(TGVRequestResultType.REJECTED);
		    		}
		    		tgvRequest.notifyGetImage(eventTmp);
		    	}
	    	break;
	    	
	      // The response is the encoded path of the returned URI; a cancelled pick is rejected.
	      case ACTIVITY_GET_SAVE_PATH:
	    	  if (event instanceof TGVRequestGetSavePath) {
	    		  TGVRequestGetSavePath eventTmp = (TGVRequestGetSavePath) event;
	
	    		  if (resultCode != RESULT_CANCELED) {
				    String uristr = data.getData().getEncodedPath();				 
					eventTmp.setResult(TGVRequestResultType.ACCEPTED);	
				    eventTmp.setResponse(uristr);
	    		  } else {
	    			  eventTmp.setResult(TGVRequestResultType.REJECTED);
	    		  }
	    		  tgvRequest.notifyGetSavePath(eventTmp);
	    	  }
	      break;
	    }
	     
	}
	
	/**
	 * Only delegates to getDmeExternalDir; doCleanUp empties this directory.
	 */
	private File getExternalDir() {
		return getDmeExternalDir(); 
	}
	
	private static String getMarketBaseUrl() {
		return "market://details?id=";
	}

}
