package dk.melvania.webbrowser;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.melvania.bridge.api.LOG;
import dk.melvania.dme.csl.GatewayClientCommand;

/**
 * Web view client of one AppBox window: lets the activity take the URLs it handles itself
 * (dmefile:// links open in the document viewer) and reports page starts and ends to the web
 * view, which updates the window's progress and navigation buttons.
 */
public class DmeWebViewClient extends WebViewClient
{
	private static final String TAG = "DmeWebViewClient";
	
	private DmeWebActivity webActivity;
	private GatewayClientCommand gatewayClientCommand;
	private DmeWebView webView = null;
	
	public DmeWebViewClient(DmeWebActivity webActivity, GatewayClientCommand command)
	{
		this.webActivity = webActivity;
		this.gatewayClientCommand = command;
	}
	
	public void setWebView(DmeWebView webView)
	{
		this.webView = webView;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		LOG.d(TAG, "launch " + gatewayClientCommand.getId() + " navigates to " + url);
		return webActivity.dmeHandleUrl(url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		if (webView != null)
		{
			webView.onLoadStateChanged(true);
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		if (webView != null)
		{
			webView.onLoadStateChanged(false);
		}
	}
}
