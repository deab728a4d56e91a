package dk.melvania.dme.csl;

import android.util.Log;

import dk.melvania.bridge.api.Plugin;
import dk.melvania.webkit.CookieManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/** A singleton interface to the DME C Client Stub Library (CSL). This provides the API for
 * interfacing with the DME C Client Stub Library, which provides a direct backend connection
 * to the DME Gateway.
 * 
 * <b>Important:</b> ALL methods prefixed by cpp or CPP are for
 * internal use only and <b>MUST NOT</b> be called.
 *
 */
public class GatewayClient {

	/** Trace constant */
	private static String TAG = "GatewayClient";

	/** The static DME root path on the file system. */
	static private String globalApplicationRoot = "";
	
	/** The static DME data root path on the file system. */
	static private String globalDMEDataRoot = "";

	/** Load the ECSL library */
	static {
		// Every native method in this class depends on this load, so it runs once when the class
		// is first initialised. If the library is missing, class initialisation fails and no
		// instance can be created.
		System.loadLibrary("ecsl");
	}

	/** Constant: Open file for Read-Only Access */
	private static final int PMODE_READ_ONLY = 0;
	/** Constant: Open file for Write-Only Access */
	private static final int PMODE_WRITE_ONLY = 1;
	/** Constant: Open file for Read-Write Access */
	private static final int PMODE_READ_WRITE = 2;
	/** Constant: Create new file if file does not exist */
	private static final int PMODE_CREAT = 64;
	/** Constant: Truncate file when opening for writing */
	private static final int PMODE_TRUNC = 512;
	/** Constant: Seek relative to beginning of file */
	private static final int PMODE_SEEK_SET = 0;
	/** Constant: Seek relative to current position */
	private static final int PMODE_SEEK_CUR = 1;
	/** Constant: Seek relative to end of file */
	private static final int PMODE_SEEK_END = 2;

	// C access mode mapped constants
	/** Constant: Open file for Read-Only Access (C mapped constant) */
	private static final int CMODE_READ_ONLY = 0x0001;
	/** Constant: Open file for Write-Only Access (C mapped constant) */
	private static final int CMODE_WRITE_ONLY = 0x0002;
	/** Constant: Open file for Read-Write Access (C mapped constant) */
	private static final int CMODE_READ_WRITE = 0x0004;
	/** Constant: Create new file if file does not exist (C mapped constant) */
	private static final int CMODE_CREAT = 0x0008;
	/** Constant: Truncate file when opening for writing (C mapped constant) */
	private static final int CMODE_TRUNC = 0x0010;
	/** Constant: Seek relative to beginning of file (C mapped constant) */
	private static final int CMODE_SEEK_SET = 0x10003;
	/** Constant: Seek relative to current position (C mapped constant) */
	private static final int CMODE_SEEK_CUR = 0x10004;
	/** Constant: Seek relative to end of file (C mapped constant) */
	private static final int CMODE_SEEK_END = 0x10005;

	public static class SecureFSException extends Exception {
		private static final long serialVersionUID = 1L;

		public SecureFSException() {
			super();
		}

		public SecureFSException(String message) {
			super(message);
		}
	}
	
	/** Gateway client API callback class object*/
	private GatewayClientInterface gatewayClientApiCallback=null;
	
	/** Asynchronous processing thread */
	private Thread gatewayClientAsyncThread=null;
	
	/**
	 * Executor to callback from core
	 */
	private ExecutorService execService = Executors.newFixedThreadPool(1);
	
	/**
	 * Singleton instance
	 */
	private static GatewayClient instance;
	
	/**
	 * Use the singleton method instead.
	 */
	protected GatewayClient(boolean debugMode) {
		
		// The native side is initialised with whatever data root is set at this moment.
		// setApplicationRoot must therefore be called before the first getInstance(callback,
		// debugMode). A later change to the DME root does not reach the ECSL.
		cppInit(globalDMEDataRoot, debugMode);
	}

