/*
 * Ties one browser tab's web view to the toolbar, progress bar, sidebar and overlay icons that
 * every window looks up in the manager's single inflated layout. The manager builds a window, then
 * createWebView makes and attaches its view; hideWindow and showWindow detach and reattach it when
 * another window is selected, and removeWebView tears it down. The command's skin type picks the
 * chrome: the browser skin shows the top bar with navigation, and any other skin shows the sidebar
 * instead. The isBrowserBar and isSideBar flags keep the last chosen layout so later progress and
 * icon updates know which widgets to use, and the methods ending in UI post their work to the
 * activity's UI thread.
 */
package dk.melvania.webbrowser;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.melvania.dme.csl.GatewayClientCommand;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.Timer;
import java.util.TimerTask;

import org.chromium.policy.CombinedPolicyProvider;

public class DmeWebWindow 
{
	/**
	 * Owner that supplies the activity, the shared layout and the selected window id.
	 */
	private DmeWebWindowsManager parent;
	
	/**
	 * These widgets come from the manager's one layout, so every window of that manager drives the
	 * same views; only webView belongs to this window.
	 */
	private View browserBar; // topBar
	private DmeWebProgressView topProgressBar;
	private TextView titleText;
	private View browserNavigationSection;
	private View stopBtn;
	private View reloadBtn;
	private View optionsMenu;
	private View splashIcon;
	
	private DmeWebSidebarView sideBar;
	
	/**
	 * Stays null until createWebView runs; the manager finds windows by comparing this value.
	 */
	private String id;
	private DmeWebView webView = null;
	private GatewayClientCommand gatewayClientCommand;

	
	private View overlayKeepOfflineBtn;
	
	private ImageView overlayDownloadCacheIcon;
	
	/**
	 * Drives the overlay cache-icon animation; cancelled before a new animation starts and in
	 * removeWebView.
	 */
	private Timer animationTimer = null;
	/**
	 * Milliseconds both before the first frame and between frames.
	 */
	private final long animationPeriod = 200;
	
	/**
	 * Last state set by showBrowserBar and showSidebar, read later to pick the widgets that
	 * progress and icon updates use.
	 */
	private boolean isBrowserBar;
	private boolean isSideBar;
	
	/**
	 * An empty id means nothing can be kept offline, which hides the save button or overlay.
	 */
	private String keepOfflineId = "";
	private String keepOfflineName = "";
	
	/**
	 * The command may be null, as for the manager's splash window; nothing here reads it, and
	 * updateBrowserBar takes its no-web-view branch, hiding back, forward, start and favourite
	 * buttons.
	 */
	public DmeWebWindow(DmeWebWindowsManager parent, GatewayClientCommand command)
	{
		this.parent = parent;
		gatewayClientCommand = command;
		
		browserBar = parent.getActivityLayout().findViewById(R.id.web_view_toolbar);
		topProgressBar = (DmeWebProgressView)parent.getActivityLayout().findViewById(R.id.top_progress_bar);
		titleText = (TextView)parent.getActivityLayout().findViewById(R.id.title_text);
		
		browserNavigationSection = parent.getActivityLayout().findViewById(R.id.browser_navigation_section);
		
		stopBtn = parent.getActivityLayout().findViewById(R.id.secure_browser_stop_button);
		reloadBtn = parent.getActivityLayout().findViewById(R.id.secure_browser_reload_button);
		optionsMenu = parent.getActivityLayout().findViewById(R.id.options_menu_section);
		
		splashIcon = parent.getActivityLayout().findViewById(R.id.splash_icon);
		
		sideBar = (DmeWebSidebarView)parent.getActivityLayout().findViewById(R.id.sidebar);

		overlayKeepOfflineBtn = parent.getActivityLayout().findViewById(R.id.overlay_save);
		
		overlayDownloadCacheIcon = (ImageView)parent.getActivityLayout().findViewById(R.id.overlay_app_cache_update);
		
		// The options menu is hidden for every window.
		optionsMenu.setVisibility(View.GONE);
		
		updateBrowserBar();
	}
	
