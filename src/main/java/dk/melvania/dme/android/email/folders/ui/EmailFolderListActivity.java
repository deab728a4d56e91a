package dk.melvania.dme.android.email.folders.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import dk.melvania.dme.G;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderListAdapter;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.EmailFolderType;
import dk.melvania.dme.android.ui.DmeExpandableListActivity;
import dk.melvania.dmemail.R;

/**
 * The folder tree with mail counts (command 2018). Choosing a folder opens its mail list; a long
 * press on a folder of the server offers its sync settings (command 2030).
 */
public class EmailFolderListActivity extends DmeExpandableListActivity {
	private static final int CMD_FOLDER_SETTINGS = 2030;

	/**
	 * "mail" or "folder", as given by the starter in the "mode" extra.
	 */
	public String mode;

	/**
	 * The folder last chosen or long-pressed here.
	 */
	public static EmailFolderTreeItem mTreeItem;

	private EmailFolderListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		mode = getIntent().getStringExtra("mode");
		setTitle(R.string.qtn_G_TXT_FOLDERS);

		ExpandableListView list = getExpandableListView();
		list.setGroupIndicator(null);
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				EmailFolderTreeItem item = ((EmailFolderViewHolder) v.getTag()).item;
				// A folder with subfolders opens and closes; one without opens its mails.
				if (item.isExpandable())
					return false;
				openFolder(item);
				return true;
			}
		});
		registerForContextMenu(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, since the counts change while the mail lists are open.
		adapter = new EmailFolderListAdapter(this, true);
		if (mTreeItem != null)
			adapter.setDmeId(mTreeItem.item.getDmeId());
		setListAdapter(adapter);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		openFolder(((EmailFolderViewHolder) v.getTag()).item);
		return true;
	}

	/**
	 * android:onClick of the folder name in a row. The row root, the name's parent, holds the
	 * EmailFolderViewHolder.
	 */
	public void onFolderClick(View view) {
		EmailFolderViewHolder holder = (EmailFolderViewHolder) ((LinearLayout) view.getParent()).getTag();
		openFolder(holder.item);
	}

	private void openFolder(EmailFolderTreeItem item) {
		mTreeItem = item;
		G.instance.getCommandHandler().onOpenFolder(new EmailSearchData(item.item.getDmeId()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		View row = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView;
		if (!(row.getTag() instanceof EmailFolderViewHolder))
			return;
		mTreeItem = ((EmailFolderViewHolder) row.getTag()).item;
		// The general folders always follow the default settings.
		if (EmailFolderType.isGeneralFolder(mTreeItem.item.getDmeId()))
			return;
		menu.setHeaderTitle(mTreeItem.item.name);
		menu.add(0, CMD_FOLDER_SETTINGS, 0, R.string.qtn_G_TXT_SETTINGS);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CMD_FOLDER_SETTINGS:
				G.instance.getCommandHandler().invokeCommandFromUI(CMD_FOLDER_SETTINGS);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
}
