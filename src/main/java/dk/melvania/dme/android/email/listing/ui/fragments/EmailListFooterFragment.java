package dk.melvania.dme.android.email.listing.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dmemail.R;

/**
 * This fragment is the footer buttons bar that will be displayed only when edit mode is turned on.
 */
public class EmailListFooterFragment extends Fragment {
	/**
	 * Must be set before delete or move is clicked, because those two handlers call list directly.
	 */
	private EmailListFragment list;
	private EmailListController controller;

	private ImageView previous, delete, move, unread, flag;

    /**
     * Registered only between onResume and onPause, so mode changes made while paused are picked
     * up by the check in onResume instead. Modes other than the two named leave the visibility as
     * it is.
     */
    private BroadcastReceiver onSelectionModeChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (controller.getSelectionMode().equals("email_list_multi_select")) {
				show();
			} else if (controller.getSelectionMode().equals("email_list_single_select")) {
				hide();
			}
		}
	};
	
	public void setCurrentFragment(EmailListFragment list){
		this.list = list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		controller = G.instance.getEmailListController();
		
		// The footer starts hidden and is shown only once the controller reports multi-select
		// mode.
		hide();		
		super.onCreate(savedInstanceState);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.footer, container, false);
		delete = (ImageView) view.findViewById(R.id.footer_button_delete);
		move = (ImageView) view.findViewById(R.id.footer_button_move_to_folder);
		unread = (ImageView) view.findViewById(R.id.footer_button_unread);
		flag = (ImageView) view.findViewById(R.id.footer_button_flag);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list.onDelete();
			}
		});
		
		move.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				list.onMoveToFolder();
			}
		});
		
		unread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.switchReadMarkForSelectedEmails();
			}
		});
		
		flag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.switchFollowUpStateForSelectedEmails();
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resyncs with the controller's mode because broadcasts sent while paused were not
		// received.
		if (controller.getSelectionMode().equals("email_list_multi_select")) {
			show();
		} else if (controller.getSelectionMode().equals("email_list_single_select")) {
			hide();
		}
		
		registerReceivers();
	}
	
	@Override
	public void onPause() {
		unregisterReceivers();
		
		super.onPause();
	}
	
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSelectionModeChange, new IntentFilter("selection_mode_changed"));
	}
	
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSelectionModeChange);
	}
	
	private void show() {
		// Any failure, such as having no attached activity or committing after state was saved, is
		// only printed and leaves the visibility unchanged.
		try {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.show(this);
	        fragmentTransaction.commit();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hide() {
		// Same failure handling as show().
		try {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
			fragmentTransaction.hide(this);
	        fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
