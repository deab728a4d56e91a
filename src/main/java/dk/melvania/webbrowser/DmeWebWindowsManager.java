/*
 * Keeps the browser windows, one per command id, and tracks which one is selected and which is
 * home. showWebView hides the old selection, then either creates a window for a new id and loads
 * its first URL or reattaches the existing window with the new command. When a splash window is
 * showing, the first switch records the new id as homeId instead of hiding anything. Toolbar and
 * sidebar handlers act on the selected window's web view, and the home and back handlers return to
 * the home window or finish the app box through the gateway client once the home window is already
 * selected.
 */
package dk.melvania.webbrowser;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.csl.GatewayClientCommand;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;

public class DmeWebWindowsManager
{
	private DmeWebActivity webActivity;
	private LinearLayout activityLayout;
	/**
	 * Searched linearly by id; showWebView adds a window only when none has that id, so ids stay
	 * unique.
	 */
	private ArrayList<DmeWebWindow> windows = null;
	
	/**
	 * Both stay empty until the first showWebView; the home id is set only when leaving the splash
	 * screen.
	 */
	private String selectedId = "";
	private String homeId = "";
	private DmeWebWindow splashScreen;
	private boolean isSplashScreen;
	
	public DmeWebWindowsManager(DmeWebActivity webActivity)
	{
		this.webActivity = webActivity;
		// Inflated once and shared by every window, each of which looks up its widgets in it.
		activityLayout = (LinearLayout)this.webActivity.getLayoutInflater().inflate(R.layout.web_browser, null);
		
		windows = new ArrayList<DmeWebWindow>();
	}
	
	public DmeWebActivity getActivity()
	{
		return webActivity;
	}
	
	public LinearLayout getActivityLayout()
	{
		return activityLayout;
	}
	
	/**
	 * The splash window has no command and no web view and is not added to the list; while the
	 * flag is set, titles go to it.
	 */
	public void showSplashScreen()
	{
		splashScreen = new DmeWebWindow(this, null);
		splashScreen.showSplashScreen();
		
		isSplashScreen = true;
	}
	
	/**
	 * Only listed windows are torn down; the splash window never joins the list.
	 */
	public void finish()
	{
		for (DmeWebWindow window : windows)
		{
			window.removeWebView();
		}
	}
	
	/**
	 * A null command id becomes "", so it matches a window created under "".
	 */
	public void showWebView(GatewayClientCommand command)
	{
		hideOldSelectedWindow(StringUtil.nullToEmpty(command.getId()));
		
		selectedId = StringUtil.nullToEmpty(command.getId());
		
		DmeWebWindow window = getWindowById(selectedId);
		if (window == null)
		{
			window = new DmeWebWindow(this, command);
			window.createWebView(StringUtil.nullToEmpty(command.getId()));
			windows.add(window);
			
            // The intent URL takes precedence over the command URL, and only for the first window
            // created.
            if (windows.size() == 1 && webActivity.getIntent().getData() != null)
            {
            	window.loadUrl(webActivity.getIntent().getData().toString());
            }
            else
            {
            	window.loadUrl(command.getUrl());
            }            
		}
		else
		{
			// The existing window takes the new command before reattaching, so its chrome follows
			// it.
			window.updateCommand(command);
			window.showWindow();
		}
	}
	
	/**
	 * Switches only to a window that exists; with an unknown id the old window is still hidden and
	 * nothing is attached.
	 */
	public void showWebView(String commandId)
	{
		hideOldSelectedWindow(StringUtil.nullToEmpty(commandId));
		
		selectedId = StringUtil.nullToEmpty(commandId);
		
		DmeWebWindow window = getWindowById(selectedId);
		if (window != null)
		{
			window.showWindow();
		}		
	}
	
	/**
	 * The argument is the id being switched to; it becomes homeId only on the first switch after
	 * the splash screen, and the flag is cleared so this happens once.
	 */
	private void hideOldSelectedWindow(String homeId)
	{
		if (isSplashScreen)
		{
			isSplashScreen = false;
			this.homeId = homeId;
		}			
		else
		{
			DmeWebWindow window = getWindowById(selectedId);		
			if (window != null)
			{
				window.hideWindow();
			}
		}
	}
	
	public String getSelectedWindowId()
	{
		return selectedId;
	}
	
	/**
	 * Before any switch both ids are "", so this is true.
	 */
	private boolean isLaunchPad()
	{
		if (homeId.equals(selectedId)) return true;		
		return false;
	}
	
	public DmeWebWindow getWindowById(String id)
	{
		for (DmeWebWindow window : windows)
		{
			if (window.getId().equals(id)) return window;
		}
		return null;
	}
	
