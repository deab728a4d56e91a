/*
 * Stand-in for the gateway client native library libecsl.so ("DME C Client Stub Library") that
 * dk.melvania.dme.csl.GatewayClient loads. A Robolectric shadow replaces GatewayClient's native
 * methods (register it in src/test/resources/robolectric.properties). It plays the gateway side
 * of the protocol the Java code expects:
 * - connecting: when the AppBox becomes ready to handle a launch, it asks the application for the
 *   connection info (the gateway entry point, an http URL), the platform info and the credentials,
 *   and goes online once the entry point accepts the user's name and password (Basic auth);
 * - launching: once online and ready, it launches the gateway's start page (the entry point) in
 *   a launch of its own, through the JNI callback cppAppClientTrafficLaunchCommand;
 * - it keeps the running launches (a terminated one is reported back), the user's favourites, the
 *   pages' plugin calls (the "dme" service's "launch" action launches the web app at the given
 *   URL) and the downloads, which it fetches with the user agent the application set;
 * - the secure file system is a folder "ecsl/secure" below the data root given to cppInit, with
 *   posix-like handles; files are kept as plain files (no encryption).
 */
package dk.melvania.stubs.natives;

import static org.robolectric.util.reflector.Reflector.reflector;

import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.csl.GatewayClientCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

@Implements(value = GatewayClient.class, isInAndroidSdk = false)
public class ShadowGatewayClient {

  public static final String LIBRARY_VERSION = "ecsl-standin 1.0";

  /** Native state codes as GatewayClient.getState() reads them. */
  public static final int STATE_OFFLINE = 0;
  public static final int STATE_CONNECTING = 2;
  public static final int STATE_ONLINE = 3;

  // C access modes and seek origins (see GatewayClient's CMODE_ constants)
  private static final int CMODE_WRITE_ONLY = 0x0002;
  private static final int CMODE_READ_WRITE = 0x0004;
  private static final int CMODE_CREAT = 0x0008;
  private static final int CMODE_TRUNC = 0x0010;
  private static final int CMODE_SEEK_CUR = 0x10004;
  private static final int CMODE_SEEK_END = 0x10005;

  @RealObject private GatewayClient realObject;

  private String dataRoot = "";

  private int state = STATE_OFFLINE;
  private String connectionInfo = "";
  private String userAgent = "";

  private boolean readyToHandleLaunch;
  private boolean autolaunchLinkBrowser;
  private int launchCounter;

  private final Set<String> runningLaunches = new LinkedHashSet<>();

  /** The user's favourites: tag -> {title, url} */
  private final Map<String, String[]> favourites = new LinkedHashMap<>();

  /** The plugin calls of the pages: {launchId, service, action, args, callbackId} */
  private final List<String[]> pluginCalls = new ArrayList<>();

  /** download id -> {url, mime types, file name} */
  private final Map<Integer, String[]> downloads = new LinkedHashMap<>();
  private int downloadCounter;

  private final Map<Integer, RandomAccessFile> openFiles = new HashMap<>();
  private int handleCounter;
  private int tmpFileCounter;

  // ----------------------------------------------------------------------------------------
  // Library and connection

  @Implementation
  protected synchronized String cppGetVersion() {
    return LIBRARY_VERSION;
  }

  @Implementation
  protected synchronized void cppInit(String dataRoot, boolean debugMode) {
    this.dataRoot = dataRoot == null ? "" : dataRoot;
    secureRoot().mkdirs();
    publicRoot().mkdirs();
  }

  @Implementation
  protected synchronized void cppAsyncStop() {
    goOffline();
  }

  @Implementation
  protected synchronized int cppGetState() {
    return state;
  }

  @Implementation
  protected synchronized void cppGetConnectionInfoResponse(String connectionInfoResponse) {
    connectionInfo = connectionInfoResponse == null ? "" : connectionInfoResponse.trim();
    callbacks().cppGetPlatformInfoRequest();
  }

  @Implementation
  protected synchronized void cppPlaformInfoResponse(String platformInfoResponse) {
    callbacks().cppGetCredentialsRequest();
  }

