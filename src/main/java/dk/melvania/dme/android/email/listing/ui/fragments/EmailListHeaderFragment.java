package dk.melvania.dme.android.email.listing.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.listing.ui.EmailListActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dmemail.R;

/**
 * This fragment is the header bar that will show all the header buttons.
 * It is one of the components of the email list scene.
 */
public class EmailListHeaderFragment extends Fragment {

	private EmailListController controller;

	private TextView headline;
	private TextView subtext;

	private ImageView 
		divider_before_compose,
		compose,
		divider_before_settings,
		settings,
		divider_before_refresh,
		refresh,
		divider_before_edit_list,
		edit_list,
		divider_before_folders,
		folders;
	
	private View view;
	
	// Used in edit mode to leave the mode again
	public Button text_button; 

	public static final String COMPOSE_SELECTED = "header_buttons_compose_selected";
	public static final String SETTINGS_SELECTED = "header_buttons_settings_selected";
	public static final String REFRESH_SELECTED = "header_buttons_refresh_selected";
	public static final String FOLDERS_SELECTED = "header_buttons_folders_selected";
	public static final String TEXT_BUTTON_SELECTED = "header_buttons_text_button_selected";

	private BroadcastReceiver onUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	};

	private BroadcastReceiver onSelectionModeChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (controller.getSelectionMode().equals("email_list_multi_select")) {
				onEditMode();
			} else if (controller.getSelectionMode().equals("email_list_single_select")) {
				onEndEditMode();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, and with it the inflated view field, across configuration changes.
		// onCreateView relies on that when state is restored.
		setRetainInstance(true);

		controller = G.instance.getEmailListController();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Only a fresh start inflates the layout. On restore the view kept from before is reused,
		// and if none was kept, null is returned and no fields are bound.
		if (savedInstanceState == null) { 
			view = inflater.inflate(R.layout.header, container, false);
		}

		if (view != null) {

			headline = (TextView) view.findViewById(R.id.header_headline);
			
			subtext = (TextView) view.findViewById(R.id.header_subtext);
			
			divider_before_refresh = (ImageView) view.findViewById(R.id.divider_before_refresh);
			refresh = (ImageView) view.findViewById(R.id.header_button_refresh);

			divider_before_settings = (ImageView) view.findViewById(R.id.divider_before_settings);
			settings = (ImageView) view.findViewById(R.id.header_button_settings);

			divider_before_compose = (ImageView) view.findViewById(R.id.divider_before_compose);
			compose = (ImageView) view.findViewById(R.id.header_button_compose);
			
			divider_before_edit_list = (ImageView) view.findViewById(R.id.divider_before_edit_list);
			edit_list = (ImageView) view.findViewById(R.id.header_button_edit_list);
			edit_list.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					controller.setSelectionMode("email_list_multi_select");
				}
			});

			divider_before_folders = (ImageView) view.findViewById(R.id.divider_before_folders);
			folders = (ImageView) view.findViewById(R.id.header_button_folders);
			folders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					G.instance.getCommandHandler().invokeCommandFromUI(2018);
				}
			});
			
			text_button = (Button) view.findViewById(R.id.header_text_button);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Everything sits in one try. An exception in any step, including the cast to
		// EmailListActivity, skips the rest, so the receivers stay unregistered for this resume.
		try {
			
			// Resyncs with the controller's mode, since mode changes made while paused were not
			// received.
			if (controller.getSelectionMode().equals("email_list_multi_select")) {
				onEditMode();
			} else if (controller.getSelectionMode().equals("email_list_single_select")) {
				onEndEditMode();
			}
			
			// Lav denne test for at se, om vi er i combined view (i landscape),
			// for kun at vise overflow menu knappen
			// i combined view mode, når vi er i portrait.
			if (!((EmailListActivity)getActivity()).showsCombinedView() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				DmeMenu.showActionBarOverflowMenuBtnIfNeed(view, getActivity());
			}
			
			update();

			registerReceivers();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		unRegisterReceivers();

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void registerReceivers() {
		// Registered in onResume and removed in onPause, so update and the mode handlers only run
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSelectionModeChange, new IntentFilter("selection_mode_changed"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onUpdate, new IntentFilter("update_mail_list"));
	}

	private void unRegisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSelectionModeChange);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onUpdate);
	}

	private void onEditMode() {
		hideFoldersButton();
		hideEditListButton();
		hideComposeButton();
		showTextButton();		
			
		// The listener is replaced each time edit mode is entered. Clicking Done switches the
		// controller back to single select.
		text_button.setText(getActivity().getApplication().getString(R.string.qtn_G_TXT_DONE_CBA));						
		text_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.setSelectionMode("email_list_single_select");
			}
		});		
	}

	private void onEndEditMode() {

		try {
			hideTextButton();			

			showFoldersButton();
			showEditListButton();
			showComposeButton();

			// Leaving edit mode clears every selection. This also runs on each resume while in
			// single-select mode.
			controller.unmarkAllAsSelected();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTextButtonString(String text) {
		text_button.setText(text);
	}

	// Refreshes the headline from the current folder or search state
	public void update() {

		headline.setVisibility(View.VISIBLE);
		headline.setText(controller.getCurrentFolderName());

		// The unread count is appended only when positive. A folder "Inbox" with 3 unread shows
		// "Inbox (3)", and with 0 unread just "Inbox".
		if (controller.getUnreadCount() > 0) {
			headline.setText(controller.getCurrentFolderName() + " (" + controller.getUnreadCount() + ")");
		}

		// Show the search headline instead, if searching on the server.
		if (controller.getSearchData().searchOnServer) {

			// Set last, so during a server search the search label with the email count in
			// parentheses replaces the folder headline. The edit list button is then hidden;
			// otherwise it is shown unless in multi-select mode, where edit mode keeps it hidden.
			headline.setText(getString(R.string.qtn_search) + " (" + controller.getEmailCount() + ")");

			hideEditListButton();

		} else if (!controller.getSelectionMode().equals("email_list_multi_select")) { //not in edit-email-mode.
			showEditListButton();
		}

		// The subtext is always hidden after an update.
		subtext.setVisibility(View.GONE);
	}

	/**
	 * The click listener is attached again on every call. The button is returned so the caller can
	 * adjust it further.
	 */
	public ImageView showRefreshButton() {

		divider_before_refresh.setVisibility(View.VISIBLE);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				G.instance.getCommandHandler().invokeCommandFromUI(2001);
			}
		});

		return refresh;
	}

	public ImageView showSettingsButton() {

		divider_before_settings.setVisibility(View.VISIBLE);
		settings.setVisibility(View.VISIBLE);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				G.instance.getCommandHandler().invokeCommandFromUI(2015);
			}
		});

		return settings;
	}

	/**
	 * Compose gets its click handler only here, since onCreateView sets none. Until this is first
	 * called, the button does nothing when clicked.
	 */
	public ImageView showComposeButton() {

		divider_before_compose.setVisibility(View.VISIBLE);
		compose.setVisibility(View.VISIBLE);
		compose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				G.instance.getCommandHandler().invokeCommandFromUI(2004);
			}
		});

		return compose;
	}

	public void hideComposeButton() {

		divider_before_compose.setVisibility(View.GONE);
		compose.setVisibility(View.GONE);
	}

	public ImageView showEditListButton() {

		divider_before_edit_list.setVisibility(View.VISIBLE);
		edit_list.setVisibility(View.VISIBLE);

		return edit_list;
	}

	public void hideEditListButton() {

		divider_before_edit_list.setVisibility(View.GONE);
		edit_list.setVisibility(View.GONE);
	}

	public ImageView showFoldersButton() {

		divider_before_folders.setVisibility(View.VISIBLE);
		folders.setVisibility(View.VISIBLE);		

		return folders;
	}

	public void hideFoldersButton() {

		divider_before_folders.setVisibility(View.GONE);
		folders.setVisibility(View.GONE);
	}

	public Button showTextButton() {

		text_button.setVisibility(View.VISIBLE);

		return text_button;
	}

	public void hideTextButton() {

		text_button.setVisibility(View.GONE);
	}

}