	/**
	 * Needs createWebView to have run, since the new command is handed straight to the web view.
	 */
	public void updateCommand(GatewayClientCommand command)
	{
		this.gatewayClientCommand = command;
		webView.updateCommand(gatewayClientCommand);
	}
	
	public String getId()
	{
		return id;
	}
	
	public DmeWebView getWebView()
	{
		return webView;
	}
	
	public DmeWebWindowsManager getParent()
	{
		return parent;
	}
	
	/**
	 * Shows the top bar without navigation and hides the sidebar; none of these steps reads the
	 * command, so it also works for a window built with a null command.
	 */
	public void showSplashScreen()
	{
		showBrowserBar(true);
		showBrowserNavigationSection(false);
		splashIcon.setVisibility(View.VISIBLE);
		showSidebar(false);
	}
	
	public void setTitle(String title)
	{
		titleText.setText(title);
	}
	
	/**
	 * The client is created first and given the view afterwards, because each needs a reference to
	 * the other.
	 */
	public void createWebView(String id)
	{
		this.id = id;
		
		DmeWebViewClient dmeWebViewClient = new DmeWebViewClient(parent.getActivity(), gatewayClientCommand);
		webView = new DmeWebView(parent.getActivity(), this, gatewayClientCommand, dmeWebViewClient);
		dmeWebViewClient.setWebView(webView);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		
		webView.setWebSettings();
		
		// Registered so long presses on the page open the activity's context menu.
		parent.getActivity().registerForContextMenu(webView);
		
		RelativeLayout layout = (RelativeLayout)parent.getActivityLayout().findViewById(R.id.web_view);		
		layout.addView(webView);
		
		setTitle("");
		// Chrome is set from the command's skin before updateBrowserBar reads the isSideBar flag
		// this sets.
		setWindowParams();		
		updateBrowserBar();
	}
	
	public void removeWebView()
	{
		// Stopping the timer first keeps its task from posting frames to a window that is being
		// torn down.
		if (animationTimer != null)
		{
			animationTimer.cancel();
			animationTimer = null;
		}
		
		if (webView != null)
		{
			webView.loadUrl("about:blank");
			CombinedPolicyProvider.get().destroy();
			RelativeLayout layout = (RelativeLayout)parent.getActivityLayout().findViewById(R.id.web_view);
			layout.removeView(webView);
			webView.destroy();
			
			Log.d("DmeWebWindow", "webView removed");			
		}
	}
	
	/**
	 * Reverse of hideWindow; the view must be detached first, since adding a view that already has
	 * a parent throws. Progress and bar are refreshed because another window may have changed the
	 * shared widgets meanwhile.
	 */
	public void showWindow()
	{
		parent.getActivity().registerForContextMenu(webView);		
		RelativeLayout layout = (RelativeLayout)parent.getActivityLayout().findViewById(R.id.web_view);
		webView.willEnterForeground();
		layout.addView(webView);
		setWindowParams();
		updateLoadProgress();
		updateBrowserBar();
	}
	
	public void hideWindow()
	{
		if (webView != null)
		{
			RelativeLayout layout = (RelativeLayout)parent.getActivityLayout().findViewById(R.id.web_view);
			webView.willEnterBackground();
			layout.removeView(webView);
		}
	}

	public void resume()
	{
		if (webView != null)
		{
			webView.willEnterForeground();
		}
	}
	
	/**
	 * Does nothing; only hideWindow sends the web view to the background.
	 */
	public void pause()
	{
	}
	
	/**
	 * Needs a non-null command. Browser skin gives top bar plus navigation and no sidebar; any
	 * other skin gives the sidebar alone.
	 */
	public void setWindowParams()
	{
		boolean isShowBrowserTopBar = gatewayClientCommand.getSkinType() == GatewayClientCommand.SkinType.SkinTypeBrowser;
		boolean isShowBrowserSideBar = ! isShowBrowserTopBar; // Regardless of whether it is SkinTypeStartButton or SkinTypeHomeButton 
		boolean isShowBrowserNavigationBar = isShowBrowserTopBar ? true : false;
		
		showBrowserBar(isShowBrowserTopBar);
		showBrowserNavigationSection(isShowBrowserNavigationBar);
		showSidebar(isShowBrowserSideBar);
	}
	