  @Implementation
  protected synchronized void cppGetCredentialsResponse(String username, String pin, String kdf, String pwhash,
      String pkcs7sig) {
    // the application sends user name, password, terminal id, device signature and its time
    if (isEmpty(username) || !signIn(username, pin)) {
      goOffline();
      return;
    }
    state = STATE_ONLINE;
    callbacks().cppAppClientEventOnline();
    if (readyToHandleLaunch) {
      launchStartPage();
    }
  }

  @Implementation
  protected synchronized void cppGetCredentialsResponseCancled() {
    goOffline();
  }

  @Implementation
  protected synchronized void cppClearAll() {
    closeAllFiles();
    deleteRecursive(secureRoot());
    deleteRecursive(publicRoot());
    secureRoot().mkdirs();
    publicRoot().mkdirs();
    downloads.clear();
    runningLaunches.clear();
    pluginCalls.clear();
    readyToHandleLaunch = false;
    autolaunchLinkBrowser = false;
    connectionInfo = "";
    state = STATE_OFFLINE;
  }

  // ----------------------------------------------------------------------------------------
  // Launches

  @Implementation
  protected synchronized void cppReadyToHandleLaunch() {
    readyToHandleLaunch = true;
    if (state == STATE_ONLINE) {
      launchStartPage();
    } else {
      connect();
    }
  }

  @Implementation
  protected synchronized void cppNotReadyToHandleLaunch() {
    readyToHandleLaunch = false;
  }

  @Implementation
  protected synchronized void cppShouldAutolaunchLinkBrowser() {
    autolaunchLinkBrowser = true;
  }

  @Implementation
  protected synchronized void cppLaunchResponseRunning(String launchId) {
    runningLaunches.add(launchId);
  }

  @Implementation
  protected synchronized void cppLaunchResponseFailed(String launchId, String errorCode) {
    runningLaunches.remove(launchId);
  }

  @Implementation
  protected synchronized void cppLaunchTerminate(String launchId, String reason) {
    if (runningLaunches.remove(launchId)) {
      callbacks().cppAppClientTrafficLaunchCommandTerminate(launchId);
    }
  }

  @Implementation
  protected synchronized void cppLaunchReset() {
    // the AppBox closed: its launches end and their temporary files go
    runningLaunches.clear();
    autolaunchLinkBrowser = false;
    deleteRecursive(new File(secureRoot(), "tmp"));
  }

  @Implementation
  protected synchronized void cppAddFavourite(String title, String url, String tag) {
    favourites.put(tag, new String[] {title, url});
  }

  /**
   * A plugin call of a page: kept as the gateway's services receive it. The "dme" service's
   * "launch" action (args [url]) launches that web app in a launch of its own.
   */
  @Implementation
  protected synchronized void cppExecuteAsync(String launchId, String service, String action, String args,
      String callbackId) {
    pluginCalls.add(new String[] {launchId, service, action, args, callbackId});
    if ("dme".equals(service) && "launch".equals(action) && state == STATE_ONLINE) {
      try {
        launch(new JSONArray(args).getString(0), GatewayClientCommand.SkinType.SkinTypeBrowser, true);
      } catch (JSONException e) {
        // not a launch the gateway knows
      }
    }
  }

  /** The favourites the gateway keeps: tag -> {title, url} */
  public synchronized Map<String, String[]> favourites() {
    return new LinkedHashMap<>(favourites);
  }

  /** The plugin calls the gateway received: {launchId, service, action, args, callbackId} */
  public synchronized List<String[]> pluginCalls() {
    return new ArrayList<>(pluginCalls);
  }

  @Implementation
  protected synchronized void cppSetUserAgent(String userAgent, String appVersion) {
    this.userAgent = userAgent;
  }

  // ----------------------------------------------------------------------------------------
  // Downloads

  @Implementation
  protected synchronized int cppDownloadStart(String url) {
    return addDownload(url, "");
  }

  @Implementation
  protected synchronized int cppDownloadStartWithHead(String url, String mimeTypesAsString) {
    return addDownload(url, mimeTypesAsString);
  }

  @Implementation
  protected synchronized void cppDownloadCancel(int downloadId) {
    downloads.remove(downloadId);
  }