	public void onFinishAppBoxUI()
	{
	    if(webActivity != null) 
	    {
	    	webActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					DmeGatewayClient.getInstance().finishAppBox(); // this clears the current appbox from the view				
				}	    	
	    	});	        	
	    }
	}
	
	public void onHomeButtonEventUI(final boolean isFinishAppboxIfNeed)
	{
	    if(webActivity != null) 
	    {
	        webActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
				    // by default the function will finish AppBox if opened by AppBox or show homeId in the case showed by showWebView()
					onHomeButtonEvent(isFinishAppboxIfNeed);				}	        	
	        });
	    }	    
	}
	
	/**
	 * Away from splash and home, this returns to the home window; otherwise it finishes the app
	 * box only if asked.
	 */
	public void onHomeButtonEvent(boolean isFinishAppboxIfNeed)
	{
		if (!isSplashScreen && !isLaunchPad())
		{
			// home page
			showWebView(homeId);
		}
		else if (isFinishAppboxIfNeed)
		{
			// this clears the current appbox from the view
			DmeGatewayClient.getInstance().finishAppBox(); // if clicked, AppBox should be closed
		}
		else
		{
		    // do nothing otherwise
		}
	}

	/**
	 * Reloads the selected web view's start page, but only when neither the splash screen nor the
	 * home window is showing.
	 */
	public void onStartButtonEvent() // go to the startPage of the gateway
	{
        {
            if (!isSplashScreen && !isLaunchPad())
            {
                DmeWebWindow window = getWindowById(selectedId);
                if (window == null){ // check if current window exists
                    return;
                }
                DmeWebView web = window.getWebView();
                String homeUrl = web.getHomeUrl(); // load the startpage
                web.loadUrl(homeUrl);
            }
            else
            {
                // the top navigation buttons should not appear on the start page            
            }
        }
	}

	/**
	 * Reloads by loading the page's current URL again.
	 */
	public void onReloadButtonEvent()
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window == null){ // check if current window exists
			return;
		}
		DmeWebView web = window.getWebView();
		String url = web.getUrl();
		web.loadUrl(url);		
	}
	
	public void onStopButtonEvent() 
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window == null){ // check if current window exists
			return;
		}
		DmeWebView web = window.getWebView();
		
		// Ignore the action if web page has finished loading
		if (web.isLoading()){
			web.stopLoading();
		}
	}

	/**
	 * Order matters: the splash screen closes the app box, page history is tried next, then the
	 * home window closes the app box while any other window returns home.
	 */
	public void onBackButtonEvent()
	{
		if (isSplashScreen)
		{
			DmeGatewayClient.getInstance().finishAppBox(); // if clicked, AppBox should be closed
			return;
		}
		
		DmeWebWindow window = getWindowById(selectedId);		
		DmeWebView web = window != null ? getWindowById(selectedId).getWebView() : null;
		
		if (web != null && web.canGoBack())
		{
			web.goBack();
		}
		else
		{
			if(isLaunchPad()) {
				DmeGatewayClient.getInstance().finishAppBox(); // if clicked, AppBox should be closed
			}
			else {
				showWebView(homeId); // return to home page, NOT closing
			}
		}
	}
	
	public void onForwardButtonEvent()
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window == null){ // check if current window exists
			return;
		}
		DmeWebView web = window.getWebView();
		
		if (web.canGoForward())
		{			
			web.goForward();
		}		
	}

	/**
	 * Opens a name dialog prefilled with the page title; the favourite is saved with the command
	 * id, the entered name and the page URL.
	 */
	public void onFavoriteButtonEvent()
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window == null){ // check if current window exists
			return;
		}
		final DmeWebView web = window.getWebView();
		String title = web.getTitle();
		
		final Activity thisActivity = getActivity();
		G.instance.getUserNotification().displayEditDlg(thisActivity, 
				GApp.instance.getString(R.string.AddFavorite),
				title,
				"", new DmeOnClickListener()
				{
					@Override
					public void onClick(Object item, int which)
					{						
						EditText edit = (EditText)item;
						String title = edit.getText().toString();
						if (title.equals(""))
						{
							DmeToast.showToast(thisActivity, thisActivity.getString(R.string.qtn_filename_cannot_be_empty), true);
							// An empty name shows a toast and opens the dialog again.
							onFavoriteButtonEvent();
						}
						else
						{
							addFavorite(web.getGatewayClientCommandId(), title, web.getUrl());
						}
					}
				});
		
		
	}
	
	private void addFavorite(String commandId, String title, String url)
	{
		GatewayClient.getInstance().addFavourite(title, url, commandId);
	}
	
	/**
	 * Titles go to the splash window while it is showing, otherwise to the selected window if one
	 * exists.
	 */
	public void setCurrentWindowTitle(String title)
	{
		if (isSplashScreen)
		{
			splashScreen.setTitle(title);
		}
		else
		{
			DmeWebWindow window = getWindowById(selectedId);		
			if (window != null)
			{
				window.setTitle(title);
			}
		}
	}
	
	/**
	 * Both lifecycle calls reach only the selected window; hidden windows are not told.
	 */
	public void pause()
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window != null)
		{
			window.pause();
		}
	}

	public void resume()
	{
		DmeWebWindow window = getWindowById(selectedId);
		if (window != null)
		{
			window.resume();
		}
	}
}
