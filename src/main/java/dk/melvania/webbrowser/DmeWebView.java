package dk.melvania.webbrowser;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import dk.melvania.bridge.api.LOG;
import dk.melvania.bridge.api.Plugin;
import dk.melvania.bridge.api.PluginResult;
import dk.melvania.bridge.dme.PluginDME;
import dk.melvania.bridge.dme.PluginDMEPIM;
import dk.melvania.bridge.dme.PluginFile;
import dk.melvania.bridge.dme.PluginFileTransfer;
import dk.melvania.dme.G;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.csl.GatewayClientCommand;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The web view of one AppBox window. It shows the pages of one gateway launch, reports load
 * progress and titles to its window, hands downloads to the gateway client and carries the
 * JavaScript bridge through which the page calls the DME plugins.
 */
public class DmeWebView extends WebView
{
	private static final String TAG = "DmeWebView";
	
	/**
	 * Name of the JavaScript object of the bridge: the page calls
	 * dmeBridge.exec(service, action, argsJson, callbackId) and receives the plugin result as JSON.
	 */
	public static final String BRIDGE_NAME = "dmeBridge";
	
	/**
	 * The services of the bridge and the plugins that serve them.
	 */
	private static final Map<String, Class<? extends Plugin>> SERVICES = new LinkedHashMap<String, Class<? extends Plugin>>();
	static
	{
		SERVICES.put("dme", PluginDME.class);
		SERVICES.put("DME.PIM", PluginDMEPIM.class);
		SERVICES.put("file", PluginFile.class);
		SERVICES.put("filetransfer", PluginFileTransfer.class);
	}
	
	private DmeWebActivity webActivity;
	private DmeWebWindow window;
	private GatewayClientCommand gatewayClientCommand;
	
	private boolean isLoading = false;
	
	/**
	 * URL of the page shown, recorded on the UI thread for the bridge
	 */
	private volatile String pageUrl;
	
	/**
	 * Plugins created for this web view, by service
	 */
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	
	public DmeWebView(DmeWebActivity webActivity, DmeWebWindow window, GatewayClientCommand command, DmeWebViewClient webViewClient)
	{
		super(webActivity);
		
		this.webActivity = webActivity;
		this.window = window;
		this.gatewayClientCommand = command;
		
		setWebViewClient(webViewClient);
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				DmeWebView.this.window.updateLoadProgress();
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				if (isSelectedWindow())
				{
					DmeWebView.this.webActivity.setTitleText(title);
				}
			}
		});
		
		// Downloads are made by the gateway client into the secure storage
		setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				LOG.d(TAG, "download " + url + " (" + mimetype + ")");
				GatewayClient.getInstance().downloadStartWithMimetypes(url, mimetype);
			}
		});
	}
	
	public void updateCommand(GatewayClientCommand command)
	{
		this.gatewayClientCommand = command;
		
		synchronized (plugins)
		{
			for (Plugin plugin : plugins.values())
			{
				plugin.setDmeLaunchId(getGatewayClientCommandId());
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setWebSettings()
	{
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		
		if (!G.instance.getSettings().getGeneral().getAppBoxHardwareAcceleration().getValue())
		{
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		
		addJavascriptInterface(new Bridge(), BRIDGE_NAME);
		
		GatewayClient.getInstance().setUserAgent(settings.getUserAgentString(), getAppVersion());
	}
	
	private String getAppVersion()
	{
		try
		{
			return webActivity.getPackageManager().getPackageInfo(webActivity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
	
	public boolean isLoading()
	{
		return isLoading;
	}
	
	/**
	 * Called by the web view client when a page starts or ends loading.
	 */
	void onLoadStateChanged(boolean isLoading)
	{
		this.isLoading = isLoading;
		pageUrl = getUrl();
		window.updateLoadProgress();
		// The navigation widgets are shared by all windows, so only the selected one updates them
		if (isSelectedWindow())
		{
			window.updateBrowserBar();
		}
	}
	
	@Override
	public void loadUrl(String url)
	{
		pageUrl = url;
		super.loadUrl(url);
	}
	
	/**
	 * The start page of the launch: the URL the gateway launched this window with.
	 */
	public String getHomeUrl()
	{
		return gatewayClientCommand.getUrl();
	}
	
	public String getGatewayClientCommandId()
	{
		return gatewayClientCommand.getId();
	}
	
	/**
	 * The window is shown again: the page runs and the gateway is told the launch is active.
	 */
	public void willEnterForeground()
	{
		onResume();
		GatewayClient.getInstance().launchIsActive(getGatewayClientCommandId());
	}
	
	/**
	 * The window is hidden: the page is paused and the gateway is told the launch is inactive.
	 */
	public void willEnterBackground()
	{
		onPause();
		GatewayClient.getInstance().launchIsDeactive(getGatewayClientCommandId());
	}
	
	private static String originOf(String url)
	{
		if (url == null)
		{
			return null;
		}
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null || uri.getHost() == null)
		{
			return null;
		}
		return uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase() + ":" + uri.getPort();
	}
	
	private boolean isSelectedWindow()
	{
		return window.getParent().getSelectedWindowId().equals(window.getId());
	}
	
	/**
	 * Returns the plugin of a service, created on first use for this web view's launch.
	 */
	private Plugin getPlugin(String service) throws ReflectiveOperationException
	{
		synchronized (plugins)
		{
			Plugin plugin = plugins.get(service);
			if (plugin == null)
			{
				Class<? extends Plugin> pluginClass = SERVICES.get(service);
				if (pluginClass == null)
				{
					return null;
				}
				plugin = pluginClass.getDeclaredConstructor().newInstance();
				plugin.setDmeLaunchId(getGatewayClientCommandId());
				plugins.put(service, plugin);
			}
			return plugin;
		}
	}
	
	/**
	 * Runs one call of the page on the plugin of its service.
	 */
	PluginResult exec(String service, String action, String args, String callbackId)
	{
		LOG.d(TAG, "exec " + service + "." + action + " callback " + callbackId);
		try
		{
			Plugin plugin = getPlugin(service);
			if (plugin == null)
			{
				return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, service);
			}
			return plugin.execute(action, new JSONArray(args == null || args.isEmpty() ? "[]" : args), callbackId);
		}
		catch (JSONException e)
		{
			return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		}
		catch (ReflectiveOperationException e)
		{
			return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, e.getMessage());
		}
	}
	
	/**
	 * The object the page reaches as {@link #BRIDGE_NAME}.
	 */
	class Bridge
	{
		@JavascriptInterface
		public String exec(String service, String action, String args, String callbackId)
		{
			String origin = originOf(pageUrl);
			if (origin == null || !origin.equals(originOf(getHomeUrl())))
			{
				return new PluginResult(PluginResult.Status.ERROR, "service not available from this page").toJSONString();
			}
			return DmeWebView.this.exec(service, action, args, callbackId).toJSONString();
		}
	}
}