  @Implementation
  protected synchronized void cppDownloadSetFilename(int downloadId, String filename) {
    String[] download = downloads.get(downloadId);
    if (download != null) {
      download[2] = filename;
    }
  }

  @Implementation
  protected synchronized String cppDownloadPrepareAndGetFilepath(String launchId, int downloadId) {
    String[] download = downloads.remove(downloadId);
    if (download == null) {
      return null;
    }
    String name = isEmpty(download[2]) ? new File(download[0]).getName() : download[2];
    File target = new File(new File(new File(secureRoot(), "downloads"), launchId), name);
    target.getParentFile().mkdirs();
    try {
      URLConnection connection = new URL(download[0]).openConnection();
      connection.setRequestProperty("User-Agent", userAgent);
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
        }
      }
      return target.getAbsolutePath();
    } catch (IOException e) {
      target.delete();
      return null;
    }
  }

  // ----------------------------------------------------------------------------------------
  // Secure file system

  @Implementation
  protected synchronized int cppSecureFSFileOpen(String url, int aMode) throws GatewayClient.SecureFSException {
    File file = resolve(url);
    boolean write = (aMode & (CMODE_WRITE_ONLY | CMODE_READ_WRITE | CMODE_CREAT)) != 0;
    if (!file.isFile() && (aMode & CMODE_CREAT) == 0) {
      throw new GatewayClient.SecureFSException("No such file: " + url);
    }
    try {
      if (write) {
        file.getParentFile().mkdirs();
      }
      RandomAccessFile raf = new RandomAccessFile(file, write ? "rw" : "r");
      if ((aMode & CMODE_TRUNC) != 0) {
        raf.setLength(0);
      }
      int handle = ++handleCounter;
      openFiles.put(handle, raf);
      return handle;
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized int cppSecureFSFileClose(int aHandle) throws GatewayClient.SecureFSException {
    RandomAccessFile raf = openFiles.remove(aHandle);
    if (raf == null) {
      throw new GatewayClient.SecureFSException("Bad handle " + aHandle);
    }
    try {
      raf.close();
      return 0;
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized int cppSecureFSFileRead(int aHandle, byte[] aBuffer, int aSize)
      throws GatewayClient.SecureFSException {
    try {
      int read = openFile(aHandle).read(aBuffer, 0, Math.min(aSize, aBuffer.length));
      return read < 0 ? 0 : read;
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized int cppSecureFSFileWrite(int aHandle, byte[] aBuffer, int aSize)
      throws GatewayClient.SecureFSException {
    try {
      int count = Math.min(aSize, aBuffer.length);
      openFile(aHandle).write(aBuffer, 0, count);
      return count;
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized int cppSecureFSFileSeek(int aHandle, int aOffset, int aMode)
      throws GatewayClient.SecureFSException {
    RandomAccessFile raf = openFile(aHandle);
    try {
      long base = aMode == CMODE_SEEK_CUR ? raf.getFilePointer()
          : aMode == CMODE_SEEK_END ? raf.length() : 0;
      long position = base + aOffset;
      if (position < 0) {
        throw new GatewayClient.SecureFSException("Invalid seek to " + position);
      }
      raf.seek(position);
      return (int) position;
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized int cppSecureFSFileSize(int aHandle) throws GatewayClient.SecureFSException {
    try {
      return (int) openFile(aHandle).length();
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized void cppSecureFSFileFlush(int aHandle) throws GatewayClient.SecureFSException {
    try {
      openFile(aHandle).getFD().sync();
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized void cppSecureFSFileTruncate(int aHandle, int aLength)
      throws GatewayClient.SecureFSException {
    try {
      openFile(aHandle).setLength(aLength);
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized String cppSecureFSFileGetProperties(String aJsonExtendableUrl)
      throws GatewayClient.SecureFSException {
    File file = resolve(aJsonExtendableUrl);
    if (!file.exists()) {
      throw new GatewayClient.SecureFSException("No such file: " + aJsonExtendableUrl);
    }
    try {
      JSONObject properties = new JSONObject();
      properties.put("name", file.getName());
      properties.put("fullPath", file.getAbsolutePath());
      properties.put("size", file.isFile() ? file.length() : 0);
      properties.put("lastModifiedDate", file.lastModified());
      properties.put("isDirectory", file.isDirectory());
      return properties.toString();
    } catch (JSONException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized boolean cppSecureFSFileExists(String aPath) throws GatewayClient.SecureFSException {
    return resolve(aPath).exists();
  }

  @Implementation
  protected synchronized boolean cppSecureFSFileCopy(String aPath, String aDestination)
      throws GatewayClient.SecureFSException {
    File source = resolve(aPath);
    if (!source.isFile()) {
      return false;
    }
    copy(source, resolve(aDestination));
    return true;
  }

  @Implementation
  protected synchronized boolean cppSecureFSFileDelete(String aPath) throws GatewayClient.SecureFSException {
    File file = resolve(aPath);
    return file.isFile() && file.delete();
  }

  @Implementation
  protected synchronized boolean cppSecureFSFolderDelete(String aPath) throws GatewayClient.SecureFSException {
    File folder = resolve(aPath);
    if (!folder.isDirectory()) {
      return false;
    }
    deleteRecursive(folder);
    return !folder.exists();
  }

  @Implementation
  protected synchronized String cppSecureFSGetSecurePath() throws GatewayClient.SecureFSException {
    return secureRoot().getAbsolutePath();
  }

  @Implementation
  protected synchronized String cppSecureFSGetSecurePathPublic() throws GatewayClient.SecureFSException {
    return publicRoot().getAbsolutePath();
  }

  @Implementation
  protected synchronized boolean cppSecureFSIsSecurePath(String aPath) throws GatewayClient.SecureFSException {
    try {
      String root = secureRoot().getCanonicalPath();
      String path = new File(aPath).getCanonicalPath();
      return path.equals(root) || path.startsWith(root + File.separator);
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized String cppSecureFSEntries(String aPath) throws GatewayClient.SecureFSException {
    File folder = resolve(aPath);
    String[] names = folder.list();
    if (names == null) {
      throw new GatewayClient.SecureFSException("Not a directory: " + aPath);
    }
    Arrays.sort(names);
    try {
      JSONArray entries = new JSONArray();
      for (String name : names) {
        JSONObject entry = new JSONObject();
        entry.put("name", name);
        entry.put("isDirectory", new File(folder, name).isDirectory());
        entries.put(entry);
      }
      return entries.toString();
    } catch (JSONException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  @Implementation
  protected synchronized String cppSecureFSGetTmpFileName(String launchId, String apiName)
      throws GatewayClient.SecureFSException {
    File folder = new File(new File(secureRoot(), "tmp"), isEmpty(launchId) ? "default" : launchId);
    folder.mkdirs();
    return new File(folder, apiName + "-" + (++tmpFileCounter) + ".tmp").getAbsolutePath();
  }

  @Implementation
  protected synchronized void cppSecureFSCopyFileFromSecureStorage(String newPath, String path2)
      throws GatewayClient.SecureFSException {
    // secure source -> plain destination
    File source = resolve(newPath);
    if (!source.isFile()) {
      throw new GatewayClient.SecureFSException("No such file: " + newPath);
    }
    copy(source, new File(path2));
  }

  @Implementation
  protected synchronized void cppSecureFSCopyFileToSecureStorage(String oldPath, String filename,
      String destinationName) throws GatewayClient.SecureFSException {
    File source = new File(oldPath);
    if (!source.isFile()) {
      throw new GatewayClient.SecureFSException("No such file: " + oldPath);
    }
    copy(source, secureTarget(filename, destinationName));
  }

  @Implementation
  protected synchronized void cppSecureFSMoveFileToSecureStorage(String oldPath, String filename,
      String destinationName) throws GatewayClient.SecureFSException {
    cppSecureFSCopyFileToSecureStorage(oldPath, filename, destinationName);
    new File(oldPath).delete();
  }

  @Implementation
  protected synchronized void cppSecureFSCreateDirectory(String aPath) throws GatewayClient.SecureFSException {
    File folder = resolve(aPath);
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new GatewayClient.SecureFSException("Cannot create " + aPath);
    }
  }

  // ----------------------------------------------------------------------------------------
  // Helpers

  private void connect() {
    if (state == STATE_CONNECTING) {
      return;
    }
    state = STATE_CONNECTING;
    callbacks().cppAppClientEventConnecting();
    callbacks().cppGetConnectionInfoRequest();
  }

  /** Signs the user in at the gateway: the entry point answers the user's Basic auth with 200. */
  private boolean signIn(String username, String password) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(connectionInfo).openConnection();
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
          .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
      int status = connection.getResponseCode();
      connection.disconnect();
      return status == HttpURLConnection.HTTP_OK;
    } catch (IOException e) {
      return false;
    }
  }

  private void goOffline() {
    state = STATE_OFFLINE;
    callbacks().cppAppClientEventOffline();
  }

  /**
   * Launches the gateway's start page: the link browser when the application asked for it (a
   * link opened from an email), otherwise the launch pad.
   */
  private void launchStartPage() {
    boolean linkBrowser = autolaunchLinkBrowser;
    autolaunchLinkBrowser = false;
    launch(connectionInfo, linkBrowser ? GatewayClientCommand.SkinType.SkinTypeBrowser
        : GatewayClientCommand.SkinType.SkinTypeHomeButton, linkBrowser);
  }

  private void launch(String url, GatewayClientCommand.SkinType skin, boolean enableAddFavourite) {
    String launchId = "launch-" + (++launchCounter);
    GatewayClientCommand command = new GatewayClientCommand(launchId, url, skin, enableAddFavourite, true);
    callbacks().cppAppClientTrafficLaunchCommand(launchId, command);
  }

  private int addDownload(String url, String mimeTypes) {
    int id = ++downloadCounter;
    downloads.put(id, new String[] {url, mimeTypes == null ? "" : mimeTypes, ""});
    return id;
  }

  private File secureRoot() {
    return new File(new File(dataRoot, "ecsl"), "secure");
  }

  private File publicRoot() {
    return new File(new File(dataRoot, "ecsl"), "public");
  }

  /** Absolute paths stay as they are, others are taken below the secure root. */
  private File resolve(String path) {
    if (path == null) {
      return secureRoot();
    }
    String plain = path.startsWith("file://") ? path.substring("file://".length()) : path;
    File file = new File(plain);
    return file.isAbsolute() ? file : new File(secureRoot(), plain);
  }

  private File secureTarget(String filename, String destinationName) {
    File folder = isEmpty(destinationName) ? secureRoot() : resolve(destinationName);
    return new File(folder, filename);
  }

  private RandomAccessFile openFile(int handle) throws GatewayClient.SecureFSException {
    RandomAccessFile raf = openFiles.get(handle);
    if (raf == null) {
      throw new GatewayClient.SecureFSException("Bad handle " + handle);
    }
    return raf;
  }

  private void copy(File source, File target) throws GatewayClient.SecureFSException {
    try {
      if (target.getParentFile() != null) {
        target.getParentFile().mkdirs();
      }
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new GatewayClient.SecureFSException(e.getMessage());
    }
  }

  private void closeAllFiles() {
    for (RandomAccessFile raf : openFiles.values()) {
      try {
        raf.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    openFiles.clear();
  }

  private static void deleteRecursive(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursive(child);
      }
    }
    file.delete();
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  private GatewayClientReflector callbacks() {
    return reflector(GatewayClientReflector.class, realObject);
  }

  /** The JNI callbacks of GatewayClient (private methods). */
  @ForType(GatewayClient.class)
  interface GatewayClientReflector {
    void cppAppClientTrafficLaunchCommand(String launchId, GatewayClientCommand command);

    void cppAppClientTrafficLaunchCommandTerminate(String launchId);

    void cppGetCredentialsRequest();

    void cppGetConnectionInfoRequest();

    void cppGetPlatformInfoRequest();

    void cppAppClientEventConnecting();

    void cppAppClientEventOnline();

    void cppAppClientEventOffline();
  }
}
