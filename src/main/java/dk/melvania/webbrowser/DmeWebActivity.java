package dk.melvania.webbrowser;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;

import dk.melvania.bridge.api.CordovaInterface;
import dk.melvania.bridge.api.IPlugin;
import dk.melvania.bridge.api.LOG;
import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.csl.GatewayClientCommand;
import dk.melvania.dme.renvaren.RenvarenViewer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class DmeWebActivity extends Activity implements CordovaInterface
{
	//
	// -- Members
	//
	/**
	 * Windows manager
	 */
	@SuppressWarnings("deprecation")
	private DmeWebWindowsManager windowsManager;

	/**
	 * Receivers to deregister
	 */
	private ArrayList<BroadcastReceiver> receivers = null;
	
	//
	// -- Overridable methods
	//
	
	@SuppressLint("NewApi")	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Returning here skips all setup below, which leaves windowsManager null; this is why the
		// lifecycle callbacks check it before use.
		if(G.instance.getStatus().moveToMainScreenIfCrashed(this)) return;
		
		// -------------------------------------------------------------------
		
		if(Build.VERSION.SDK_INT > 11) {
			
			// The action bar can be absent for the current theme, so it is hidden only when
			// present. On older releases the title is removed instead, which has to happen before
			// setContentView below.
			ActionBar actionBar = getActionBar();
			if(actionBar != null)
				actionBar.hide();
		}
		else this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// -------------------------------------------------------------------
		
		windowsManager = new DmeWebWindowsManager(this);
		
		// The splash screen is shown on the manager's layout before that layout becomes the
		// activity content.
		windowsManager.showSplashScreen();
		setContentView(windowsManager.getActivityLayout());
	
		// -------------------------------------------------------------------
		
		if(android.os.Build.VERSION.SDK_INT == 10)
		{
			// The platform CookieSyncManager needs createInstance before its getInstance can be
			// used, and here that happens only on API 10. The app's own webkit copy below is
			// created and started on every version.
			CookieSyncManager.createInstance(this);
		}
		
		dk.melvania.webkit.CookieSyncManager.createInstance(this);
		dk.melvania.webkit.CookieSyncManager.getInstance().startSync();		
		
		// -------------------------------------------------------------------
		
		DmeGatewayClient.getInstance().registerWebActivity(this);
		
		// -------------------------------------------------------------------
		
		DmeActivity.disallowScreenshots(this);
		
		// Raises the bridge logger to verbose for all later LOG calls.
		LOG.setLogLevel(Log.VERBOSE);
	}
	
    @Override
    protected void onResume()
    {
		super.onResume();
		
        // The activity is recorded as current in both onResume and onPause before the application
        // is notified.
        GApp.instance.setCurrentActivity(this);        
        GApp.instance.onActivityResume();
		
        if(windowsManager != null) windowsManager.resume();
    }

    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    protected void onPause()
    {
		super.onPause();
		
        GApp.instance.setCurrentActivity(this);        
        GApp.instance.onActivityPause();
		
        if(windowsManager != null) windowsManager.pause();
    }
    
    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
		super.onDestroy();

		// Destroy all windows
		if(windowsManager != null) windowsManager.finish();
		
		// -------------------------------------------------------------------
        
		DmeGatewayClient.getInstance().unregisterWebActivity();
		
        // -------------------------------------------------------------------
        
        if(this.receivers != null)
        {
			// Each remembered receiver is unregistered through the override below, which catches
			// failures, so one receiver that is already gone does not stop the rest of the loop.
			for (BroadcastReceiver recv : this.receivers)
			{
				this.unregisterReceiver(recv);
			}
        }
    }

    /**
     * Every receiver is recorded before it is passed to the platform, so onDestroy can release it.
     * The list is created lazily under the activity's lock. Registering the same receiver twice
     * stores it twice; the second unregister then throws, and that exception is swallowed below.
     */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
		// This only reflects receivers registered using this specific context.
		synchronized (this)
		{
			if (this.receivers == null)
			{
				this.receivers = new ArrayList<BroadcastReceiver>();
			}
			this.receivers.add(receiver);
		}
		
		return super.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {		
		try
		{
			// The platform throws IllegalArgumentException for a receiver that is not registered;
			// such exceptions are printed and ignored here.
			super.unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }    
    
	//
	// -- Static members
	//
	
    static{
        // Loads the native library ecsl once, when the class is first initialized and before any
        // instance exists.
        System.loadLibrary("ecsl");
    }
    
    //
    // -- Actions
    //
    
	/*
	 * Shows the web view for the passed command
	 */
	public void showWebView(final GatewayClientCommand c)
    {
        windowsManager.showWebView(c);
    }
    
    //
    // -- Button handlers
    //
	
    public void onHomeButton(View view)
    {
    	// The home handler passes true to the manager, unlike the other buttons, which pass no
    	// argument.
    	windowsManager.onHomeButtonEvent(true);
    }
    
    /**
     * Handles click events on start in the navigation bar.
     * 
     * @param view  The button that was clicked
     */
    public void onStartButton(View view)
    {
		windowsManager.onStartButtonEvent();
    }
    
    /**
     * Handles click events on reload in the navigation bar.
     * 
     * @param view  The button that was clicked
     */
    public void onReloadButton(View view)
    {
		windowsManager.onReloadButtonEvent();
    }
    
    /**
     * Handles click events on stop in the navigation bar.
     * 
     * @param view  The button that was clicked
     */
    public void onStopButton(View view)
    {
		windowsManager.onStopButtonEvent();
    }
    
    /**
     * Back button event.
     * 
     * @param view  The button that was clicked
     */
    public void onBackButton(View view)
    {
		windowsManager.onBackButtonEvent();
    }
    
    /**
     * Forward button event.
     * 
     * @param view  The button that was clicked
     */
    public void onForwardButton(View view)
    {
		windowsManager.onForwardButtonEvent();
    }
    
    /**
     * Favorite button event
     * 
     * @param view
     */
    public void onFavoriteButton(View view)
    {
		windowsManager.onFavoriteButtonEvent();
    }
    
    public void onActionBarMenuClick(View view)
    {
    	// Opens the options menu in response to a click on the action bar menu view.
    	this.openOptionsMenu();
    }
    
    public void setTitleText(String title)
    {
    	windowsManager.setCurrentWindowTitle(title);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			onBackButton(null);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the release of the back key is intercepted, and it is consumed. The press and every
		// other key go to the default dispatch unchanged.
		if((KeyEvent.ACTION_UP == event.getAction()) && (KeyEvent.KEYCODE_BACK == event.getKeyCode()))
		{
			onBackButton(null);
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}	
	
	
    //-------------- Renvaren integration ----------------//
	
	private IPlugin activityCallback;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards each result to the plugin stored by the most recent
		// startActivityForResult(IPlugin, ...) call. If two plugins start activities in turn, both
		// results go to the later plugin.
		activityCallback.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void startActivityForResult(IPlugin activityCallback, Intent intent, int requestCode)
	{
		// The plugin is stored before the activity starts so that onActivityResult can route the
		// result back to it.
		this.activityCallback = activityCallback; 
		this.startActivityForResult(intent, requestCode);
	}


	@Override
	public void cancelLoadUrl()
	{
		// pass
	}


	@Override
	public Activity getActivity()
	{
		// The activity itself serves plugins as both their Activity and their Context.
		return this;
	}


	@Override
	public Context getContext()
	{
		return this;
	}


	@Override
	public Object onMessage(String id, Object data)
	{
		// pass
		return null;
	}


	@Override
	public void setActivityResultCallback(IPlugin plugin)
	{
		// pass		
	}


	@Override
	public boolean dmeHandleUrl(String url)
	{
		if(url.startsWith("dmefile://")){
			
			File selectedFile = new File(URLDecoder.decode(url).substring("dmefile://".length()));
			// Opens the file in RenvarenViewer with editing and save-as enabled. Returning true
			// marks the URL as handled; false leaves it to default handling.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(selectedFile));
			intent.putExtra("editable", true);
			intent.putExtra("save_as_enabled", true);
			intent.setClass(getContext(), RenvarenViewer.class);
			startActivity(intent);
			
			return true;
		}
		else
		{
			// pass - allow for default
			return false;
		}
	}
}
