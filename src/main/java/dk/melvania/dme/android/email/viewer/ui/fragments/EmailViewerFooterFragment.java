/*
 * Footer bar of image buttons under the email viewer; each button forwards its click to the
 * EmailViewerFragment that it finds in the host activity. Delete and move are hidden for
 * server-search results. While the fragment is resumed, it listens for the local broadcast
 * "selection_mode_changed" and hides itself in multi-select mode or shows itself in single-select
 * mode, reading the mode from the list controller.
 */
package dk.melvania.dme.android.email.viewer.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dmemail.R;

public class EmailViewerFooterFragment extends Fragment {

	private ImageView delete;
	private ImageView move;
	private ImageView reply;
	private ImageView next;
	private ImageView previous;
	private EmailViewerFragment viewer;
	private EmailListController controller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controller is fetched here because onCreateView and onResume read its search data
		// and selection mode, and both run after onCreate.
		controller = G.instance.getEmailListController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.email_viewer_footer, container, false);
		delete = (ImageView) view.findViewById(R.id.delete);
		move = (ImageView) view.findViewById(R.id.moveToFolder);
		reply = (ImageView) view.findViewById(R.id.reply);
		next = (ImageView) view.findViewById(R.id.next);
		previous = (ImageView) view.findViewById(R.id.previous);

		// The viewer is looked up once; the click handlers below use it only when a button is
		// pressed.
		viewer = (EmailViewerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.email_viewer_fragment);

		// INVISIBLE keeps the button's space, so the remaining buttons stay where they are.
		if (controller.getSearchData().searchOnServer)
			delete.setVisibility(View.INVISIBLE);
		else
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.onDelete(v);
				}
			});

		if (controller.getSearchData().searchOnServer)
			move.setVisibility(View.INVISIBLE);
		else
			move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.onMoveToFolder(v);
				}
			});

		reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewer.onReplyOrForward(v);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewer.moveNext(v);
			}
		});
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewer.movePrevious(v);
			}
		});


		// The overflow menu button is set up only outside server search.
		if (!controller.getSearchData().searchOnServer)
			DmeMenu.showActionBarOverflowMenuBtnIfNeed(view, getActivity());
		return view;
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with registering in onResume, so the receiver is only active
		// while the fragment is resumed.
		unRegisterReceivers();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current mode is applied on resume because changes made while paused were not
		// received. Any other mode string leaves visibility unchanged.
		if (controller.getSelectionMode().equals("email_list_multi_select"))
			onEditListMode();
		else if (controller.getSelectionMode().equals("email_list_single_select"))
			onEndEditListMode();

		registerReceivers();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The receiver ignores the intent's contents and reads the mode from the controller.
	 */
	private BroadcastReceiver onListSelectionModeChange =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (controller.getSelectionMode().equals("email_list_multi_select"))
						onEditListMode();
					else if (controller.getSelectionMode().equals("email_list_single_select"))
						onEndEditListMode();
				}
			};

	private void registerReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onListSelectionModeChange, new IntentFilter("selection_mode_changed"));
	}

	private void unRegisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onListSelectionModeChange);

	}

	private void onEditListMode() {
		hide();
	}

	private void onEndEditListMode() {
		show();
	}

	/**
	 * Visibility is toggled by a fragment transaction on this fragment. Exceptions, such as a
	 * commit after the state was saved, are printed and otherwise ignored.
	 */
	private void show() {
		try {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.show(this);
			transaction.commit();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void hide() {
		try {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			transaction.hide(this);
			transaction.commit();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
