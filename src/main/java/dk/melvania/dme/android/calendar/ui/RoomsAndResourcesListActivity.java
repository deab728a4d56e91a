/*
 * Shows either rooms or resources, as chosen by the PARAM_IS_ROOMS extra, as a navigable tree in
 * which the user checks entries, and returns the checked ids joined by commas. loadData runs on a
 * worker thread: it reads the provider's list, syncs from RoomAndResourceService when needed,
 * works out a domain suffix to omit, preselects the ids passed in PARAM_INITIAL_DATA and builds
 * top-level tree items. updateAdapter builds each new adapter off the UI thread and installs it on
 * the UI thread. Tapping a leaf toggles it, tapping a parent descends into it (the root field),
 * Back climbs one level, and the search box refilters the full list by name. onDone returns the
 * selection.
 */
package dk.melvania.dme.android.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeListActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.calendar.RoomAndResource;
import dk.melvania.dme.calendar.RoomAndResourceService;
import dk.melvania.dme.calendar.RoomAndResourceTreeItem;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dmemail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoomsAndResourcesListActivity extends DmeListActivity {

	public static final String PARAM_IS_ROOMS = "IS_ROOMS";
	public static final String PARAM_INITIAL_DATA = "R&R_INIT_DATA";

	private String initialSelection;
	private boolean workOnRooms;
	private Button btnDone;
	private EditText txtSearch;
	/**
	 * Top-level tree items shown when root is null; both loading and filtering replace this list.
	 */
	private List<RoomAndResourceTreeItem> items;
	/**
	 * Node whose children are on screen; null means the top level.
	 */
	private RoomAndResourceTreeItem root;
	private RoomsAndResourcesListAdapter adapter;
	private TextView txtEmpty;
	private ListView listView;
	/**
	 * Full list as loaded, covering both rooms and resources; filtering and the result string both
	 * read from it.
	 */
	public List<RoomAndResource> copyRandRList;
	/**
	 * Suffix handed to properlyAttach. It stays null until an id containing '@' is seen.
	 */
	private String strOmitDmain;

	private Logger logger = Logger.getLogger(RoomsAndResourcesListActivity.class.getSimpleName());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.AppTheme);

		if (G.instance.getStatus().moveToMainScreenIfCrashed(this))
			return;

		// Keeps the soft keyboard hidden when the screen opens, even though the search field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.rooms_resources_list);
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone(v);
			}
		});

		/* ActionBar Toolbar */
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		/* Inflate a menu to be displayed in the toolbar */
		myToolbar.inflateMenu(R.menu.room_and_resource);
		myToolbar.getMenu();
		myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Refresh forces a service sync. Every menu item is reported as handled.
				if (item.getItemId() == R.id.menu_update) {
					loadData(workOnRooms, true);
					return true;
				} else
					return true;
			}
		});

		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The tag holds the tree item that bindData last bound to this row.
				RoomAndResourceTreeItem n = ((RoomsAndResourcesViewHolder) (view.getTag())).item;
				// A node without children is a leaf: its selection is toggled, and invalidating
				// the adapter redraws the checkboxes.
				if (n.items.isEmpty()) {
					if (n.item != null) {
						n.item.selected = !n.item.selected;
					}
					RoomsAndResourcesListActivity.this.adapter.notifyDataSetInvalidated();
				} else {
					root = n;
					updateAdapter(root.items);
				}
			}
		});

		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back moves up one tree level and consumes the key. At the top level it returns
				// false, so default Back handling applies.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (root == null)
						return false;
					else {
						// A parent with no children is treated like the top level, so the full
						// items list is shown again.
						if (root.parent == null || root.parent.items.isEmpty()) {
							updateAdapter(items);
							root = null;
						} else {
							updateAdapter(root.parent.items);
							root = root.parent;
						}
						return true;
					}
				}
				return false;
			}
		});

		items = new ArrayList<RoomAndResourceTreeItem>();

		txtEmpty = (TextView) findViewById(R.id.txtEmpty);

		// Both extras are read from the launching intent, which must carry extras;
		// initialSelection may be null.
		initialSelection = getIntent().getExtras().getString(RoomsAndResourcesListActivity.PARAM_INITIAL_DATA);
		workOnRooms = getIntent().getExtras().getBoolean(RoomsAndResourcesListActivity.PARAM_IS_ROOMS);
		loadData(workOnRooms, false);

		if (!workOnRooms)
			((TextView) findViewById(R.id.headerText)).setText(R.string.qtn_txt_resources);

		txtSearch = (EditText) findViewById(R.id.txtSearchRoom);
		txtSearch.addTextChangedListener(new RoomsandResourcesTextWatcher(this));

		// Same Back navigation as the list's handler, needed here because the search field may
		// hold key focus instead of the list.
		txtSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (root == null)
						return false;
					else {
						if (root.parent == null || root.parent.items.isEmpty()) {
							updateAdapter(items);
							root = null;
						} else {
							updateAdapter(root.parent.items);
							root = root.parent;
						}
						return true;
					}
				}
				return false;
			}
		});

		/*ActivityBar*/
		GApp.instance.setCurrentActivity(this);
		DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
	}

	/**
	 * The provider list is used as is unless it is empty, a sync is forced, or its first entry has
	 * both an empty name and an empty site.
	 */
	private void loadData(final boolean rooms, final boolean forceSyncService) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<RoomAndResource> RandRList = G.instance.getRoomAndResourceProvider().load(null);
				// Because && binds tighter than ||, the name and site checks together form one
				// condition, not three separate ones.
				if (RandRList.isEmpty() || forceSyncService || RandRList.get(0).name.length() == 0
						&& RandRList.get(0).site.length() == 0) {
					try {
						DmeLogger.userlogTime("Rooms and Resources request");
						// If the sync throws, the error is logged and the provider's list is used
						// unchanged.
						RandRList = new RoomAndResourceService().sync();
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.toString());
					}
				}

				final List<RoomAndResourceTreeItem> newItems = new ArrayList<RoomAndResourceTreeItem>();

				/* to check if In Exchange Server ExchangeDomain==BaseDomain
				 * if so then strOmitDomain = BaseDomain | else strOmitDomain = ExchangeDomain */
				if (!RandRList.isEmpty() && RandRList.get(0).getDmeId().indexOf("@") > 0) {
					RoomAndResource roomAndResource = RandRList.get(0);
					setOmitDomainParent(roomAndResource.site, RandRList);
				}
				for (RoomAndResource roomAndResource : RandRList) {
					// Keeps only the kind being edited, marks entries found in the initial
					// selection and attaches each one into the tree.
					if (rooms == roomAndResource.isRoom()) {
						selectIfNeeded(initialSelection, roomAndResource);
						new RoomAndResourceTreeItem(roomAndResource).properlyAttach(newItems, strOmitDmain);
					}
				}
				// These fields are assigned on the worker thread. Until this point copyRandRList
				// is null, which filterList and populateData both check.
				copyRandRList = RandRList;
				items = newItems;
				updateAdapter(newItems);
			}
		}).start();
	}

	/**
	 * If every site equals the first entry's site, the omitted suffix is that site with its first
	 * label removed, so "a.b.c" gives "b.c". A name without a dot is kept whole, because indexOf
	 * returns -1. Any differing site hands the work to setOmitDomain.
	 */
	private void setOmitDomainParent(String root, List<RoomAndResource> RandRList) {
		boolean flag = true;
		for (RoomAndResource roomAndResource : RandRList) {
			if (!root.equals(roomAndResource.site)) {
				setOmitDomain(root, RandRList);
				flag = false;
				break;
			}
		}
		if (flag) {
			root = root.substring(root.indexOf(".") + 1);
			strOmitDmain = root;
		}
	}

	/**
	 * Removes one leading label and checks that every site still ends with the remainder. If one
	 * does not, it recurses with a shorter suffix, and only the deepest call sets the field. Trace
	 * with sites "a.x.y.z" and "b.y.z": "x.y.z" fails on "b.y.z", and the recursion settles on
	 * "y.z".
	 */
	private void setOmitDomain(String root, List<RoomAndResource> RandRList) {
		boolean flag = true;
		boolean exactMatch = false;
		String strOmitDomain = root;
		strOmitDomain = strOmitDomain.substring(strOmitDomain.indexOf(".") + 1);
		for (RoomAndResource roomAndResource : RandRList) {
			// Once the remainder has no dot (a single label), the loop stops and that label
			// becomes the suffix.
			if (strOmitDomain.indexOf(".") >= 0) // for checking xyz.com i.e something is there after the dot
			{
				if (!roomAndResource.site.endsWith(strOmitDomain)) {
					flag = false;
					setOmitDomain(strOmitDomain, RandRList);
					break;
				}
				// If a site equals the suffix exactly, scanning stops and one more label is
				// removed, so the omitted part is shorter than that site.
				if (roomAndResource.site.equals(strOmitDomain)) {
					exactMatch = true;
					break;
				}
			} else {
				break;
			}
		}
		if (flag) {
			if (exactMatch)
				strOmitDmain = strOmitDomain.substring(strOmitDomain.indexOf(".") + 1);
			else
				strOmitDmain = strOmitDomain;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the single Update entry to the options menu. Selecting any option reloads with a
		// forced sync.
		menu.add(1, 0, 5, R.string.qtn_Update);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		loadData(workOnRooms, true);
		return true;
	}

	/**
	 * The new adapter is built on a worker thread but attached on the UI thread. The empty-list
	 * text is shown only when that adapter has no rows.
	 */
	private void updateAdapter(final List<RoomAndResourceTreeItem> items) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RoomsAndResourcesListActivity.this.adapter = new RoomsAndResourcesListAdapter(RoomsAndResourcesListActivity.this,
						items);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(RoomsAndResourcesListActivity.this.adapter);
						txtEmpty.setVisibility(RoomsAndResourcesListActivity.this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * If nothing has loaded yet, the incoming selection is returned unchanged, or "" when none was
	 * given. Otherwise the ids of selected entries are joined, so checked "r1" and "r3" give
	 * "r1,r3" once the trailing comma is dropped.
	 */
	private String populateData() {
		StringBuffer selectedItems = new StringBuffer();
		if (copyRandRList == null)
			return initialSelection == null ? "" : initialSelection;
		for (RoomAndResource roomAndResource : copyRandRList) {
			getSelectedIds(roomAndResource, selectedItems);
		}
		if (selectedItems.length() > 0)
			selectedItems.deleteCharAt(selectedItems.length() - 1);
		return selectedItems.toString();
	}

	private void getSelectedIds(RoomAndResource item, StringBuffer ids) {
		if (item != null) {
			if (item.selected) {
				Log.i("getSelectedIds2", "isselected=" + item.name);
				ids.append(item.getDmeId());
				ids.append(",");
			}
		}
	}

	/**
	 * Each id in the comma-separated list is compared exactly, with no trimming, and the first
	 * match marks the entry as selected.
	 */
	private void selectIfNeeded(String initialSelection, RoomAndResource item) {
		if (initialSelection == null || item == null)
			return;
		String[] oldItems = initialSelection.split(",");
		for (String s : oldItems)
			if (item.getDmeId().compareTo(s) == 0) {
				item.selected = true;
				break;
			}
	}

	public void onDone(View view) {
		Intent data = new Intent();
		Bundle extra = new Bundle();
		// The selection string is returned under the PARAM_IS_ROOMS key.
		extra.putString(RoomsAndResourcesListActivity.PARAM_IS_ROOMS, populateData());
		data.putExtras(extra);
		setResult(RESULT_OK, data);
		finish();
	}

	public void filterList(boolean rooms, String text) {
		if (copyRandRList == null || copyRandRList.isEmpty())
			return; // the list is still being (re)loaded on another thread
		// Replaces the top-level list, so Back to the top level shows the filtered result. Empty
		// text restores every entry of the current kind.
		items = new ArrayList<RoomAndResourceTreeItem>();
		for (RoomAndResource roomAndResource : copyRandRList) {
			if (rooms == roomAndResource.isRoom()) {
				if (text.length() == 0)
					new RoomAndResourceTreeItem(roomAndResource).properlyAttach(items, strOmitDmain);
				else {
					if (filterResult(roomAndResource, text))
						new RoomAndResourceTreeItem(roomAndResource).properlyAttach(items, strOmitDmain);
				}
			}
		}
		updateAdapter(items);
	}


	/**
	 * Case-insensitive substring match on the name only.
	 */
	private boolean filterResult(RoomAndResource roomAndResource, String query) {
		query = query.toString().toLowerCase();
		if (roomAndResource.name.toLowerCase().contains(query))
			return true;
		else
			return false;
	}

	/**
	 * Holds the activity only through a WeakReference. On each text change it filters using the
	 * kind read from the launching intent. The reference is static, so every new watcher replaces
	 * it for all watchers.
	 */
	private static class RoomsandResourcesTextWatcher implements TextWatcher {

		private static WeakReference<RoomsAndResourcesListActivity> weakReference;

		private RoomsandResourcesTextWatcher(RoomsAndResourcesListActivity roomsAndResourcesListActivity) {
			this.weakReference = new WeakReference<RoomsAndResourcesListActivity>(roomsAndResourcesListActivity);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			RoomsAndResourcesListActivity roomsAndResourcesListActivity = weakReference.get();
			roomsAndResourcesListActivity.filterList(roomsAndResourcesListActivity.getIntent().getExtras()
					.getBoolean(RoomsAndResourcesListActivity.PARAM_IS_ROOMS), s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
