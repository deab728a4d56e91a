/*
 * Shows the email list screen and, on layouts that also hold a viewer pane, a mail viewer beside
 * it. onCreate reads the search data from the launching intent, adds the list and viewer fragments
 * when their containers exist, and resets the shared EmailListController with that search data.
 * While the activity is resumed, a local broadcast receiver swaps the viewer pane between the
 * plain email viewer and the meeting request viewer to match the selected mail. The options menu
 * is rebuilt on each prepare from the search data and controller state, and picked item ids are
 * mostly passed on to the command handler. Configuration changes reload the layout and recreate
 * both fragments.
 */
package dk.melvania.dme.android.email.listing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.listing.ui.fragments.EmailListFragment;
import dk.melvania.dme.android.email.viewer.ui.fragments.EmailViewerFragment;
import dk.melvania.dme.android.email.viewer.ui.fragments.MeetingRequestViewerFragment;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailListActivity extends FragmentActivity {
	/**
	 * Filled from the intent's "mode" extra in onCreate; null when that extra is absent.
	 */
	public String mode = null;
	private LocalBroadcastManager broadcastManager;
	private Logger logger = Logger.getLogger(EmailListActivity.class.getSimpleName());
	private EmailListFragment list = null;
	/**
	 * Holds either an EmailViewerFragment or a MeetingRequestViewerFragment, and stays null when
	 * the layout has no viewer container.
	 */
	private Fragment viewer = null;
	private EmailSearchData searchData;
	/**
	 * Only ever set to true, here in onCreate or in showsCombinedView; nothing turns it back off.
	 */
	private boolean combinedView = false;
	/**
	 * True between onResume and onPause, so onConfigurationChanged registers the receiver again
	 * only while the activity is resumed.
	 */
	private boolean receiversActive = false;

	/**
	 * FIND_MAIL is the request code and MAIL_FOUND the result code that together make
	 * onActivityResult close this screen.
	 */
	public static final int MAIL_FOUND = 1;
	public static final int FIND_MAIL = 1001;	
	
	/** Called when the activity is first created. */
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		// If crashed, move to main screen
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
			// Returning here skips all remaining setup, so searchData, broadcastManager and the
			// fragments stay unset.
			return;
		}
		
		GApp.instance.setCurrentActivity(this);
		
        mode = getIntent().getStringExtra("mode");
		// The launching intent must carry extras with a "search_data" parcelable, since the menu
		// code reads searchData's fields directly.
		searchData = (EmailSearchData) getIntent().getExtras().getParcelable("search_data");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		setContentView(R.layout.message_list);


		// If we include the list fragment, it can happen here in the activity
		if (findViewById(R.id.list_fragment) != null) {
			list = (EmailListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
			// A new list fragment is added only on a fresh start or when none is found in the
			// container; after recreation the fragment manager restores the existing one.
			if (savedInstanceState == null || list == null) {
				list = new EmailListFragment();
				// The fragment reads its folder from its arguments.
				Bundle arguments = new Bundle();
				arguments.putParcelable(EmailSearchData.PARAM_SEARCH_DATA, searchData);
				list.setArguments(arguments);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.list_fragment, list).commit();
			}
		}
			
		// If we include the viewer fragment, it can happen here in the activity
		if (findViewById(R.id.email_viewer_fragment) != null) {			
			combinedView = true;
			viewer = getSupportFragmentManager().findFragmentById(R.id.email_viewer_fragment);
			if (viewer == null) {
				viewer = new EmailViewerFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.email_viewer_fragment, viewer).commit();
			}
			
		}		
				
		broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
		searchData = (EmailSearchData) getIntent().getExtras().getParcelable("search_data");
		// Resets the shared controller so the list starts empty, filtered by this screen's search
		// data, in single selection with index -1 for no mail selected; createNotSearchMenu and
		// onConfigurationChanged treat only an index of 0 or more as a selection.
		EmailListController listController = G.instance.getEmailListController();
		listController.clearModel();
		listController.setSearchData(searchData);
		listController.setSelectionMode("email_list_single_select");
		listController.setSelectedMailIndex(-1);
		
		DmeActivity.disallowScreenshots(this);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
		GApp.instance.setCurrentActivity(this);

		if (G.instance.getStatus().moveToMainScreenIfNotLoggedIn()) {
			return;
		}
					
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		GApp.instance.onActivityResume();

		registerReceivers();
		receiversActive = true;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Cleared before unregistering so a configuration change arriving while paused does not
		// register the receiver again.
		receiversActive = false;
		unregisterReceivers();
		super.onPause();
		GApp.instance.onActivityPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {

		// Errors while clearing the shared controller are printed and ignored, so super.onDestroy
		// still runs.
		try {
			G.instance.getEmailListController().clearModel();
			G.instance.getEmailListController().clearReadMailsInUnreadFolder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Closes this list when an activity started with request code FIND_MAIL returns
		// MAIL_FOUND.
		if (requestCode == FIND_MAIL && resultCode == MAIL_FOUND) {
			finish();
		}
	}
		

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		super.onPrepareOptionsMenu(menu);
		// Returning false keeps the menu hidden until the controller exists.
		if (G.instance.getEmailListController() == null) {
	    	logger.log(Level.WARNING, "Unable to display menu - Controller not loaded yet");
			return false;	
		}
		
		// Search results get only a single new search item; other lists get the full menu with
		// items 1 and 2 hidden, item 2003 hidden for servers at version 3.6 or later, and item
		// 2059 shown only when swiping is enabled.
		if (searchData.searchOnServer || searchData.invokedFromSearchDialog) {
			createSearchMenu(menu);
		} else {
			createNotSearchMenu(menu);
			menu.findItem(1).setVisible(false);
			menu.findItem(2).setVisible(false);
			
			String serververs = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");
			// Versions are compared part by part as numbers; an empty value keeps item
			// 2003 visible.
			if (!serververs.equals("")  && GeneralSettings.isVersionAtLeast(serververs, 3, 6)) {
				menu.findItem(2003).setVisible(false);
			}
									
			if (G.instance.getSettings().getSwipeSettings().getSwipeEnabled().getValue()) {
				menu.findItem(2059).setVisible(true);
			} else {
				menu.findItem(2059).setVisible(false);
			}
			
		}			

		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int menuItem = item.getItemId();
		// Ids of 0 or less are ignored; the switch either consumes an id, sends it as another
		// command, closes the screen before forwarding it, or falls through so the id is forwarded
		// unchanged.
		if (menuItem > 0) {
			switch (menuItem) {
			case 3:
			case 4:
			case 5:
			case 6:
			// The Unlock submenu (7) opens its items, as on the desktop.
			case 7:
				return true;
			// Item 2002 is sent as command 2037; items 5001 and 5002 below are remapped the same
			// way, to 2004 and 2033.
			case 2002:
				G.instance.getCommandHandler().invokeCommandFromUI(2037);
				return true;
			case 2003:
				G.instance.getCommandHandler().invokeCommandFromUI(2003);
				return true;
			case 2007:
			case 2008:
			case 2010:
			case 2018:
			case 2021:
				// These ids close the list and, because of the break rather than a return, are
				// still forwarded to the command handler afterwards.
				finish();
				break;
			case 2061:
				final Addressbook contact = new Addressbook();
				EmailListController listController = G.instance.getEmailListController();
				// Reads the mail selected in the controller; createNotSearchMenu adds this item
				// only when an index of 0 or more is selected in the combined view.
				Email currentMail = listController.getEmail(listController.getselectedMailIndex());
				final String firstname = Addressbook.getFirstnameFromEmail(currentMail.sender);
				final String lastname = Addressbook.getLastnameFromEmail(currentMail.sender);
			    // When the sender yields the same first and last name, that name is stored as the
			    // company name instead.
			    if (firstname.equals(lastname)) {
			    	contact.companyName = firstname;
			    } else {
			    	contact.firstName = firstname;
			    	contact.lastName = lastname;
			    }	    
			    
			    contact.emailAddr = currentMail.sender;
			    
				final AddressbookRouter addressbookLocalRouter = GApp.instance.getInjector().getInstance(AddressbookRouter.class);
				// The contact is stored under the security mode from the contact settings, and the
				// toast reports a count of 1.
				addressbookLocalRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(), contact);
		    	DmeToast.makeText(this, GApp.instance.getString(R.string.qtn_G_TXT_CONTACTS_ADDED, 1)).show();
				return true;
			case 5001:
				G.instance.getCommandHandler().invokeCommandFromUI(2004);
				return true;
			case 5002:
				G.instance.getCommandHandler().invokeCommandFromUI(2033);
				return true;
			default:
				break;
			}
			G.instance.getCommandHandler().invokeCommandFromUI(menuItem);
		}
		return true;
	}	

	/**
	 * Passes the click to the dialog fragment tagged "get_folder_dialog"; if no such fragment is
	 * attached, the click is ignored.
	 */
	public void onFolderClick(View view) {				
		EmailFolderSelectionDialogFragment fragment = (EmailFolderSelectionDialogFragment) getSupportFragmentManager().findFragmentByTag("get_folder_dialog");
		if (fragment != null) {
			fragment.onFolderClick(view);
		}
		
	}
	
	public void onCreateFromDraft(View view) {
		list.openDraft();
	}

	public void onActionBarOverflowMenuBtnClick(View view) {
		openOptionsMenu();
	}	
	
	@Override
	public void openOptionsMenu() {
		try {
		    Configuration config = getResources().getConfiguration();
	
		    // On screens larger than SCREENLAYOUT_SIZE_LARGE, the menu is opened while the
		    // configuration reports a large screen, then the original layout bits are put back.
		    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		         > Configuration.SCREENLAYOUT_SIZE_LARGE) {
		        int originalScreenLayout = config.screenLayout;
		        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		        super.openOptionsMenu();
		        config.screenLayout = originalScreenLayout;
		    } else {
		        super.openOptionsMenu();
		    }			
		} catch (Exception e) {
			// If that fails, the menu is opened with the configuration as it is.
			e.printStackTrace();
			super.openOptionsMenu();
		}
		
		
	}	
	
	public void onAttachments(View v) {
    	Intent attachmentActivity = new Intent(this, AttachmentsActivity.class);
    	// Opens the attachments browser with item type 1 and editing turned off.
    	attachmentActivity.putExtra("item_type", 1);
    	attachmentActivity.putExtra("editable", false);
    	startActivity(attachmentActivity);				
	}
	
	public void downloadResources(View view) {
		// Only the plain email viewer handles this; with the meeting request viewer or no viewer,
		// the call does nothing.
		if (viewer instanceof EmailViewerFragment) {
			((EmailViewerFragment) viewer).downloadResources(view);
		}		
	}	
	
	private void registerReceivers() {
	    // One receiver handles both "mail_selected" and "update_mail_list", so the viewer kind is
	    // checked after a selection and after a list refresh; the single unregister call removes
	    // both filters.
	    broadcastManager.registerReceiver(mailSelected, new IntentFilter("mail_selected"));
	    broadcastManager.registerReceiver(mailSelected, new IntentFilter("update_mail_list"));
	}
	
	private void unregisterReceivers() {
		broadcastManager.unregisterReceiver(mailSelected);
	}

	private BroadcastReceiver mailSelected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Swap the viewer fragment when the selected mail needs a different kind of viewer
			if (showsCombinedView() && viewer != null && viewer.isAdded()) {
				final EmailListController emailListController = G.instance.getEmailListController();
				final Email email = emailListController.getEmail(emailListController.getselectedMailIndex()); 
				if (email == null) {
					if (viewer instanceof MeetingRequestViewerFragment) {
						viewer = new EmailViewerFragment();
						getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.email_viewer_fragment, viewer).commit();						
					}
				} else {
					if (email.isMeetingRequest) {
						if (viewer instanceof EmailViewerFragment) {
							viewer = new MeetingRequestViewerFragment();
							getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.email_viewer_fragment, viewer).commit();
						}
					} else {
						if (viewer instanceof MeetingRequestViewerFragment) {
							viewer = new EmailViewerFragment();
							getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.email_viewer_fragment, viewer).commit();
						}
					}
				}				
			}
		}
	};
	
	private void createSearchMenu(Menu menu) {
		menu.clear();
		// Server searches get item 2010 and local searches item 2021; onOptionsItemSelected closes
		// this screen for both ids before forwarding them.
		if (searchData.searchOnServer) {
			menu.add(1, 2010, 0, R.string.qtn_new_search);
		} else {
			menu.add(1, 2021, 0, R.string.qtn_new_search);
		}
	}
	
	private void createNotSearchMenu(Menu menu) {
		menu.clear();
				
		// DmeMenu builds the shared options menu and returns the submenu that receives the extra
		// items added below.
		Menu subMenu = DmeMenu.createFullOptionsMenu(1, menu, true);
		
				
		if (!EmailFolderType.isGeneralFolder(searchData.folderId)) {
			menu.add(1, 2030, 6, R.string.qtn_G_TXT_SETTINGS);
		}
		
		// With multi select and at least one mail chosen, the read and unread items act on the
		// selection; otherwise they act on all mails.
		if (G.instance.getEmailListController().getSelectionMode() == "email_list_multi_select" && G.instance.getEmailListController().getSelectedEmails().size() > 0) {
			subMenu.add(1, 2052, 4, R.string.qtn_mark_read);
			subMenu.add(1, 2053, 4, R.string.qtn_mark_unread);
		} else {
			subMenu.add(1, 2046, 4, R.string.qtn_mark_all_read);
			subMenu.add(1, 2047, 4, R.string.qtn_mark_all_unread);	
		}
				
		subMenu.add(1, 2054, 5, R.string.qtn_G_TXT_DELETE_ALL_ATTACHMENTS);
		// Add to contacts needs a selected mail shown in the combined viewer, because its handler
		// reads that mail's sender.
		if (showsCombinedView() && viewer != null && viewer.isAdded() && G.instance.getEmailListController().getselectedMailIndex() >= 0) {
			subMenu.add(1, 2061, 7, R.string.qtn_txt_add_to_contacts);			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Clear existing broadcast receivers
		unregisterReceivers();
		
		// Unregistering first keeps the receiver from swapping fragments while this transaction
		// replaces them; reloading the layout may add or drop the viewer container.
		setContentView(R.layout.message_list);

		FragmentTransaction fragTrans;
		FragmentManager fragmanag;

		fragmanag = getSupportFragmentManager();
		fragTrans = fragmanag.beginTransaction();

		if (findViewById(R.id.list_fragment) != null) {
			if (list != null) {
				fragTrans.remove(list);
			}
			// The list fragment is always rebuilt from searchData here, rather than restored.
			list = new EmailListFragment();
			Bundle arguments = new Bundle();
			arguments.putParcelable(EmailSearchData.PARAM_SEARCH_DATA, searchData);
			list.setArguments(arguments);
			fragTrans.add(R.id.list_fragment, list);
		}

		if (viewer != null) {
			// The old viewer is removed even when the new layout has no viewer container; viewer
			// then refers to a detached fragment, which the receiver's isAdded check skips.
			fragTrans.remove(viewer);
		}

		if (findViewById(R.id.email_viewer_fragment) != null) {
			
			final EmailListController emailListController = G.instance.getEmailListController();
			// The viewer kind follows the selected mail as in the receiver; an index of -1 gives
			// the plain viewer.
			if (emailListController.getselectedMailIndex() >= 0 && emailListController.getEmail(emailListController.getselectedMailIndex()).isMeetingRequest) {
				viewer = new MeetingRequestViewerFragment();
			} else {
				viewer = new EmailViewerFragment();
			}
			fragTrans.add(R.id.email_viewer_fragment, viewer);			
		}
		// commitAllowingStateLoss lets the swap go through even after the activity state has been
		// saved, though the saved state will not include it.
		fragTrans.commitAllowingStateLoss();

		if (receiversActive) {
			registerReceivers();
		}
	}
	
	/**
	 * Returns true if list and viewer exists in same activity.
	 *
	 * @return the combinedView
	 */
	public boolean showsCombinedView() {
		// Rechecks the current layout, since onConfigurationChanged may load one with a viewer
		// container.
		if (findViewById(R.id.email_viewer_fragment) != null) {
			combinedView = true;
		}
		
		return combinedView;
	}
}