	/**
	 * Get a Singleton instance of GatewayClient. This won't set the callback. 
	 * To set the callback use {@link #setCallback(GatewayClientInterface)} or {@link #getInstance(GatewayClientInterface, boolean)}
	 * @return The Singleton instance, or null if it has not been created yet
	 */
	public static GatewayClient getInstance() {		
	    return instance;
	}	
	
	/**
	 * Get a Singleton instance of GatewayClient, creating it if needed. This will set the callback. 
	 * @param gatewayClientApiCallback to set the native side callback class object  
	 * @param debugMode passed to the ECSL when the instance is created
	 * @return The Singleton instance
	 */
	public static GatewayClient getInstance(GatewayClientInterface gatewayClientApiCallback, boolean debugMode) {
		// Only the first call creates the instance, so debugMode from later calls is ignored.
		// Every call, including the first, replaces the callback.
		if (instance == null) {
			instance = new GatewayClient(debugMode);
		}
		// Passing null here clears the callback, just as resetCallback does.
		instance.setCallback(gatewayClientApiCallback);
		return instance;
	}	

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so that the singleton and its native state cannot be duplicated.
		throw new CloneNotSupportedException(); 
	}

	/* Local lock / synchronized section implementing GatewayClientApiCallback calls toward DME and */
	/* DME Gateway toward DME Framework */

	/**
	 * This sets the application root and the DME data root paths.
	 * @param applicationRoot is string to be set as application root.
	 * @param DMERoot is string to be set as DME data root.
	 */
	public static void setApplicationRoot(String applicationRoot , String DMERoot) {
		// The application root is read later by clearBrowserLeftovers to find the webview and
		// database folders.
		globalApplicationRoot = applicationRoot;
		globalDMEDataRoot = DMERoot;	
	}

	/**
	 * This set the GatewayClientInterface class object to make useable fns of application in ECSL.
	 * @param gatewayClientApiCallback to set the native side callback class object
	 */
	public void setCallback(GatewayClientInterface gatewayClientApiCallback) {
		// The lock matches the synchronous native callbacks (encryption key, resource loader), so
		// the callback cannot be swapped during one of those calls.
		synchronized (this) {
			this.gatewayClientApiCallback = gatewayClientApiCallback;
		}
	}
	
	/**
	 * This reset the GatewayClientInterface class object to make useable fns of application in ECSL.
	 */
	public void resetCallback() {
		synchronized (this) {
			this.gatewayClientApiCallback = null;
		}
	}	
	
	/**
	 * Forwards a compose email request to the callback.
	 * 
	 * @param args the email arguments
	 */
	public void composeEmail(final JSONArray args ) {
		// A callback must already be set; this forwards without a null check.
		gatewayClientApiCallback.composeEmail(args);
	}

	/**
	 * Forwards a send email request to the callback.
	 * 
	 * @param args the email arguments
	 */
	public void sendEmail(final JSONArray args ) {
		gatewayClientApiCallback.sendEmail(args);
	}

	/**
	 * Asynchronously stop the connection to the gateway.
	 */
	public void asyncStop() {
		cppAsyncStop();
	}

	/**
	 * Does nothing.
	 */
    public void asyncStart() {
    }
    
    /**
     * This returns the DME C Client Stub Library version.
     * @return the ECSL version as a string
     */
    public String getVersion() {
		return cppGetVersion();
	}
    
    /**
     * This allow the client to get the current state of the gateway client
     * @return the current gateway client state
     */
    public State getState() {
    	State state = State.StateOffline;
    	// The native codes do not follow the enum order. Codes 0 and 1 both map to offline, and
    	// any unlisted code also stays offline through the default above.
    	switch(cppGetState()) {
    	case 0:
    	case 1:
    		state = State.StateOffline;
    		break;
    	case 2:
    		state = State.StateConnecting;
    		break;
    	case 3:
    		state = State.StateOnline;
    		break;
    	}
    	return state;
    }
    
    /**
     * This causes the DME Gateway to be ready to launch DME apps in response to a
     * DME launch request.
     */
    public void readyToHandleLaunch() {
    	cppReadyToHandleLaunch();
    }
    
    /**
     * This causes the DME Gateway to cancel readiness for any pending or ongoing launches.
     */
    public void notReadyToHandleLaunch() {
    	cppNotReadyToHandleLaunch();
    }
    
    /**
     * Get Connection Info Response, for internal use only
     * @param connectionInfoResponse the connection info
     */
    public void getConnectionInfoResponse(String connectionInfoResponse) {
    	cppGetConnectionInfoResponse(connectionInfoResponse);
    }
    
    /**
     * Get Credentials Response, for internal use only
     */
    public void getCredentialsResponse(String username, String pin, 
    		String kdf, String pwhash, String pkcs7sig) {
    	cppGetCredentialsResponse(username, pin, kdf, pwhash, pkcs7sig);
    }
    
    /**
     * Get Credentials Response, canceled by user
     */
    public void getCredentialsResponseCanceled() {
    	cppGetCredentialsResponseCancled();
    }
    
    /**
     * Launch Response Running
     * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
     */
    public void launchResponseRunning(String launchId) {
    	cppLaunchResponseRunning(launchId);
    }
    
    /**
     * Launch Response Failed
     * @param launchId the DME Launch ID uniquely identifying this dynamic app instance 
     */
    public void launchResponseFailed(String launchId, String errorCode) {
    	cppLaunchResponseFailed(launchId, errorCode);
    }
    
    /**
     * Launch Is Active
     * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
     */
    public void launchIsActive(String launchId) {
    	cppLaunchIsActive(launchId);
    }
    
    /**
     * Launch Is Inactive
     * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
     */
    public void launchIsDeactive(String launchId) {
    	cppLaunchIsDeactive(launchId);
    }
    
    /**
     * Launch Terminate
     *  @param launchId the DME Launch ID uniquely identifying this dynamic app instance
     *  @param reason an application defined reason for the termination
     */
    public void launchTerminate(String launchId, String reason) {
    	cppLaunchTerminate(launchId, reason);
    }

    /**
     * This tells the DME Gateway network stack that this application wants to autolaunch a
     * link browser
     */
    public void shouldAutolaunchLinkBrowser() {
        cppShouldAutolaunchLinkBrowser();
    }

    /**
     * Inform ECSL that the launch has been closed and remove any data the app may
     * have stored during the lifetime of the app.
     */
    public void launchReset() {
    	// Browser state is cleared before the native reset, so the clear-cache flag is queried
    	// from the ECSL before it resets the launch.
    	clearBrowserLeftovers();
    	cppLaunchReset();
    }
    
	/**
	 * Execute a command (proxied by the ECSL).
	 * 
	 * @param launchId the launch the command belongs to
	 * @param service the name of the service invoked
	 * @param args JSON array with parameters, passed on as a string
	 */
	public void executeAsync(String launchId, String service, String action,
			JSONArray args, String callbackId) {
		// The JSON array is passed to native code as its string form, so args must not be null.
		cppExecuteAsync(launchId, service, action, args.toString(), callbackId);	
	}
	
	/**
	 * Clear all internal data structures before exiting
	 */
	public void clearAll() {
		cppClearAll();
	}
	
	/**
	 * Provide platform information to ECSL 
	 * @param platformInfoResponse the platform info in JSON format
	 */
	public void getPlatformInfoResponse(String platformInfoResponse) {
		cppPlaformInfoResponse(platformInfoResponse);
	}
	
	/**
	 * DME notification: command progress begin
	 * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
	 * @param commandId the command id
	 */
	public void commandProgressBegin(String launchId, String commandId) {
		cppCommandProgressBegin(launchId, commandId);
	}
	
	/**
	 * DME notification
     * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
	 */
	public void commandProgressCancel(String launchId) {
		cppCommandProgressCancel(launchId);
	}
	
	/**
	 * Start the async download.
	 * @param url
	 * @return the download id
	 */
	public int downloadStart(String url) {
		Log.v(TAG, "downloadStart url:"+url);
		return cppDownloadStart(url);
	}
	
	/**
	 * Start an async download in the ECSL. 
	 * @param url the url to download
	 * @param mimeTypesAsString the CSV containing the mime-types.
	 */
	public void downloadStartWithMimetypes(String url, String mimeTypesAsString) {
		Log.v(TAG, "downloadStartWithMimetypes url:"+url+" mimeTypesAsString:"+mimeTypesAsString);
		// The download id returned by the native start is dropped here, unlike in downloadStart.
		cppDownloadStartWithHead(url, mimeTypesAsString);
	}
	
	/**
	 * Cancel an async download in the ECSL. 
	 * @param downloadId the id of the download
	 */
	public void downloadCancel(int downloadId) {
		cppDownloadCancel(downloadId);
	}
	
	/**
	 * Set the filename to use for the file.
	 * @param downloadId
	 * @param filename
	 */
	public void downloadSetFilename(int downloadId, String filename) {
		cppDownloadSetFilename(downloadId, filename);
	}
	
	/**
	 * Prepare and get the file path of the download.
	 * @param launchId the DME Launch ID uniquely identifying this dynamic app instance
	 * @param downloadId the download id from download
	 * @return the file path of the download
	 */
    public String downloadPrepareAndGetFilepath(String launchId, int downloadId) {
		Log.v(TAG, "downloadPrepareAndGetUrl launchId:"+launchId+" downloadId:"+downloadId);
        return cppDownloadPrepareAndGetFilepath(launchId, downloadId);
    }
	
    /**
     * Set a user agent.
     * @param userAgent the user agent supplied by the browser engine
     * @param appVersion the version number of the application
     */
    public void setUserAgent(String userAgent, String appVersion) {
    	cppSetUserAgent(userAgent, appVersion);
    }
    
    /**
     * Clear browser leftovers as result of app interactions
     */
    private void clearBrowserLeftovers() {
    	// First check whether we should remove stuff
    	boolean disable = cppGetDisableClearCacheInfo();
    	// The ECSL can disable the clean-up. In that case nothing is removed, not even cookies.
    	if (disable) {
    		Log.w(TAG,"clearBrowserLeftovers disabled");
    		return;
    	}
    	
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies are removed first. If the file clean-up below fails, the cookies are still
			// gone.
			cookieManager.removeAllCookies();
			Log.i(TAG,"clearBrowserLeftovers");
			File f = new File(globalApplicationRoot+"/app_webview");

			// listFiles returns null for a missing folder or a non-directory. Such a folder is
			// skipped and the clean-up continues with the next one.
			File[] list = f.listFiles();
			if (list != null) for(File rmf:list) deleteFilesRecursive(rmf);
			
			f = new File(globalApplicationRoot+"/app_database");
			list = f.listFiles();
			if (list != null) for(File rmf:list) deleteFilesRecursive(rmf);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Only regular files are deleted. Directories are walked but left in place, so the folder tree
     * stays behind, empty.
     */
    private void deleteFilesRecursive(File f) {
    	if (f.isDirectory()) {
    		File[] list = f.listFiles();
    		// A null listing from a nested directory throws here and is caught by the caller's
    		// catch block, which stops the rest of the clean-up.
    		for(File rmf:list) deleteFilesRecursive(rmf);
    	}
    	if (f.isFile()) {
    		Log.i(TAG,"clearBrowserLeftovers "+f.getAbsolutePath());
    		f.delete();
    	}
    }
    
    /**
     * Add a favourite
     * @param title
     * @param url
     * @param tag
     */
    public void addFavourite(String title, String url, String tag) {
    	cppAddFavourite(title, url, tag);
    }
    
    /**
     * Remove a favourite
     * @param tag
     */
    public void removeFavourite(String tag) {
    	cppRemoveFavourite(tag);
    }

	/**
	 * The ordinals do not match the native state codes. Convert only through getState.
	 */
	public enum State {
		StateConnecting, 
		StateOnline, 
		StateOffline
	}

	/* DME uses the cpp objects */
	private native String cppGetVersion();
	private native void cppInit(String dataRoot, boolean debugMode);
	private native void cppSetApplicationRoot(String applicationRoot);
	private native void cppAsyncStart();
	private native void cppAsyncStop();
	private native void cppLaunchReset();
	private native int cppGetState();
	private native void cppReadyToHandleLaunch();
	private native void cppNotReadyToHandleLaunch();
	private native void cppRemoveFavourite(String tag);
	private native void cppAddFavourite(String title, String url, String tag);
	private native void cppGetConnectionInfoResponse(String connectionInfoResponse);
	private native void cppGetCredentialsResponse(String username, String pin, 
			String kdf, String pwhash, String pkcs7sig);
	private native void cppGetCredentialsResponseCancled();
	private native void cppLaunchResponseRunning(String launchId);
	private native void cppLaunchResponseFailed(String launchId, String errorCode);
	private native void cppLaunchIsActive(String launchId);
	private native void cppLaunchIsDeactive(String launchId);
	private native void cppLaunchTerminate(String launchId, String reason);
	private native void cppExecuteAsync(String launchId, String service, String action,
			String args, String callbackId);
	private native void cppClearAll();
	private native void cppPlaformInfoResponse(String platformInfoResponse);
	private native void cppSetUserAgent(String userAgent, String appVersion);
	private native void cppCommandProgressBegin(String launchId, String commandId);
	private native void cppCommandProgressCancel(String launchId);
	private native int cppDownloadStart(String url);
	private native int cppDownloadStartWithHead(String url, String mimeTypesAsString);
	private native void cppDownloadCancel(int downloadId);
	private native void cppDownloadSetFilename(int downloadId, String filename);
	private native String cppDownloadPrepareAndGetFilepath(String launchId, int downloadId);
	private native boolean cppGetDisableClearCacheInfo();
	
    public native void cppShouldAutolaunchLinkBrowser();
    
    // --- Secure filesystem methods
	private native int cppSecureFSFileOpen(String url, int aMode) throws SecureFSException;
	private native int cppSecureFSFileClose(int aHandle) throws SecureFSException;
	private native int cppSecureFSFileRead(int aHandle, byte[] aBuffer, int aSize) throws SecureFSException;
	private native int cppSecureFSFileWrite(int aHandle, byte[] aBuffer, int aSize) throws SecureFSException;
	private native int cppSecureFSFileSeek(int aHandle, int aOffset, int aMode) throws SecureFSException;
	private native int cppSecureFSFileSize(int aHandle) throws SecureFSException;
	private native void cppSecureFSFileFlush(int aHandle) throws SecureFSException;
	private native void cppSecureFSFileTruncate(int aHandle, int aLength) throws SecureFSException;
	private native String cppSecureFSFileGetProperties(String aJsonExtendableUrl) throws SecureFSException;
	private native boolean cppSecureFSFileExists(String aPath) throws SecureFSException;
	private native boolean cppSecureFSFileCopy(String aPath, String aDestination) throws SecureFSException;
	private native boolean cppSecureFSFileDelete(String aPath) throws SecureFSException;
	private native boolean cppSecureFSFolderDelete(String aPath) throws SecureFSException;
	private native String cppSecureFSGetSecurePath() throws SecureFSException;
	private native String cppSecureFSGetSecurePathPublic() throws SecureFSException;
	private native boolean cppSecureFSIsSecurePath(String aPath) throws SecureFSException;
	private native String cppSecureFSEntries(String aPath) throws SecureFSException;
	private native String cppSecureFSGetTmpFileName(String launchId, String apiName) throws SecureFSException;
	private native void cppSecureFSCopyFileFromSecureStorage(String newPath,
			String path2) throws SecureFSException;
	private native void cppSecureFSCopyFileToSecureStorage(String oldPath, String filename, String destinationName) throws SecureFSException;
	private native void cppSecureFSMoveFileToSecureStorage(String oldPath, String filename, String destinationName) throws SecureFSException;
	private native void cppSecureFSCreateDirectory(String aPath) throws SecureFSException;
	
	/* ECSL uses the call back objects */

	private void cppAppClientTrafficLaunchCommand(String launchId, GatewayClientCommand command) {
		// Asynchronous notifications from the ECSL run one at a time on a single worker thread, so
		// they reach the callback in submit order. The callback is checked when the task runs, not
		// when it is submitted. A task queued before resetCallback is skipped if the callback is
		// null by then.
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.launchRequest(command);
				}
			}
		});
	}
	
	private void cppAppClientTrafficLaunchCommandTerminate(String launchId) {
		execService.submit(new Runnable() {
				
				public void run() {
					if (gatewayClientApiCallback != null) {
						gatewayClientApiCallback.launchTerminateRequest(launchId);
					}
				}
			});
	}
	
	private void cppGetCredentialsRequest() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.getCredentialsRequest();
				}
			}
		});
	}
	
	/**
	 * This is called synchronously by the ECSL. Without a callback it returns an empty string
	 * instead of asking the application.
	 */
	private String cppGetEncryptionKey() {
		synchronized (this) {
			if (gatewayClientApiCallback == null) {
				return "";
			} else {
				return gatewayClientApiCallback.getEncryptionKey();
			}
		}
	}
	
	private void cppAppClientError(int error) {
	}
	
	private void cppGetConnectionInfoRequest() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.getConnectionInfoRequest();
				}
			}
		});
	}
	
	private void cppGetPlatformInfoRequest() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.getPlatformInfoRequest();
				}
			}
		});
	}

	/**
	 * This is synchronous, like the encryption key. Without a callback every resource is reported
	 * as absent.
	 */
	private boolean cppResourceLoaderExists(String resource) {
		synchronized (this) {
			if (gatewayClientApiCallback != null) {
				return gatewayClientApiCallback.resourceExists(resource);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Without a callback the native side receives null instead of resource bytes.
	 */
	private byte[] cppResourceLoaderRead(String resource) {
		synchronized (this) {
			if (gatewayClientApiCallback != null) {
				return gatewayClientApiCallback.resourceLoad(resource);
			} else {
				return null;
			}
		}
	}

	private void cppAppClientEventConnecting() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.eventConnecting();
				}
			}
		});
	}


	private void cppAppClientEventOnline() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.eventOnline();
				}
			}
		});
	}


	private void cppAppClientEventOffline() {
		execService.submit(new Runnable() {
			
			public void run() {
				if (gatewayClientApiCallback != null) {
					gatewayClientApiCallback.eventOffline();
				}
			}
		});
	}

	private void cppAppClientEventUnableToConnect() {
	}

	/* The following internal calls are needed by the ECSL to be implemented in Java */
	private boolean cppIsNetworkAvailable() {
		// the network is always reported as available
		return true;
	}
	
	/** Open a file. Simulates posix file open(2).
	 * 
	 * @param filename a URL
	 * @param mode file open mode OR'd together from available open file mode.
	 * @return a handle id if successful, otherwise -1
	 */
	public int fileOpen(String filename, int mode) {
		try {
			Log.i(TAG, "fileOpen name:" + filename + " aMode:" + mode);
			// The mode bits are translated from the Java flags to the ECSL flags. Read-only is
			// only set when mode is exactly 0, because PMODE_READ_ONLY has no bit to test.
			// Example: PMODE_WRITE_ONLY | PMODE_TRUNC = 513 becomes CMODE_WRITE_ONLY | CMODE_CREAT
			// | CMODE_TRUNC = 0x1A. PMODE_READ_WRITE | PMODE_CREAT = 66 becomes 0x000C.
			int cMode = 0;
			if (mode == PMODE_READ_ONLY) {
				cMode |= CMODE_READ_ONLY;
			}
			
			if ((mode & PMODE_WRITE_ONLY) != 0){
				// Write-only always adds create, so opening a missing file for writing creates it
				// even without PMODE_CREAT.
				cMode |= CMODE_WRITE_ONLY;
				cMode |= CMODE_CREAT;
			}
				
			if ((mode & PMODE_READ_WRITE) != 0)	{
				cMode |= CMODE_READ_WRITE;
			}

			// PMODE_CREAT alone (64) gives only CMODE_CREAT (0x0008), with no read or write flag.
			if ((mode & PMODE_CREAT) != 0) {
				cMode |= CMODE_CREAT;
			}
				
			if ((mode & PMODE_TRUNC) != 0) {
				cMode |= CMODE_TRUNC;
			}
				
			Log.i(TAG, "fileOpen name:" + filename + " cmode:" + cMode);

			// A native failure surfaces as SecureFSException and becomes -1. Any value the native
			// call returns is passed through unchanged.
			return cppSecureFSFileOpen(filename, cMode);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		} 
		
		return -1;
	}

	/** Close a file. Simulates the behaviour of posix close(2) without the return value
	 * 
	 * @param handle a file handle as returned by fileOpen
	 * @return true if close was succesful, otherwise false
	 */
	public boolean fileClose(int handle) {
		try {
			// The native return value is ignored. Success means only that no exception was thrown.
			cppSecureFSFileClose(handle);
			return true;
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}

	/** Read from a file. Simulates the behaviour of posix read(2)
	 * 
	 * @param handle a file handle as returned by fileOpen
	 * @param buffer the buffer to place the read bytes
	 * @param size number of bytes to read
	 * @return the number of bytes read successfully, or -1 on error.
	 */
	public int fileRead(int handle, byte[] buffer, int size)  {
		try {
			// The native count is passed through. -1 here means an exception, not end of file.
			return cppSecureFSFileRead(handle, buffer, size);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		return -1;
	}

	/** Write to a file. Simulates the behaviour of posix write(2) 
	 * 
	 * @param handle a file handle as returned by fileOpen
	 * @param buffer the buffer containing the bytes to write
	 * @param size 
	 * @return number of bytes written successfully, or -1 on error.
	 */
	public int fileWrite(int handle, byte[] buffer, int size) {
		try {
			return cppSecureFSFileWrite(handle, buffer, size);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		return -1;
	}

	/**
	 * @param handle a file handle as returned by fileOpen
	 * @param offset offset into the file
	 * @param whence reference position in a file. One of the following:
	 * 		PMODE_SEEK_SET: Seek relative to beginning of file
	 * 		PMODE_SEEK_END: Seek relative to end of file
	 *  	PMODE_SEEK_CUR: Seek relative to current position
	 * @return the result of the seek, or -1 on error
	 */
	public int fileSeek(int handle, int offset, int whence) {
		// A whence value other than PMODE_SEEK_CUR or PMODE_SEEK_END falls back to seeking from
		// the beginning.
		int cmode = CMODE_SEEK_SET;
		switch (whence){
			case PMODE_SEEK_CUR:
				cmode = CMODE_SEEK_CUR;
				break;
			case PMODE_SEEK_END:
				cmode = CMODE_SEEK_END;
				break;
		}
		
		try {
			return cppSecureFSFileSeek(handle, offset, cmode);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		return -1;
	}

	/** Get the size of a file.
	 * 
	 * @param handle file handle obtained with fileOpen. Will only work with a file handle
	 * @return the size of the file, or -1 if an error occurs
	 */
	public int fileSize(int handle) {
		try {
			return cppSecureFSFileSize(handle);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return -1;
	}


	/** Flush cached file data to physical storage
	 * @param handle file handle obtained with fileOpen
	 * @return true if the operation succeeded, else false.
	 */
	public boolean fileFlush(int handle) {
		try {
			cppSecureFSFileFlush(handle);
			return true;
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}

	/** truncate a file. Attempts to set the size of the file
	 * 
	 * @param handle file handle obtained with fileOpen
	 * @param size - new size of the file.
	 * @return true if the operation succeeded, else false.
	 */
	public boolean fileTruncate(int handle, int size) {
		try {
			cppSecureFSFileTruncate(handle, size);
			return true;
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}

	/**
	 * Returns the native JSON string as is, or null on a native error.
	 */
	public String getFilePropertiesJSON(String extendedURL) {
		try {
			return cppSecureFSFileGetProperties(extendedURL);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}

		return null;
	}

	/**
	 * Parses the JSON array from cppSecureFSEntries and reads each object's name field. Any native
	 * or parse error gives an empty array rather than null.
	 */
	public String[] getDirectoryListing(String url) {
		try {
			JSONArray jarr = new JSONArray(cppSecureFSEntries(url));
			String[] ar = new String[jarr.length()];
			for (int i = 0; i < jarr.length(); i++) {
				ar[i] = jarr.getJSONObject(i).getString("name");
			}

			return ar;
		} catch (SecureFSException sfe) {
			Log.e(TAG, "" + sfe);
		} catch (JSONException je) {
			Log.e(TAG, "" + je);
		}

		return new String[0];
	}

	/**
	 * Returns null when the native call fails, so callers must handle null.
	 */
	public String getSecurePath() {
		try {
			return cppSecureFSGetSecurePath();
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}

		return null;
	}

	public String getSecurePathPublic() {
		try {
			return cppSecureFSGetSecurePathPublic();
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}

		return null;
	}

	/**
	 * A native error is reported as "not a secure path".
	 */
	public boolean isSecurePath(String url) {
		try {
			return cppSecureFSIsSecurePath(url);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}

		return false;
	}
	
	/**
	 * A native error and a failed copy both return false and cannot be told apart.
	 */
	public boolean fileCopy(String oldPath, String newPath) {
		try {
			return cppSecureFSFileCopy(oldPath, newPath);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}
	
	public boolean fileDelete(String extendableURL) {
		try {
			return cppSecureFSFileDelete(extendableURL);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}

	public boolean folderDelete(String extendableURL) {
		try {
			return cppSecureFSFolderDelete(extendableURL);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}
	
	public boolean fileExists(String path) {
		try {
			return cppSecureFSFileExists(path);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return false;
	}

	/**
	 * The plugin must not be null. Its DME launch id selects the launch the temporary name belongs
	 * to.
	 */
	public String getTmpFileName(Plugin plugin, String functionName) {
		try {
			return cppSecureFSGetTmpFileName(plugin.getDmeLaunchId(), functionName);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
		return null;
	}

	/**
	 * Errors are only logged, so the caller gets no sign that the move failed.
	 */
	public void moveFileToSecureStorage(String oldPath, String filename, String destinationName) {
		try {
			cppSecureFSMoveFileToSecureStorage(oldPath, filename, destinationName);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
		
	}
	
	public void copyFileToSecureStorage(String oldPath, String filename, String destinationName) {
		try {
			cppSecureFSCopyFileToSecureStorage(oldPath, filename, destinationName);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
	}
	
	public void copyFileFromSecureStorage(String oldPath, String destinationName) {
		try {
			cppSecureFSCopyFileFromSecureStorage(oldPath, destinationName);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
	}

	/**
	 * Errors are only logged, so the caller cannot tell whether the directory exists afterwards.
	 */
	public void createDirectory(String path) {
		try {
			cppSecureFSCreateDirectory(path);
		} catch (SecureFSException sfe) {
			Log.e(TAG,""+sfe);
		}
	}
}
