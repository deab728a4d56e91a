package dk.melvania.dme.android.email.folders.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.folders.EmailFolderListAdapter;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.ui.EmailFolderViewHolder;
import dk.melvania.dmemail.R;

/**
 * Shows a dialog box with an email folder list tree. Used to move an email to a folder selected from the list
 *
 */
public class EmailFolderSelectionDialogFragment extends DialogFragment
{
    final ExpandableListView list = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Kept final and local so the child click listener can swap adapters on this same view.
		final ExpandableListView list = (ExpandableListView)inflater.inflate(R.layout.message_folder_list_dialog, null);
		
		// Set the dialog view to the list
        builder.setView(list);

        // No group indicator (maybe we should have?)
        list.setGroupIndicator(null);

        // Set list adapter
        list.setAdapter(new EmailFolderListAdapter(getActivity(), true));
        
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
        	
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				EmailFolderViewHolder holder = (EmailFolderViewHolder)v.getTag();
				EmailFolderTreeItem currentTree = holder.item;
				
				// Folder with subfolders: show its subfolders instead
				if (currentTree.items.isEmpty() == false) {
					// Drilling down replaces the adapter with one holding only this folder's
					// subfolders. The first group is expanded so they show without a second tap.
					EmailFolderListAdapter adapter = new EmailFolderListAdapter(getActivity(), currentTree.items, false);
					list.setAdapter(adapter);
					list.expandGroup(0);
					// Returns false after drilling down and true for a folder without subfolders.
					// The value tells the list whether the click was handled.
					return false;
				}
				
				return true;
			}
		});

        // Set dialog title etc. and return Dialog pointer
		builder.setTitle(R.string.qtn_move_email);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	public void onFolderClick(View view)
	{
		
		// Expects the clicked view's parent to be a LinearLayout tagged with an
		// EmailFolderViewHolder. Any other parent throws ClassCastException.
		LinearLayout parentView = (LinearLayout) view.getParent();
		
		EmailFolderViewHolder holder = (EmailFolderViewHolder)parentView.getTag();
		EmailFolderTreeItem currentTree = holder.item;

		// The destination is stored before command 2062 is invoked, since the invocation itself
		// passes no folder.
		G.instance.getEmailListController().setDestinationFolder(currentTree.item.getDmeId());
		G.instance.getCommandHandler().invokeCommandFromUI(2062);
		
		this.dismiss();
	}

}
