package com.renvaren.tgv.lib.app;

import static com.renvaren.tgv.lib.TGVCommandResult.COMMAND_FAILED;
import static com.renvaren.tgv.lib.TGVCommandResult.COMMAND_QUEUED;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVErrorMap;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles high level object for launching and controlling a Renvaren Application.
 *
 * <p>The application must be started using start() before other calls are made to the native
 * code.</p>
 *
 * <p>An appropriate addAppEventListener call is needed to gain access to the callbacks.</p>
 *
 * <p>Calls to interact with the TGVApp are queued up. In some cases they may not immediately take
 * effect.</p>
 *
 * @note Events are delivered to TGVAppEventListener implementations registered with
 *       addAppEventListener, on the main thread. removeAppEventListener removes listeners added
 *       by addAppEventListener.
 */
public final class TGVApp {


  /**
   * Message id for using the external upload method.
   */
  public static final int RenvarenAppMsg_UseExternalUpload =4096;


  /**
   * Message ids posted to the native side with the result of an upload.
   */
  public static final int RenvarenAppMsg_UploadComplete =4097;
  /**
   * Posted through nativePostMessage by notifyUploadResult when the upload failed. The id follows
   * RenvarenAppMsg_UploadComplete.
   */
  public static final int RenvarenAppMsg_UploadFailed =4098;
  public static final int RenvarenAppMsg_NeworkStateChanged= 4099;

  /**
   * Holds the singleton instance.
   */
  private static TGVInstanceManager<TGVApp> instanceManager = new TGVInstanceManager<TGVApp>();
  /**
   * Set by every start overload and read by getLocalAppStorage. It stays null until some start
   * overload has run.
   */
  private Context             appContext;

  /**
   * @return The application singleton instance. This always returns the same object.
   */
  public static synchronized TGVApp getInstance() throws TGVRuntimeException {
    // The manager holds at most one instance. After removeInstance, the next call here builds a
    // new TGVApp and runs initApp again.
    TGVApp ret = instanceManager.getInstance();
    if (ret == null) {
      ret = new TGVApp();
      instanceManager.putInstance(ret);
    }
    return ret;
  }

  /**
   * Uses the same class lock as getInstance, so a removal cannot interleave with a creation.
   */
  private static synchronized void removeInstance() {
    instanceManager.removeInstance();
  }

  // ------------------------------------------------------------------------

  private static final String debugTag = "TGVApp"; //$NON-NLS-N$

  /**
   * A copy-on-write set, so a listener registered twice is held once. Events reach listeners in no defined
   * order.
   */
  private Set<TGVAppEventListener> appListeners = null;

  private Handler             msgQueue;

  // ------------------------------------------------------------------------

  /**
   * Constructor
   *
   */
  private TGVApp() {
    // Native initialisation runs first, before the Handler and listener set exist. The constructor
    // is private, so it runs only through getInstance, once per TGVApp built.
    this.initApp();                         // Framework native initialisation (order important)
    // The Handler is bound to the main looper. Every listener callback is posted through it, so
    // callbacks run on the main thread whichever thread fires the event. The Handler must exist
    // before any fire method runs, because all of them post through msgQueue.
    this.msgQueue = new Handler(Looper.getMainLooper()); // App server message queue init

    this.appListeners = new CopyOnWriteArraySet<TGVAppEventListener>(); // App event listeners init

  }

  // ------------------------------------------------------------------------
  /**
   * Add a listener to a TGVApp. A listener has methods that receive events from the Renvaren
   * Application.
   *
   * @param appEventListener
   *          A TGVApp event listener implementation.
   * @return True if the specified listener has been added to the list.
   */
  public boolean addAppEventListener(TGVAppEventListener appEventListener) {
    // Returns false, and adds nothing, when an equal listener is already registered.
    return this.appListeners.add(appEventListener);
  }

  // ------------------------------------------------------------------------
  /**
   * Remove a listener from the TGVApp. Prevents any further calls being made to the
   * specified object by the Renvaren TGVApp.
   * <p>
   * Only works if the specified object has previously been added by a call to
   * addAppEventListener.
   * </p>
   * 
   * @param appEventListener
   *          A TGVApp event listener implementation to be removed.
   * @return True if the specified listener has been removed from the list. Will be false if the TGVApp had
   *         no such listener.
   */
  public boolean removeAppEventListener(TGVAppEventListener appEventListener) {
    // Returns false when the listener was never added or was already removed.
    return this.appListeners.remove(appEventListener);
  }

  // ------------------------------------------------------------------------

  /**
   * Constrains native memory usage to a specific limit.
   *
   * @param limit
   *          Memory limit.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult setHeapLimit(int limit) {
    TGVLog.d(debugTag, "setHeapLimit");               //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // Every native call in this class follows one rule: 1 means queued, and any other value,
    // including 0 and negatives, gives COMMAND_FAILED.
    int err = nativeSetHeapLimit(limit);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Requests the native side to use an expanding heap.
   *
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult setExpandingHeap() {
    TGVLog.d(debugTag, "setExpandingHeap");               //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeSetExpandingHeap();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  
  
  /**
   * Converts a document uri to the path handed to the native code.
   * <p>Uris other than content uris give their path. For content uris a path is synthesized from
   * the scheme, authority and path of the uri followed by the display name reported by the
   * content provider. If no display name is available, "attachment" (for uris mentioning
   * attachment or mail) or "content" is used, with the extension taken from the uri.</p>
   * 
   * @param uri
   *          The document uri.
   * @param appContext
   *          Context used to query the content provider.
   * @return The path for the document.
   */
  public String uriToPath(Uri uri, Context appContext) {
    String scheme   = uri.getScheme();
    String authority= uri.getAuthority();
    String upath    = uri.getPath();
    String uriString= uri.toString();
    String path     = upath;
    
    // Only content uris are rewritten. For any other scheme the result is the uri path alone,
    // without scheme, authority, query or fragment.
    if (scheme != null && scheme.startsWith(ContentResolver.SCHEME_CONTENT))
    {
      ContentResolver cr= appContext.getContentResolver();
      
      String displayName = null;
      try {
        // Only the display name column is requested from the provider. A null cursor leaves
        // displayName null and leads to the synthesized name below.
        Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (null != cursor ) {
          try {
            // If getString throws, the finally block still closes the cursor. The outer catch then
            // leaves displayName null, and the fallback name is used.
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            displayName= cursor.getString(nameIndex);
          }
          finally {
            cursor.close();
          }
        }  
      }
      catch (Exception e) {
        // Fall back to a synthesized name below.
        TGVLog.d(debugTag, "Caught exception trying to display name"); //$NON-NLS-N$
      }
      
      path= "/"+scheme+"/"+authority + upath;
      if (displayName== null) {
        String extension = null;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl works on the whole uri string and gives an empty string when it
        // finds no extension. That empty case is covered by the length test below.
        extension = mime.getFileExtensionFromUrl(uriString);
        extension= extension.trim();

        displayName= "content";
        if ((uriString.contains("attachment")) || (uriString.contains("mail"))) {
          displayName= "attachment";
        }
        // The dot and extension are added only when an extension was found. Example: no name, uri
        // ending "doc.pdf" gives "content.pdf".
        if ((extension !=null) && (extension.length()>0)) {
          displayName += "."+ extension;
        }
      }
      
      path += "/"+displayName;
    }
    // Logged at info level for every uri, content or not.
    TGVLog.i(debugTag, "Starting Renvaren with file "+ path); //$NON-NLS-N$
    return path;
  }
  /**
   * Start the application with the document at the given uri.
   *
   * @param hints
   *          Application Configuration Hints
   * @param documentUri
   *          The uri of the document to be loaded.
   * @param appContext
   *          Android application context. Needed to obtaining the Local Android Storage Path
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully. Queued
   *         operations execute and return their results in the native code thread.
   */
  public TGVCommandResult start(String hints, Uri documentUri, Context appContext) {
    TGVCommandResult result = COMMAND_FAILED;
    // Stored before delegating, so getLocalAppStorage has a context once start has been called.
    // The String overload sets it again with the same value.
    this.appContext = appContext;
    String path= uriToPath (documentUri, appContext);
    result= start (hints, path, appContext);
    return result;
  }
  
