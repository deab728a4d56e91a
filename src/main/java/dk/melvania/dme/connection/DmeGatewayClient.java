/*
 * Bridges the app to a GatewayClient library instance: a lazily created singleton starts the
 * client once external storage is available, registers itself as the client's callback, and
 * answers its requests for connection info, credentials, platform tags, bundled assets and email
 * actions. A DmeWebActivity registers itself, which tells the client it is ready to handle
 * launches. Launch requests then reach that activity's web view through its UI thread, and
 * unregistering resets the launch state. Status text from connection events goes to the registered
 * activity's title. The interface callbacks assume loginToGOn has already created gatewayClient.
 */
package dk.melvania.dme.connection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.csl.GatewayClientCommand;
import dk.melvania.dme.csl.GatewayClientInterface;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.security.DSASignature;
import dk.melvania.dme.security.SignatureParams;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;
import dk.melvania.webbrowser.DmeWebActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DmeGatewayClient implements GatewayClientInterface
{
  private static String TAG = "DmeGatewayClient";

  /**
   * Null until loginToGOn finds external storage. Logout, finalize and the register/unregister
   * methods check it before use, while the interface callbacks do not.
   */
  private GatewayClient gatewayClient = null;
  /**
   * The activity currently showing the app box, set by registerWebActivity and cleared by
   * unregisterWebActivity. UI-thread runnables re-check it because it may be cleared before they
   * run.
   */
  private DmeWebActivity webActivity = null;

  // -----------------------------------------------------------------------------------

  private static DmeGatewayClient instance = null;

  /**
   * Private so that getInstance is the only way to obtain the object.
   */
  private DmeGatewayClient()
  {
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances. The first call
   * creates the object and later calls return that same object.
   */
  public static synchronized DmeGatewayClient getInstance()
  {
    if (instance == null)
      instance = new DmeGatewayClient();

    return instance;
  }

  /**
   * Points the library at the app's data root (the parent of the files directory) and the external
   * storage path. It then creates the client with this object as its callback and records the
   * client's version in DmeBuildInfo.CSL_VERSION. Without external storage it only shows a toast,
   * and gatewayClient stays null.
   */
  public void loginToGOn()
  {
    String rootPath = GApp.instance.getFilesDir().getParent();
    File sdDir = FileUtil.getExternalDeviceStorageDir(true);

    if (sdDir != null)
    {
      GatewayClient.setApplicationRoot(rootPath, sdDir.getAbsolutePath());

      gatewayClient = GatewayClient.getInstance(this, false);

      DmeBuildInfo.CSL_VERSION = gatewayClient.getVersion();

      Log.i(TAG, "DMECSL Version " + gatewayClient.getVersion());
    }
    else
    {
      DmeToast.showToast(GApp.instance.getCurrentActivity(), "No SD Card mounted, cannot start DMECSL", true);
    }
  }

  /**
   * Clears the client's stored data. Does nothing if login never created the client.
   */
  public void logoutAndFlushGOnData()
  {
    if (gatewayClient != null)
    {
      gatewayClient.clearAll();
    }
  }

  /**
   * When this object is finalized, resets the client's callback so the client no longer refers to
   * this instance.
   */
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();

    if (gatewayClient != null)
    {
      gatewayClient.resetCallback();
    }
  }

  // -----------------------------------------------------------------------------------
  // App Box

  public void startAppBox(Context context, String launchURL)
  {
    // A non-empty launchURL becomes the intent's data URI. A null or empty URL starts the activity
    // without data.
    Intent intent = new Intent(context, DmeWebActivity.class);

    if (!StringUtil.isNullOrEmpty(launchURL))
    {
      intent.setData(Uri.parse(launchURL));
    }

    context.startActivity(intent);
  }

  /**
   * Does nothing when no activity is registered.
   */
  public void finishAppBox()
  {
    if (webActivity != null)
    {
      webActivity.finish();
    }
  }

  /**
   * The activity must be non-null because its intent is read right away. When the client exists,
   * shows the loading message and signals readiness, after which the client may call
   * launchRequest. Otherwise the title reports that the client is not started.
   */
  public void registerWebActivity(DmeWebActivity activity)
  {
    this.webActivity = activity;

    Intent intent = webActivity.getIntent();
    Uri data = intent.getData();

    if (gatewayClient != null)
    {
      this.setInfoText(GApp.instance.getResources().getString(R.string.LoadingMsg));
      gatewayClient.readyToHandleLaunch();
    }
    else
    {
      this.setInfoText("GatewayClient not started");
    }

  }

  /**
   * Clears the activity first so that pending UI runnables see null and skip their work. Then
   * tells the client it is no longer ready and resets its launch state.
   */
  public void unregisterWebActivity()
  {
    this.webActivity = null;

    if (gatewayClient != null)
    {
      gatewayClient.notReadyToHandleLaunch();
      gatewayClient.launchReset();
    }
  }

  /**
   * Posts the title update to the activity's UI thread and does nothing when no activity is
   * registered. The null check inside run is repeated because unregisterWebActivity may clear the
   * field between posting and running.
   */
  private void setInfoText(final String text)
  {
    if (webActivity != null)
    {
      webActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (webActivity != null)
            webActivity.setTitleText(text);
        }
      });
    }
  }

  // -----------------------------------------------------------------------------------
  // GatewayClientInterface

  @Override
  public void getConnectionInfoRequest()
  {
    // return connection data
    gatewayClient.getConnectionInfoResponse(G.instance.getSettings().getGeneral().getAppBoxPath().getValue());
  }

  /**
   * Answers with the current user's name, password and terminal id plus an optional device
   * signature. The signature and its time are computed only when stored signature params have both
   * a url and a deviceKey. Otherwise, or if loading or signing throws, both are sent as empty
   * strings.
   */
  @Override
  public void getCredentialsRequest()
  {
    String deviceSignature = "";
    String deviceSignatureTime = "";

    try
    {
      SignatureParams signatureParams = G.instance.getSignatureProvider().load();

      if (signatureParams != null)
      {
        if (!StringUtil.isNullOrEmpty(signatureParams.url) && !StringUtil.isNullOrEmpty(signatureParams.deviceKey))
        {
          // The same time value is signed and sent alongside the signature, so the two match.
          deviceSignatureTime = DSASignature.getSignatureTime();
          deviceSignature = DSASignature.getDeviceSignature(signatureParams.deviceKey, deviceSignatureTime);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // return credential data for currently logged in user
    gatewayClient.getCredentialsResponse(G.instance.getUser().getName(),
            G.instance.getUser().getPassword(),
            G.instance.getDevice().terminalId,
            deviceSignature,
            deviceSignatureTime);
  }

  @Override
  public void eventConnecting()
  {
    setInfoText(GApp.instance.getResources().getString(R.string.qtn_G_TXT_INFO_CONNECTING));
  }

  @Override
  public void eventOnline()
  {

  }

  @Override
  public void eventOffline()
  {
    setInfoText(GApp.instance.getResources().getString(R.string.OfflineMsg));
  }

  @Override
  public void launchRequest(final GatewayClientCommand cmd)
  {
    // report the launch as running, then show it in the web view on the UI thread
    gatewayClient.launchResponseRunning(cmd.getId());

    // With no registered activity the launch is still reported as running, but nothing is shown.
    if (this.webActivity != null)
    {
      webActivity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (webActivity != null)
            webActivity.showWebView(cmd);
        }
      });
    }
  }

  @Override
  public void launchTerminateRequest(String requestId)
  {

  }

  /**
   * Builds a comma-separated tag list from fixed names, the SDK level and at most one screen-size
   * tag. For example, SDK 28 on a normal-size screen gives "dme,android,sdk-28,screen-normal". A
   * size class other than the four checked adds no screen tag.
   */
  @Override
  public void getPlatformInfoRequest()
  {
    ArrayList<String> platformInfo = new ArrayList<>();

    platformInfo.add("dme");
    platformInfo.add("android");
    platformInfo.add("sdk-" + android.os.Build.VERSION.SDK_INT);

    // The mask isolates the size bits of screenLayout, so at most one of the four comparisons can
    // match.
    if ((GApp.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
      platformInfo.add("screen-small");

    if ((GApp.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
      platformInfo.add("screen-normal");

    if ((GApp.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
      platformInfo.add("screen-large");

    if ((GApp.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
      platformInfo.add("screen-xlarge");

    String s = "";
    for (String info : platformInfo)
    {
      // A comma is inserted only before the second and later entries, so the result has no leading
      // or trailing comma.
      if (s.length() > 0)
        s += ",";
      s += info;
    }

    gatewayClient.getPlatformInfoResponse(s);
  }

  @Override
  public String getEncryptionKey()
  {
    return G.instance.getEncryption().getDec();
  }

  /**
   * Looks for the path under the DMEStatic folder of the registered activity's assets and treats
   * it as present if the asset opens. Any exception, including one caused by having no registered
   * activity, returns false.
   */
  @Override
  public boolean resourceExists(String remotePath)
  {
    remotePath = "DMEStatic/" + remotePath;

    try
    {
      InputStream ins = webActivity.getAssets().open(remotePath);
      ins.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Reads the asset under DMEStatic into an array sized by the stream's available() count. Returns
   * null on any exception, including when no activity is registered.
   */
  @Override
  public byte[] resourceLoad(String remotePath)
  {
    byte[] data = null;

    remotePath = "DMEStatic/" + remotePath;

    try
    {
      InputStream ins = webActivity.getAssets().open(remotePath);

      data = new byte[ins.available()];
      ins.read(data);
      ins.close();

      return data;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  @Override
  public void sendEmail(JSONArray parameters)
  {
    processEmail(parameters, true);
  }

  @Override
  public void composeEmail(JSONArray parameters)
  {
    processEmail(parameters, false);
  }

  /**
   * Maps positional JSON entries to an Email: indices 0–4 hold recipients, cc, bcc, subject and
   * body, 5 holds importance, and 6 holds an array of secure attachment paths. Missing strings
   * become empty through optString.
   */
  private void processEmail(JSONArray parameters, boolean send)
  {
    Email email = new Email();
    email.recipients = parameters.optString(0);
    email.cc = parameters.optString(1);
    email.bcc = parameters.optString(2);
    email.subject = parameters.optString(3);
    email.body = parameters.optString(4);

    // Only 1 and 3 are copied. Any other value, including 0 for a missing entry, leaves the
    // Email's own importance unchanged.
    int importance = parameters.optInt(5);
    if (importance == 1)
    {
      email.importance = 1;

    }
    else if (importance == 3)
    {
      email.importance = 3;
    }

    JSONArray attachments = parameters.optJSONArray(6);
    // A missing or non-array entry at index 6 gives a count of zero, so no attachment list is set.
    int attCount = attachments != null ? attachments.length() : 0;
    if (attCount > 0)
    {

      List<Attachment> attachList = new ArrayList<>();
      for (int i = 0; i < attCount; i++)
      {
        String securePath = attachments.optString(i);
        try
        {
          // An IOException for any single path aborts the whole email by rethrowing it unchecked.
          attachList.add(Attachment.createAttachmentFromSecurePath(securePath, email.getDmeId(), 1));
        }
        catch (IOException e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
      }

      email.setAttachments(attachList);
    }

    // Sending passes the email to the email provider and invokes a command through the command
    // handler. Composing instead creates an EmailController for the email and opens
    // EmailComposerActivity from the current activity.
    if (send)
    {
      G.instance.getEmailProvider().sendEmail(email);
      G.instance.getCommandHandler().invokeCommandFromUI(2042, false);
    }
    else
    {
      new EmailController(email, 2029);

      Intent intent = new Intent(GApp.instance.getCurrentActivity(), EmailComposerActivity.class);
      GApp.instance.getCurrentActivity().startActivity(intent);

    }
  }

}