	private void showBrowserBar(boolean isShow)
	{
		isBrowserBar = isShow;
		browserBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	private void showBrowserNavigationSection(boolean isShow)
	{
		browserNavigationSection.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Start and favourite buttons both follow getEnableAddFavourite, the home button follows
	 * getSkinBackButton; bringToFront keeps the sidebar above the web view.
	 */
	private void showSidebar(boolean isShow)
	{
		isSideBar = isShow;
		if (isShow)
		{
			sideBar.setVisibility(View.VISIBLE);
			
			sideBar.showStartButton(gatewayClientCommand.getEnableAddFavourite());
			sideBar.showHomeButton(gatewayClientCommand.getSkinBackButton());
			sideBar.showFavoriteButton(gatewayClientCommand.getEnableAddFavourite());
			
			sideBar.bringToFront();
		}
		else
		{
			sideBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Null or empty URLs, and calls before the web view exists, are ignored.
	 */
	public void loadUrl(String url)
	{
		if (webView != null && !StringUtil.nullToEmpty(url).equals(""))
		{
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Only the selected window may touch the shared widgets. A finished load counts as 100:
	 * loading at 2 shows the bar at 5 with the stop button, while a load that has stopped hides
	 * the bar and brings back title and reload.
	 */
	public void updateLoadProgress()
	{
		if (!parent.getSelectedWindowId().equals(id)) return;
		
		int progress = webView.getProgress();		
		progress = webView.isLoading() ? progress : 100;
		
		if (progress < 100 && progress >= 0)
		{
			if (isBrowserBar)
			{
				topProgressBar.setBlueStyle(false);
				topProgressBar.setVisibility(View.VISIBLE);
				topProgressBar.bringToFront();
				// Keeps at least a sliver of bar visible at the very start of a load.
				topProgressBar.setProgress(progress < 5 ? 5 : progress);
				
				titleText.setVisibility(View.GONE);
				reloadBtn.setVisibility(View.GONE);
				stopBtn.setVisibility(View.VISIBLE);
				
				// The sidebar is hidden while the top progress bar is in use.
				sideBar.setVisibility(View.GONE);
			}
			else
			{
				topProgressBar.setVisibility(View.GONE);
			}
		}
		else
		{
			topProgressBar.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			reloadBtn.setVisibility(View.VISIBLE);
			stopBtn.setVisibility(View.GONE);
		}
	}
	
	public void updateBrowserBar()
	{		
		ImageView backButton = (ImageView)parent.getActivityLayout().findViewById(R.id.secure_browser_back_button);
		ImageView forwardButton = (ImageView)parent.getActivityLayout().findViewById(R.id.secure_browser_forward_button);
		
		if (webView != null)
		{
			backButton.setVisibility(View.VISIBLE);
			forwardButton.setVisibility(View.VISIBLE);
			
			// Grey icons mark a history direction that has no page.
			if (webView.canGoBack()) 	
				backButton.setImageResource(R.drawable.secure_browser_back_button);
			else
				backButton.setImageResource(R.drawable.secure_browser_back_button_grey);

			if (webView.canGoForward())
				forwardButton.setImageResource(R.drawable.secure_browser_forward_button);
			else 
				forwardButton.setImageResource(R.drawable.secure_browser_forward_button_grey);
			
			// Reapplies the last sidebar state so its buttons follow the current command.
			showSidebar(isSideBar);
			
			if (webView.isLoading()) 
			{
				sideBar.moveRight();
				sideBar.showProgressWheel(true);
				
				showKeepOfflineIcon("", ""); // here the progress bar corner is occupied. No show save icon
			}
			else
			{
				sideBar.showProgressWheel(false);
				sideBar.moveLeft();
			}
						
			// A null command counts as favourites enabled, so the buttons stay visible.
			if (gatewayClientCommand != null && !gatewayClientCommand.getEnableAddFavourite())
			{
				parent.getActivityLayout().findViewById(R.id.navigation_start_button).setVisibility(View.GONE);
				parent.getActivityLayout().findViewById(R.id.navigation_favorite_button).setVisibility(View.GONE);
			}
			else
			{
				parent.getActivityLayout().findViewById(R.id.navigation_start_button).setVisibility(View.VISIBLE);
				parent.getActivityLayout().findViewById(R.id.navigation_favorite_button).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			backButton.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
			
			parent.getActivityLayout().findViewById(R.id.navigation_start_button).setVisibility(View.GONE);
			parent.getActivityLayout().findViewById(R.id.navigation_favorite_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts to the UI thread so callers on other threads can change the icon.
	 */
	public void showCacheUpdatingIconUI(final boolean isShow)
	{
		synchronized(this)
		{
			parent.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showCacheUpdatingIcon(isShow);			
				}				
			});
		}
	}
	
	/**
	 * In sidebar mode the sidebar shifts right to make room for the icon; otherwise the animated
	 * overlay icon is used.
	 */
	public void showCacheUpdatingIcon(boolean isShow)
	{
		if (isSideBar)
		{
			if (isShow)
				sideBar.moveRight();
			else
				sideBar.moveLeft();
			
			sideBar.showDownloadCache(isShow);
		}
		else
		{
			showDownloadCacheOverlayAnimation(isShow);
		}
	}
		
	// start animation of the cache update overlay icon
	private void showDownloadCacheOverlayAnimation(boolean isShow)
	{
		// Cancels any running animation so two tasks never swap frames at once.
		if (animationTimer != null)
		{
			animationTimer.cancel();
		}
		
		if (!isShow)
		{
			overlayDownloadCacheIcon.setVisibility(View.GONE);
			return;
		}		
		
		overlayDownloadCacheIcon.setVisibility(View.VISIBLE);
		overlayDownloadCacheIcon.bringToFront();
		
		animationTimer = new Timer();	

		// Cycles through the eight frames; at 200 ms each, one full cycle takes 1.6 s.
		TimerTask t = new TimerTask()
		{
			int animationFrame = 0;
			int[] animationFrames = {R.drawable.app_cache_update_1, R.drawable.app_cache_update_2, R.drawable.app_cache_update_3, R.drawable.app_cache_update_4,
					R.drawable.app_cache_update_5, R.drawable.app_cache_update_6, R.drawable.app_cache_update_7, R.drawable.app_cache_update_8};
			
			public void run()
			{
				int drawableId = animationFrames[animationFrame];
				
				showAnimatedIcon(drawableId);		
				
				// After the last frame, index 7, it wraps back to 0.
				animationFrame = animationFrame >= animationFrames.length - 1 ? 0 : animationFrame + 1;			
			}
		};
		
		animationTimer.scheduleAtFixedRate(t, animationPeriod, animationPeriod);
	}
	
	/**
	 * Runs on the Timer thread, so the image change is handed to the UI thread.
	 */
	private void showAnimatedIcon(final int animIcon)
	{
		synchronized(this)
		{
			parent.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					overlayDownloadCacheIcon.setImageResource(animIcon);
				}});	
		}
	}
	
	public void showKeepOfflineIconUI(final String keepOfflineId, final String filename)
	{
		synchronized(this)
		{
			parent.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showKeepOfflineIcon(keepOfflineId, filename);			
				}
										
			});
		}		
	}
	
	/**
	 * Stores id and name for the getters before updating the view; an empty id hides the sidebar
	 * save button or the overlay button.
	 */
	public void showKeepOfflineIcon(String keepOfflineId, String keepOfflineName)
	{
		this.keepOfflineId = keepOfflineId;
		this.keepOfflineName = keepOfflineName;
		
		if (isSideBar)
		{
			sideBar.showSaveButton(!keepOfflineId.equals(""));
		}
		else
		{
			if (keepOfflineId.equals(""))
			{
				overlayKeepOfflineBtn.setVisibility(View.GONE);
			}
			else
			{
				overlayKeepOfflineBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Needs a non-null command.
	 */
	public String getGatewayId()
	{
		return gatewayClientCommand.getId();
	}
	
	public String getKeepOfflineId() 
	{
		return keepOfflineId;
	}
	
	public String getKeepOfflineName()
	{
		return keepOfflineName;
	}
	
}