  /**
   * Start the application with the document at the given uri and an initial view.
   *
   * @param hints
   *          Application Configuration Hints
   * @param documentUri
   *          The uri of the document to be loaded, or null.
   * @param appContext
   *          Android application context.
   * @param initDefault
   *          View selected by the application on start.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult start(String hints, Uri documentUri, Context appContext, TGVAppViews initDefault) {
    TGVCommandResult result = COMMAND_FAILED;
    this.appContext = appContext;
    String path= null;
    // A null uri is not resolved. The null path is passed on, which starts without a document.
    if (documentUri != null) {
      path= uriToPath (documentUri, appContext);
    }    
    // Delegates to the String overload, which maps the native return to the result.
    result = this.start(hints, path, appContext, initDefault);
    return result;
  }
  /**
   * Start the application with the given file.
   *
   * @param hints
   *          Application Configuration Hints
   * @param javaFileObject
   *          Path of the file to be loaded.
   * @param appContext
   *          Android application context. Needed to obtaining the Local Android Storage Path
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully. Queued
   *         operations execute and return their results in the native code thread.
   */
  public TGVCommandResult start(String hints, String javaFileObject, Context appContext) {
    TGVLog.d(debugTag, "start");                                     //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    this.appContext = appContext;
    // javaFileObject is handed to the native side as given. A null value means no document, as in
    // the two-argument start.
    int err = nativeStart(hints, javaFileObject);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  /**
   * Start the application with the given file and an initial view.
   *
   * @param hints
   *          Application Configuration Hints
   * @param fileUri
   *          Path of the file to be loaded.
   * @param appContext
   *          Android application context.
   * @param initDefault
   *          View selected by the application on start.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult start(String hints, String fileUri, Context appContext, TGVAppViews initDefault) {
    TGVLog.d(debugTag, "start View: "+initDefault);                           //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    this.appContext = appContext;
    // initDefault must not be null, since toInt is called on it before the native call.
    int err = nativeStartWithView (hints, fileUri, initDefault.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  /**
   * Start the application without a document.
   *
   * @param hints
   *          Application Configuration Hints
   * @param appContext
   *          Android application context.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully. Queued
   *         operations execute and return their results in the native code thread.
   */
  public TGVCommandResult start(String hints, Context appContext) {
    TGVLog.d(debugTag, "start");                                     //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    this.appContext = appContext;

    // A null file path is passed to nativeStart; this is the no-document form of start.
    String strFile = null; 
    
    int err = nativeStart(hints, strFile);
    
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  // ------------------------------------------------------------------------
  /**
   * Add an embedded application.
   *
   * @param message
   * @param hints
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully. Queued
   *         operations execute and return their results in the native code thread.
   */
  public TGVCommandResult addEmbedded(String message,String hints) {
    TGVLog.d(debugTag, "addEmbedded");                                     //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeAddEmbedded(message, hints);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Remove the specified embedded application.
   *
   * @param initCompleteEvent
   *          Init complete event of the application to be removed.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult removeEmbedded(TGVAppInitCompleteEvent initCompleteEvent) {
    TGVLog.d(debugTag, "removeEmbedded"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // The handle comes from the init complete event fired for that embedded application. Only
    // events received through onInitComplete carry it.
    int err = nativeRemoveEmbedded(initCompleteEvent.getAppHandlePtr());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Brings the specified embedded application to the front.
   *
   * @param initCompleteEvent
   *          source event
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult bringEmbeddedToFront(TGVAppInitCompleteEvent initCompleteEvent) {
    TGVLog.d(debugTag, "bringEmbeddedToFront"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // Both the application handle and the init function handle from the same init complete event
    // are passed on.
    int err = nativeBringEmbeddedToFront(initCompleteEvent.getAppHandlePtr(),
        initCompleteEvent.getInitFnPtr());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Attempts to shut down the application.
   *
   * @return True if the application has been requested to shutdown.
   */
  public boolean shutDown() {
    TGVLog.d(debugTag, "shutDown"); //$NON-NLS-N$
    boolean result = false;
    // Returns a boolean rather than a TGVCommandResult. It is true only when the native call
    // returns 1.
    int err = nativeShutDown();
    if (err == 1) {
      result = true;
    }
    return result;
  }

  /**
   * Attempt to load the document at the given uri.
   *
   * @param documentUri
   *          The uri being requested to load.
   * @param appContext
   *          Context used to resolve the uri.
   * @param loadFlag
   *          Load Flags
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  
  public TGVCommandResult loadDocument(Uri documentUri, Context appContext, TGVAppLoadFlags loadFlag) {
    TGVCommandResult result = COMMAND_FAILED;
    TGVLog.d(debugTag, "loadDocument from uri"); //$NON-NLS-N$
    // The uri is turned into a path by uriToPath, with the same rules as start.
    String fileUri          = uriToPath (documentUri, appContext);
    result= loadDocument(fileUri, loadFlag);
    return result;
  }
  
  /**
   * Attempt to load the document at the given uri.
   *
   * @param documentUri
   *          The uri being requested to load.
   * @param appContext
   *          Context used to resolve the uri.
   * @param loadFlag
   *          Load Flags
   * @param layout
   *          Layout immediately after the document is loaded.
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult loadDocument(Uri documentUri, Context appContext, TGVAppLoadFlags loadFlag, TGVAppViews layout) {
    TGVCommandResult result = COMMAND_FAILED;
    TGVLog.d(debugTag, "loadDocument from uri: View"+layout);                    //$NON-NLS-N$
    String fileUri          = uriToPath (documentUri, appContext);
    result= loadDocument(fileUri, loadFlag, layout);
    return result;
  }
  
  // ------------------------------------------------------------------------
  /**
   * Attempt to load the document at the given path.
   *
   * @param fileUri
   *          The filename being requested to load.
   * @param loadFlag
   *          Load Flags
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult loadDocument(String fileUri, TGVAppLoadFlags loadFlag) {
    TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeLoadDocument(fileUri, loadFlag.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  /**
   * Attempt to load the document at the given path.
   *
   * @param fileUri
   *          The filename being requested to load.
   * @param loadFlag
   *          Load Flags
   * @param layout
   *          Layout immediately after the document is loaded.
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult loadDocument(String fileUri, TGVAppLoadFlags loadFlag, TGVAppViews layout) {
    TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeLoadDocumentWithView(fileUri, loadFlag.toInt(), layout.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Attempt to load the document at the given path without load flags.
   *
   * @param filename
   *          The filename being requested to load.
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult loadDocument(String filename) {
    TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // Load flags of 0 are sent, the same value reloadDocument() uses for no flags.
    int err = nativeLoadDocument(filename, 0);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Attempt to load a document from the data provided.
   *
   * @param dataPtr
   *          In memory data
   * @param dataLen
   *          byte length of data
   * @param mimeType
   *          mime type of the data
   * @param fileAttributes
   *          Load Flags
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult loadDocumentFromMemory(byte[] dataPtr, long dataLen, String mimeType, TGVAppLoadFlags fileAttributes) {
    TGVLog.d(debugTag, "loadDocumentFromMemory"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // dataLen is passed as given and is not taken from dataPtr.length.
    int err = nativeLoadDocumentFromMemory(dataPtr, dataLen, mimeType, fileAttributes.toInt());         
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  // ------------------------------------------------------------------------
  /**
   * Attempt to load the url specified
   *
   *
   * @param urlPath
   *          Must be Well formed URL
   * @param loadFlag
   *          Load Flags
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */

  public TGVCommandResult loadDocumentUrl(String urlPath, TGVAppLoadFlags loadFlag) {
    TGVLog.d(debugTag, "loadDocumentUrl"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // The string goes to the native side unchanged; this method does no url checking.
    int err = nativeLoadDocumentUrl(urlPath, loadFlag.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Attempt to load the url entered by the user.
   *
   * @param urlPath
   *          User input
   * @param loadFlag
   *          Load Flags
   *
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */

  public TGVCommandResult loadUrlUserInput(String urlPath, TGVAppLoadFlags loadFlag) {
    TGVLog.d(debugTag, "loadUrlUserInput"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // Unlike loadDocumentUrl, this sends raw user input through a separate native entry point.
    int err = nativeLoadUrlUserInput(urlPath, loadFlag.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Request to reload the working document.
   *
   *
   * @param loadFlag
   *          Load Flags
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult reloadDocument(TGVAppLoadFlags loadFlag) {
    TGVLog.d(debugTag, "reloadDocument");
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeReloadDocument(loadFlag.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  public TGVCommandResult reloadDocument() {
    TGVLog.d(debugTag, "reloadDocument");
    TGVCommandResult result = COMMAND_FAILED;
    // Same as reloadDocument(TGVAppLoadFlags) with the flags value 0.
    int err = nativeReloadDocument(0);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  
  /**
   * Attempt to close the working document.
   *
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */

  public TGVCommandResult closeDocument() {
    TGVLog.d(debugTag, "closeDocument"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeCloseDocument();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Tells the application that the view is hidden.
   *
   * @return True if the native call succeeded.
   */
  public boolean hidden() {
    TGVLog.d(debugTag, "hidden"); //$NON-NLS-N$
    boolean result = false;
    // Returns a boolean, unlike exposed, which returns a TGVCommandResult.
    int err = nativeHidden();
    if (err == 1) {
      result = true;
    }
    return result;
  }

  /**
   * Tells the application that the view is exposed.
   *
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */

  public TGVCommandResult exposed() {
    TGVLog.d(debugTag, "exposed"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeExposed();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Attempt to save a temporary copy of the document.
   *
   * @return COMMAND_QUEUED if the operation has been queued successfully.
   */
  public TGVCommandResult saveToTemporaryFile() {
    TGVLog.d(debugTag, "saveToTemporaryFile"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeSaveToTemporaryFile();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Deactivates the application.
   */
  public void deactivate() {
    // The log text is "focusPause", not the method name, so search logs for that.
    TGVLog.d(debugTag, "focusPause"); //$NON-NLS-N$
    nativeDeactivate();
  }

  /**
   * Activates the application.
   */
  public void activate() {
    // The log text is "focusResume", not the method name.
    TGVLog.d(debugTag, "focusResume"); //$NON-NLS-N$
    nativeActivate();
  }

  /**
   * Converts a string to null terminated UTF-8 bytes.
   *
   * @return The bytes, or null if str is null or the conversion failed.
   */
  public byte[] stringToByteArray(String str) {
    // The result is the UTF-8 bytes plus one trailing zero. Example: "Ab" gives {0x41, 0x62,
    // 0x00}, length 3. "é" gives two bytes plus the zero, length 3. An empty string gives a single
    // zero byte.
    byte[] bytes = null;
    if (str == null) {
      return null;
    }
    else {
      try {
        int i;
        // Any exception in the conversion is swallowed and null is returned.
        byte[] bytes2 = str.getBytes("UTF-8"); //$NON-NLS-N$
        int strLen = bytes2.length;
        byte[] ab = new byte[strLen + 1];
        for (i= 0; i < strLen; ++i)
        {
          ab[i]= bytes2[i];
        }
        // After the loop, i equals strLen, so the zero goes in the extra final slot.
        ab[i]= 0;

        bytes= ab;
      }
      catch (Exception e) {}
    }
    return bytes;
  }
  /**
   * Notify the native side of the result of an upload.
   * @param fileUri- Path of the uploaded file, sent when the upload succeeded.
   * @param uploadResult- True if the upload task was successful, false otherwise.
   */
  public void notifyUploadResult(String fileUri,  boolean uploadResult){
    TGVLog.d(debugTag, "notifyUploadResult"); //$NON-NLS-N$
    byte[] utfData= null;
    int length= 0;
    // On success the buffer carries the path bytes, and the length counts the trailing zero.
    // Example: "/a.pdf" is sent with length 7. A null fileUri sends a null buffer with length 0.
    if (uploadResult== true) {
      utfData= stringToByteArray(fileUri);
      if (utfData != null) {
        length= utfData.length;
      }  
      nativePostMessage (RenvarenAppMsg_UploadComplete, utfData, length);
    }
    else {
      // A failure always sends a null buffer and length 0, whatever fileUri holds.
      nativePostMessage (RenvarenAppMsg_UploadFailed, utfData, length);
    }
  }
  
  
  /**
   * Suspends the application for a future resume call.
   *
   */
  public void suspend() {
    TGVLog.d(debugTag, "suspend"); //$NON-NLS-N$
    nativeSuspend();
  }

  /**
   * Resumes the application.
   *
   */
  public void resume() {
    TGVLog.d(debugTag, "resume"); //$NON-NLS-N$
    nativeResume();
  }

  /**
   * Press a key for the TGVApp.
   *
   * <p>
   * For a list of common command values see TGVCommand.
   * </p>
   *
   * @param keyPressed
   *          The command of the acted upon key.
   * @param keyCode
   *          key modifier
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyPress(TGVCommand keyPressed,int keyCode) {
    TGVLog.d(debugTag, "keyPress: command code: " + keyPressed); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    // TGVCommand and TGVKey values go to the same native key entry point as their getValue() ints,
    // alongside the raw code overload.
    int err = nativeKeyPress(keyPressed.getValue(), keyCode);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Press a key for the TGVApp.
   *
   * <p>
   * For a list of common key values see TGVKey.
   * </p>
   *
   * @param keyPressed
   *          The acted upon key.
   * @param keyCode
   *          key modifier
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyPress(TGVKey keyPressed,int keyCode) {
    TGVLog.d(debugTag, "keyPress: key code: " + keyPressed); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyPress(keyPressed.getValue(), keyCode);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }

    return result;
  }
  // ------------------------------------------------------------------------
  /**
   * Press a key for the TGVApp.
   *
   * @param linuxKeyCode
   *          Key code of the acted upon key.
   * @param modifiers
   *          key modifier
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyPress(int linuxKeyCode, int modifiers) {
    TGVLog.d(debugTag, "keyPress: key code:" + linuxKeyCode); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyPress(linuxKeyCode, modifiers);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Release a key for the TGVApp.
   *
   * <p>
   * For a list of common command values see TGVCommand.
   * </p>
   *
   * @param keyReleased
   *          The command of the acted upon key.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyRelease(TGVCommand keyReleased) {
    TGVLog.d(debugTag, "keyRelease: command code: " + keyReleased); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyRelease(keyReleased.getValue());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Release a key for the TGVApp.
   *
   * <p>
   * For a list of common key values see TGVKey.
   * </p>
   *
   * @param keyReleased
   *          The acted upon key.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyRelease(TGVKey keyReleased) {
    TGVLog.d(debugTag, "keyRelease: key code: " + keyReleased); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyRelease(keyReleased.getValue());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  // ------------------------------------------------------------------------
  /**
   * Release a key for the TGVApp.
   *
   * @param linuxKeyCode
   *          Key code of the acted upon key.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyRelease(int linuxKeyCode) {
    TGVLog.d(debugTag, "keyRelease: key code:" + linuxKeyCode); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyRelease(linuxKeyCode);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }

    return result;
  }
  // ------------------------------------------------------------------------
  /**
   * Send text being composed by the input method.
   * @param charPressed- composing text
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult imeTextComposing(String charPressed) {
    TGVLog.d(debugTag, "ImeTextComposing: text:" + charPressed); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeImeTextComposing(charPressed);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  /**
   * Commit text from the input method.
   * @param charPressed- committed text
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult imeTextCommitted(String charPressed) {
    TGVLog.d(debugTag, "ImeTextCommitted: text:" + charPressed); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeImeTextCommitted(charPressed);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  // ------------------------------------------------------------------------
  /**
   * Tells the application whether the soft keyboard is visible.
   *
   * @param keyboardIsVisible
   *          True if the keyboard is visible.
   * @param textboxSelected
   *          True if a text box is selected.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult keyboardVisible(boolean keyboardIsVisible,boolean textboxSelected) {
    TGVLog.d(debugTag, "keyboardVisible: " + keyboardIsVisible+" "+textboxSelected); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeKeyboardVisible(keyboardIsVisible,textboxSelected);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }
  // ------------------------------------------------------------------------
  /**
   * Pointer down event for the TGVApp. Defines the starting position within the viewed document.
   *
   * @param pointerNumber
   *          A register specifying the pointer number if using a mutli cursor input.
   * @param ts
   *          A register value specifying the time stamp The time of the event in milliseconds
   * @param xCord
   *          A register value specifying the x co-ordinate of the depression.
   * @param yCord
   *          A register value specifying the y co-ordinate of the depression.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult pointerDown(int pointerNumber, long ts, int xCord, int yCord) {
    int err;
    TGVCommandResult result = COMMAND_FAILED;
    TGVLog.d(debugTag, "pointerDown:" + xCord+", "+yCord+","+ts+","+pointerNumber); //$NON-NLS-N$
    err = nativePointerDown(pointerNumber, ts, xCord, yCord);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Pointer drag event for the TGVApp. Defines the positions to be dragged through by the pointer.
   *
   * @param pointerNumber
   *          A register specifying the pointer number if using a mutli cursor input.
   * @param ts
   *          A register value specifying the time stamp The time of the event in milliseconds
   * @param xCord
   *          A register value specifying the x co-ordinate of the drag.
   * @param yCord
   *          A register value specifying the y co-ordinate of the pointer drag.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult pointerMove(int pointerNumber, long ts, int xCord, int yCord) {
    int err;
    TGVCommandResult result = COMMAND_FAILED;
    // Unlike pointerDown and pointerUp, no log line is written for moves.
    err = nativePointerMove(pointerNumber, ts, xCord, yCord);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Pointer up event for the TGVApp. Defines the position for the pointer to be removed from
   * contact with the viewed document.
   *
   * @param pointerNumber
   *          A register specifying the pointer number if using a multi cursor input.
   * @param ts
   *          A register value specifying the time stamp The time of the event in milliseconds
   * @param xCord
   *          A register value specifying the x co-ordinate of the final position before the pointer
   *          is removed from the screen.
   * @param yCord
   *          A register value specifying the y co-ordinate of the final position before the pointer
   *          is removed from the screen.
   * @return COMMAND_QUEUED indicates the operation was successfully queued.
   */
  public TGVCommandResult pointerUp(int pointerNumber, long ts, int xCord, int yCord) {
    int err;
    TGVCommandResult result = COMMAND_FAILED;
    TGVLog.d(debugTag, "pointerUp:" + xCord+", "+yCord+","+ts+","+pointerNumber);
    err = nativePointerUp(pointerNumber, ts, xCord, yCord);
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Returns flag to indicate whether the application requires repeat events for soft keys.
   *
   * @return True if the application requires repeat events for soft keys, false otherwise.
   */
  public boolean getSoftKeyRepeats() {
    // Reads the native setting on every call; nothing is cached on the Java side.
    return nativeGetSoftKeyRepeats();
  }

  /**
   * Call this to switch on/off repeat requests for soft keys.
   *
   * @param enable
   *          True to set TGVApp to request repeats for soft keys, false to disable this request.
   * @throws IllegalStateException
   *           if you attempt to enable this while soft key release is also enabled -- the two
   *           settings are mutually exclusive.
   */
  public void setSoftKeyRepeats(boolean enable) throws IllegalStateException {
    // Repeats and release for soft keys may not both be on. Enabling checks the current native
    // release setting first. Disabling is always allowed.
    if ((enable) && (this.getSoftKeyRelease())) {
      throw new IllegalStateException("Can't set both soft repeats and soft release");
    }
    nativeSetSoftKeyRepeats(enable);
  }

  /**
   * Returns flag to indicate whether the application requires release events for soft keys.
   *
   * @return True if the application requires release events for soft keys, false otherwise.
   */
  public boolean getSoftKeyRelease() {
    return nativeGetSoftKeyRelease();
  }

  /**
   * Call this to switch on/off release requests for soft keys. These are mutually exclusive with
   * the repeat value.
   *
   * @param enable
   *          True to set TGVApp to request releases for soft keys, false to disable this request.
   * @throws IllegalStateException
   *           if you attempt to enable this while soft key repeats are also enabled.
   */
  public void setSoftKeyRelease(boolean enable) throws IllegalStateException {
    // This is the mirror of the check in setSoftKeyRepeats. Enabling fails with
    // IllegalStateException while repeats are on, and the native setting is left unchanged.
    if ((enable) && (this.getSoftKeyRepeats())) {
      throw new IllegalStateException("Can't set both soft repeats and soft release");
    }
    nativeSetSoftKeyRelease(enable);
  }

  /**
   * Requests the title author and subject from TGVApp via the callback onFileInfoResult of the
   * TGVAppEventListener.
   *
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult getFileInfo() {
    TGVLog.d(debugTag, "getFileInfo");               //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeGetFileInfo();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Stops the application from trying to render or download any further pages.
   *
   * @return COMMAND_QUEUED if successful
   */
  public TGVCommandResult stopDocument() {
    TGVLog.d(debugTag, "stopDocument");                //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeStopDocument();
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Sets a new time slice interval to be used when the application schedules a unit of work.
   *
   * @param sliceInterval
   *          The period of a time slice in milliseconds
   * @param sliceCount
   *          The number of slices which the application may use before it must yield.
   */
  public void setTimeSlice(int sliceInterval, int sliceCount) {
    TGVLog.d(debugTag, "setTimeSlice"); //$NON-NLS-N$
    // Nothing is returned, so a rejected slice setting cannot be detected here.
    nativeSetTimeSlice(sliceInterval, sliceCount);
  }

  /**
   * Force the TGVApp to yield as soon as possible.
   */
  public void yieldNow() {
    TGVLog.d(debugTag, "yieldNow"); //$NON-NLS-N$
    nativeYieldNow();
  }

  /**
   * Request a fit of the working document.
   *
   * @param fit
   *          The desired Fit Type.
   * @return COMMAND_QUEUED indicates that the operation has been queued successfully.
   */
  public TGVCommandResult fitDocument(TGVAppFit fit) {
    TGVLog.d(debugTag, "fitDocument"); //$NON-NLS-N$
    TGVCommandResult result = COMMAND_FAILED;
    int err = nativeFitDocument(fit.toInt());
    if (err == 1) {
      result = COMMAND_QUEUED;
    }
    return result;
  }

  /**
   * Informs the app that we are entering Renvaren code.
   *
   */
  public void enterRenvaren() {
    nativeEnterRenvaren();
  }

  /**
   * Informs the app that we are leaving Renvaren code.
   *
   */
  public void leaveRenvaren() {
    nativeLeaveRenvaren();
  }
  // ===========================================================

  // -- LOCALLY REQUESTED EVENTS, FOR INTERNAL USE -------------------------------

  /**
   * Fires an init complete event, supplying it with the app handle.
   *
   */
  void fireInitCompleteEvent(int appHandlePtr, int splashScreenFnHandlePtr) {
    TGVLog.d(TGVApp.debugTag, "fireInitCompleteEvent");          //$NON-NLS-N$
    // The events sent through notifyAppEvent return early when there are no listeners, so no code
    // maps are read and no event object is built.
    if (this.appListeners.isEmpty()) {
      return;
    }

    // The event built here is what removeEmbedded and bringEmbeddedToFront take back, to pick out
    // the embedded application.
    EventObject event = new TGVAppInitCompleteEvent(this, appHandlePtr, splashScreenFnHandlePtr);
    this.notifyAppEvent(event);
  }

  /**
   * Fires an init failed event, providing information on why the init failed.
   */
  void fireInitFailedEvent(int errCode) {
    TGVLog.d(TGVApp.debugTag, "fireInitFailedEvent"); //$NON-NLS-N$
    if (this.appListeners.isEmpty()) {
      return;
    }

    TGVAppInitFailedCodeMap initFailedCodeMap = TGVAppInitFailedCodeMap.getInstance();
    // The native error code is mapped to TGVAppInitFailedCode on the calling thread, before
    // anything is posted.
    TGVAppInitFailedCode code = initFailedCodeMap.get(errCode);
    TGVLog.e(TGVApp.debugTag, "Init failed with error code: " + code); //$NON-NLS-N$
    EventObject event = new TGVAppInitFailedEvent(this, code);

    this.notifyAppEvent(event);
  }
  /**
   * Fires a splash screen done event.
   *
   */
  void fireSplashScreenDoneEvent() {
    TGVLog.d(debugTag, "fireSplashScreenDoneEvent"); //$NON-NLS-N$
    // One Runnable is posted per listener. A RuntimeException thrown by a listener is caught
    // inside run, so later posted callbacks still run.
    for (final TGVAppEventListener listener : this.appListeners) {
      msgQueue.post(new Runnable() {
        public void run() {
          try {
            listener.onSplashScreenDone();
          }
          catch (RuntimeException e) {
          }
        }
      });
    }
  }

  /**
   * Fires a request shutdown event.
   *
   * @param typeCode
   *          The native shutdown type code.
   */
  void fireRequestShutdownEvent(int typeCode) {
    TGVLog.d(TGVApp.debugTag, "fireRequestShutdownEvent");          //$NON-NLS-N$
    if (this.appListeners.isEmpty()) {
      return;
    }
    TGVAppShutdownTypeMap shutdownTypeMap = TGVAppShutdownTypeMap.getInstance();
    // The native type code is mapped on the calling thread. Listeners receive only the mapped
    // value.
    TGVAppShutdownType type = shutdownTypeMap.get(typeCode);

    EventObject event = new TGVAppRequestShutdownEvent(this, type);
    this.notifyAppEvent(event);
  }

  // ===========================================================

  // -- REMOTELY REQUESTED EVENTS, FOR INTERNAL USE --------------------------
  /**
   * Fires a file progress result event, providing information on the progress of a file download or
   * upload.
   *
   * @param progCode
   *          A register value for the progress code.
   * @param progIndex
   *          A register value for the progress code for internal use.
   * @param progPercent
   *          A register value from 00 to 100 detailing the progress of the task
   */
  void fireFileProgressResultEvent(int progCode, int progIndex, int progPercent) {
    TGVLog.d(debugTag, "fireFileProgressResultEvent"); //$NON-NLS-N$
    if (this.appListeners.isEmpty()) {
      return;
    }
    EventObject event = new TGVAppFileProgressResultEvent(this, progCode, progIndex, progPercent);

    this.notifyAppEvent(event);
  }

  /**
   * Fires a TGVAppDocumentLoadedEvent to inform listeners of the loaded document.
   *
   *
   * @param loadedStatus
   *          Current loaded status.
   * @param numPages
   *          The number of pages starting from 1
   * @param hasOutline
   *          The status of the outline flag in the current document
   * @param hasLinks
   *          The status of document links in the current document
   * @param hasComments
   *          The status of comments in the current document
   * @param revision
   *          Passed on to the event unchanged
   * @param charSet
   *          The characterset of the current document
   * @param attribs
   *          the flag status of the current document
   */

  void fireDocumentLoadedEvent(int loadedStatus, int numPages, boolean hasOutline,boolean hasLinks,boolean hasComments,
      int revision, int charSet,int attribs) {
    TGVLog.d(debugTag, "fireDocumentLoadedEvent"); //$NON-NLS-N$
    if (this.appListeners.isEmpty()) {
      return;
    }

    TGVAppLoadedStatusMap loadedMap = TGVAppLoadedStatusMap.getInstance();
    // All three native codes are mapped to their Java types before the event is built. The event
    // carries only the mapped values plus the raw counts and flags.
    TGVAppLoadedStatus loadStatus = loadedMap.get(loadedStatus);
    TGVAppCharSetMap charSetMap= TGVAppCharSetMap.getInstance();
    TGVAppCharSet tgvCharSet = charSetMap.get(charSet);      
    
    TGVAppLoadedFlagsMap loadedFlagMap= TGVAppLoadedFlagsMap.getInstance();
    TGVAppLoadedFlags     loadedFlags = loadedFlagMap.get(attribs);
    
    TGVLog.d(debugTag, "Document loaded"); //$NON-NLS-N$
    // Only logged; a partly loaded document still fires the event to listeners.
    if (loadStatus != TGVAppLoadedStatus.FULLY_LOADED) {
      TGVLog.d(debugTag, "-- some content could not be displayed --"); //$NON-NLS-N$
    }



    EventObject event = new TGVAppDocumentLoadedEvent(this, loadStatus, numPages, hasOutline,hasLinks,hasComments,
        revision,tgvCharSet,loadedFlags);

    this.notifyAppEvent(event);
  }
  
  /**
   * Fires an  event signalling that the document shown in the app has been unloaded.
   */
  void fireDocumentClosedEvent( )
  {
    TGVLog.d(TGVApp.debugTag, "fireDocumentClosedEvent"); //$NON-NLS-N$
    if (this.appListeners.isEmpty())
    {
      return;
    }

    EventObject event = new TGVAppDocumentClosedEvent( this );
    this.notifyAppEvent(event);
  } // fireDocumentClosedEvent()
  
  /**
   * Fires a TGVAppFileInfoResultEvent with the document information. Null values are passed on
   * as empty strings.
   *
   *
   * @param title
   *          Contains the title of the document as reported by the document.
   * @param author
   *          Contains the author as reported by the document.
   * @param subject
   *          Contains the subject as reported by the document.
   */

   void fireFileInfoResultEvent(String title, String author, String subject) {
     TGVLog.d(debugTag, "fireFileInfoResultEvent"); //$NON-NLS-N$
     if (this.appListeners.isEmpty()) {
       return;
     }


     // Nulls are replaced with empty strings, so listeners never receive null for title, author or
     // subject.
     if (title == null) {
       title="";
     }
     if (author == null) {
       author="";
     }
     if (subject == null) {
       subject="";
     }

     EventObject event = new TGVAppFileInfoResultEvent(this,  title, author, subject);

     this.notifyAppEvent(event);
   }
  // ===========================================================

  // -- REMOTELY REQUESTED EVENTS, FOR THE APP USER --------------------------




  void fireUpgradeRequestedEvent() {
  }

  void fireTitleInfoEvent(final String title){
    for (final TGVAppEventListener listener : this.appListeners) {
      try


      {
        msgQueue.post(new Runnable() {
          public void run()
          {
            listener.onTitleInfo(title);
          }
        });
      }
      catch (RuntimeException e)
      {
      }
    }
  }
  void fireDocumentOnScreenEvent(final String url){
    for (final TGVAppEventListener listener : this.appListeners) {
      try


      {
        msgQueue.post(new Runnable() {
          public void run()
          {
            listener.onDocumentOnScreen(url);
          }
        });
      }
      catch (RuntimeException e)
      {
      }
    }
  }
  
  void fireDocumentLoadCancelledEvent(final String url)
  {
    TGVLog.d(debugTag, "fireDocumentLoadCancelledEvent"); //$NON-NLS-N$
    for (final TGVAppEventListener listener : this.appListeners )
    {
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try 
          {
            listener.onDocumentLoadCancel(url);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }
  }

  void fireInlineTextEntryEvent(final boolean show, final boolean ready, final boolean anchor){
    for (final TGVAppEventListener listener : this.appListeners) {
      try


      {
        msgQueue.post(new Runnable() {
          public void run()
          {
            listener.onInlineTextEntry(show, ready, anchor);
          }
        });
      }
      catch (RuntimeException e)
      {
      }
    }
  }

  void firePagesChangedCallback( final int currentPage, final int numPages) {
    for (final TGVAppEventListener listener : this.appListeners)   {
      msgQueue.post(new Runnable() {
        public void run()
        {
          try 
          {
            listener.onScreenPagesChanged(currentPage, numPages);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }

  }

  void fireErrorCallback(int errorCode, final boolean outOfMemory) {
    TGVErrorMap errorMap=             TGVErrorMap.getInstance();
    // The code is mapped once, on the calling thread. Every listener receives the same TGVError
    // object.
    final TGVError err =              errorMap.get(errorCode);

    for (final TGVAppEventListener listener : this.appListeners)
    {
      msgQueue.post(new Runnable() {
        public void run()
        {

          try {
            listener.onError(err,outOfMemory);
          }
          catch (RuntimeException e) {
          }
        }
      });
    }

  }

  void fireFatalErrorCallback() {
    for (final TGVAppEventListener listener : this.appListeners) {
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try 
          {
            listener.onFatal();
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }

  }

  void fireSetFullScreen(final boolean isFullscreen) {
    TGVLog.d(debugTag, "fireSetFullScreen"); //$NON-NLS-N$
    for (final TGVAppEventListener listener : appListeners) {
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try
          {
            listener.onSetFullScreen(isFullscreen);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }
  }

  void fireSetClipboardText(final String text) {
    for (final TGVAppEventListener listener : this.appListeners) {
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try
          {
            listener.onSetClipboardText(text);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }
  }

  void fireStartActivityWithIntent(final String action, final boolean enableHistory,
      final String path) {

    for (final TGVAppEventListener listener : this.appListeners) {
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try 
          {
            listener.onStartActivityWithIntent(action, enableHistory, path);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }

  }

  /**
   * The native orientation is mapped to ActivityInfo constants. LANDSCAPE gives
   * SCREEN_ORIENTATION_LANDSCAPE, PORTRAIT gives SCREEN_ORIENTATION_PORTRAIT, and LOCKED gives
   * SCREEN_ORIENTATION_NOSENSOR. Any other value gives -1, the value of
   * SCREEN_ORIENTATION_UNSPECIFIED.
   */
  void fireSetRequestedOrientation(int orientation) {
    TGVLog.d(debugTag, "fireSetRequestedOrientation"); //$NON-NLS-N$

    // translate from tgv int to android orientation
    if (orientation == TGVAppScreenOrientation.LANDSCAPE.toInt()) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    else if (orientation == TGVAppScreenOrientation.PORTRAIT.toInt()) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    else if (orientation == TGVAppScreenOrientation.LOCKED.toInt()) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    }
    else {
      //Unrecognised value
      orientation = -1;
    }
    

    for (final TGVAppEventListener listener : this.appListeners) {
      // The parameter is reassigned above, so it is copied into a final local that the anonymous
      // Runnable can capture.
      final int finalOrientation = orientation;
      msgQueue.post(new Runnable()
      {
        public void run()
        {
          try
          {
            listener.onSetRequestedOrientation(finalOrientation);
          }
          catch (RuntimeException e)
          {
            // Ignore all sorts of errors
          }
        }
      });
    }
  }

  void fireMenuItemSelectedEvent(final int id) {
    TGVLog.d(debugTag, "fireMenuItemSelectedEvent"); //$NON-NLS-N$
    for (final TGVAppEventListener listener : appListeners) {
      msgQueue.post(new Runnable() {
        @Override
        public void run()
        {
          try
          {
            listener.onMenuItemSelected(id);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }
  }

  void fireUe2FileviewerViewChangedEvent(final int view) {
    TGVLog.d(debugTag, "fireUe2FileviewerViewChangedEvent"); //$NON-NLS-N$
    for (final TGVAppEventListener listener : appListeners) {
      msgQueue.post(new Runnable() {
        @Override
        public void run()
        {
          try
          {
            listener.onUe2FileviewerViewChanged(view);
          }
          catch (RuntimeException e)
          {
          }
        }
      });
    }
  }
  
  void fireUe2FileviewerTopbarStatusChangedEvent(final int show) {
    
    TGVLog.d(debugTag, "fireUe2FileviewerTopbarStatusChangedEvent"); //$NON-NLS-N$
    
    for (final TGVAppEventListener listener : appListeners) {
      msgQueue.post(new Runnable() {
        @Override
        public void run()
        {
          try
          {
            listener.onUe2FileviewerTopbarStatusChanged( show);
          }
          catch (RuntimeException e)
          {
            
          }
        }
      });
    }
  }
  
  void fireUe2FileviewerDocEditStateChangedEvent(final int show) {
    TGVLog.d(debugTag, "fireUe2FileviewerDocEditStateChangedEvent"); //$NON-NLS-N$
    
    for (final TGVAppEventListener listener : appListeners) {
      msgQueue.post(new Runnable() {
        @Override
        public void run()
        {
          try
          {
            listener.onUe2FileviewerDocEditStateChanged( show);
          }
          catch (RuntimeException e)
          {
            
          }
        }
      });
    }
  }
  
  void fireSaveToTempFileInfoEvent(int resultCode, final String filename) {
    TGVLog.d(debugTag, "fireSaveToTempFileInfoEvent");          //$NON-NLS-N$
    TGVAppSaveToTempFileEventMap saveToTempFileMap= TGVAppSaveToTempFileEventMap.getInstance();
    // The result code is mapped on the calling thread, before any posting.
    final TGVAppSaveToTempFileEvent saveResult = saveToTempFileMap.get(resultCode);

    // An unknown result code throws on the calling thread before anything is posted, so no
    // listener hears of it.
    if (saveResult == null)
    {
      throw new IllegalArgumentException("Unknown TGVFlowResult code: " + resultCode); //$NON-NLS-N$
    }

    for (final TGVAppEventListener listener : this.appListeners) {
      msgQueue.post(new Runnable() {
        public void run() {
          try
          {
            listener.onSaveToTempFileInfoEvent(saveResult, filename);
          }
          catch (RuntimeException e) {
            // Ignore all sorts of errors
          }
        }
      });
    }

  }

  // ===========================================================

  private class TGVAppDocumentClosedEvent  extends EventObject {
    
    /**
     * Class constructor.
     * @param source        The EventSource generating the event.
     */
    public TGVAppDocumentClosedEvent( Object source ) {
      // Used only as a marker type, so notifyAppEvent can route it to onDocumentClosed.
      super( source );
    } // TGVAppDocumentClosedEvent()
  } // class TGVAppDocumentClosedEvent

  /**
   * @return The application's private data directory, followed by a slash.
   */
  String getLocalAppStorage() {
    String localStoragePath;
    // Needs appContext, which a start overload must have set first. Example: a dataDir of
    // "/data/data/app" gives "/data/data/app/".
    localStoragePath= appContext.getApplicationInfo().dataDir+"/";

    return localStoragePath;
  }

  /**
   * One Runnable is posted per listener, each carrying the same event object.
   */
  private void notifyAppEvent(EventObject event) {
    for (final TGVAppEventListener listener : this.appListeners) {
      try {
        this.notifyAppEvent(event, listener);
      }
      catch (RuntimeException e) {
      }
    }
  }

  private void notifyAppEvent(final EventObject event, final TGVAppEventListener appEventListener) {
    // Dispatch is by the event's runtime type, checked inside run on the main thread. An event of
    // any other type posts a Runnable that calls nothing.
    msgQueue.post(new Runnable() {
      public void run() {
        if (event instanceof TGVAppInitCompleteEvent) {
          appEventListener.onInitComplete((TGVAppInitCompleteEvent) event);
        }
        else if (event instanceof TGVAppInitFailedEvent) {
          appEventListener.onInitFailed((TGVAppInitFailedEvent) event);
        }
        else if (event instanceof TGVAppRequestShutdownEvent) {
          appEventListener.onRequestShutdown((TGVAppRequestShutdownEvent) event);
        }
        else if (event instanceof TGVAppFileProgressResultEvent) {
          appEventListener.onFileProgressResult((TGVAppFileProgressResultEvent) event);
        }
        else if (event instanceof TGVAppDocumentLoadedEvent) {
          appEventListener.onDocumentLoaded((TGVAppDocumentLoadedEvent) event);
        }

        else if (event instanceof TGVAppDocumentClosedEvent) {
          // The closed event carries nothing but its source, so the callback takes no argument.
          appEventListener.onDocumentClosed();
        }
        else if (event instanceof TGVAppFileInfoResultEvent) {
          appEventListener.onFileInfoResult((TGVAppFileInfoResultEvent) event);
        }
      }
    });
  }



  /**
   * Called only from the constructor, before the Handler and listener set are created.
   */
  private native void initApp();

  // ---------------------------------------------------------------------------------

  protected final native int nativeSetHeapLimit(int limit);
  protected final native int nativeSetExpandingHeap();
  
  protected final native int  nativeStart(String message, String fileUri);
  protected final native int  nativeStartWithView(String message, String fileUri, int view);

  protected final native int  nativeAddEmbedded(String message, String hints);
  protected final native int  nativeRemoveEmbedded(int appHandlePtr);
  protected final native int  nativeBringEmbeddedToFront(int appHandlePtr,int initFnPtr);
  protected final native int  nativeShutDown();

  protected final native int  nativeLoadUrlUserInput(String userInput, int loadFlag);
  
  protected final native int  nativeLoadDocument( String fileUri, int loadFlag);
  protected final native int  nativeLoadDocumentWithView( String fileUri, int loadFlag, int flags);
  protected final native int  nativeLoadDocumentFromMemory(byte[] dataPtr, long length, String mimeType, int loadFlag); 
  protected final native int  nativeLoadDocumentUrl( String urlStr, int loadFlag);
  protected final native int  nativeReloadDocument( int loadFlag);

  protected final native int  nativeCloseDocument( ); 
  protected final native int  nativeSaveToTemporaryFile( ); 
  protected final native int  nativeHidden( );
  protected final native int  nativeExposed( );
  protected final native void  nativeSuspend( );

  protected final native void  nativeResume( );
  protected final native void  nativeDeactivate( );
  protected final native void  nativeActivate( );

  protected final native int  nativeKeyPress( int linuxOutKeyCode, int modifiers);
  protected final native int  nativeKeyRelease( int linuxOutKeyCode);
  protected final native int  nativeImeTextComposing( String charPressed);
  protected final native int  nativeImeTextCommitted( String charPressed);
  protected final native int  nativeKeyboardVisible( boolean isVisible, boolean isVisible2);
  protected final native int nativePostMessage(int msgtype,byte[] buffer, int size);
  protected final native int  nativePointerDown( int pointerNumber, long ts, int xCord, int yCord);
  protected final native int  nativePointerMove( int pointerNumber, long ts, int xCord, int yCord);
  protected final native int  nativePointerUp( int pointerNumber, long ts, int xCord, int yCord);

  protected final native boolean  nativeGetSoftKeyRepeats();
  protected final native void  nativeSetSoftKeyRepeats( boolean enable);
  protected final native boolean  nativeGetSoftKeyRelease();
  protected final native void  nativeSetSoftKeyRelease( boolean enable);

  protected final native int nativeGetFileInfo();

  protected final native int nativeStopDocument();

  protected final native void nativeSetTimeSlice( int sliceInterval, int sliceCount);
  protected final native void nativeYieldNow();

  protected final native int nativeFitDocument( int fit);

  protected final native void nativeEnterRenvaren();
  protected final native void nativeLeaveRenvaren();

}
