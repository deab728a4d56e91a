/*
 * Shows the to-do list in three tabs (all items, items with priority 1, items with status 0), with
 * search, sorting, creation, deletion and sync controls. onCreateView builds the toolbar, tabs and
 * sync widgets, then onActivityCreated creates an empty adapter and starts the loader.
 * onLoadFinished stores the full list, splits it into the tab lists with filter_tabset, loads the
 * current tab's list into the adapter and sorts it. onResume and every tab change replace the
 * adapter with a new one over the chosen list and re-sort it with sortMode. Sync broadcasts are
 * registered in onResume and removed in onPause; they spin or stop the sync button and refresh the
 * last-sync text.
 */
package dk.melvania.dme.android.todo.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ToDoProvider;
import dk.melvania.dme.android.todo.sync.ToDoSync;
import dk.melvania.dme.android.todo.ui.activity.ToDoCreateActivity;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dme.android.todo.ui.adapter.ToDoArrayAdapter;
import dk.melvania.dme.android.todo.ui.loader.ToDoItemsListLoader;
import dk.melvania.dme.data.SyncState;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ToDoListFragment
  extends ListFragment
  implements LoaderManager.LoaderCallbacks<List<ToDoItem>>, SwipeRefreshLayout.OnRefreshListener
{
  public static final String TAG                     = "ToDoListFragment";
  private static final int   LOADER_ID               = 14340; // This uniquely identifies the Loader for this object
  private ToDoArrayAdapter   adapter;
  private ToDoProvider       toDoProvider;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Starts as due-date order; onCreateLoader overwrites it from the loader bundle, and sort()
   * stores a new mode only when the adapter has items.
   */
  private int                sortMode                = SortModeDialogFragment.MODE_DUEDATE;
  private SearchView         mSearchView;
  private ImageView          mSyncButtonView;
  /**
   * allToDoList is the loader's result; priorityToDoList and incompletedToDoList are subsets of it
   * that filter_tabset rebuilds as new lists on each load.
   */
  List<ToDoItem>              allToDoList             = new ArrayList<>();
  List<ToDoItem>              priorityToDoList        = new ArrayList<>();
  List<ToDoItem>              incompletedToDoList     = new ArrayList<>();
  private TextView            txtTitle;
  private TextView            emptyView;
  /**
   * Tab indexes follow the addTab order in initTabs: 0 is all, 1 is priority, 2 is incomplete;
   * onResume and onLoadFinished rely on this mapping.
   */
  TabHost                    tabHost;
  /**
   * Set to repeat forever in onCreateView, so it spins until clearAnimation is called on
   * completion, on pause or on a resume with no sync running.
   */
  Animation                  rotate;
  private SwipeRefreshLayout listLayout;
  private TextView           syncText;
  
  public static ToDoListFragment newInstance()
  {
    ToDoListFragment fragment = new ToDoListFragment();
    return fragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Used by the context menu, both for the header title and for deleting items.
    toDoProvider = GApp.instance.getInjector().getInstance(ToDoProvider.class);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.todo_fragment_view_list, container, false);
    
    emptyView = (TextView) rootView.findViewById(android.R.id.empty);
    // The loading text stays until onLoadFinished swaps in the no-items text.
    emptyView.setText(getResources().getString(R.string.LoadingMsg));
    
    txtTitle = (TextView) rootView.findViewById(R.id.txt_subject);
    txtTitle.setText(getResources().getString(R.string.qtn_todo));
    
    syncText = (TextView) rootView.findViewById(R.id.sync_text);
    // Must come after syncText is assigned, since displaySyncInfo writes into it.
    displaySyncInfo();
    
    listLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    String lastSyncVersion = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");
    // The server version is compared numerically, part by part; only versions at or above 5.0
    // get pull-to-refresh.
    if (!GeneralSettings.isVersionAtLeast(lastSyncVersion, 5, 0))
    {
      // With the layout disabled a swipe does nothing, and onRefresh is only reachable through the
      // listener set in the other branch.
      listLayout.setEnabled(false);
    }
    else
    {
      listLayout.setOnRefreshListener(this);
    }
    
    FloatingActionButton fab_create = (FloatingActionButton) (rootView.findViewById(R.id.fab));
    fab_create.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View view)
      {
        // Same action as the create menu entry: opens the creation screen and switches back to the
        // first tab.
        actionCreateToDo(null);
        
      }
    });
    
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.todo_menu);
    // The sort entry is added in code with R.id.menu_sort so the click listener below can open the
    // sort dialog for it.
    toolbar.getMenu().add(0, R.id.menu_sort, 0, R.string.qtn_G_TXT_SORT_MAILBOX);
    
    String version = DmePreferences.getDmePreferences().getString("SERVER_VERSION", "");
    // Same numeric comparison: the import item is offered only to servers whose stored version is
    // below 3.6.
    if (GeneralSettings.isVersionAtLeast(version, 3, 6))
    {
      toolbar.getMenu().findItem(R.id.menu_import_specific).setVisible(false);
    }
    else
    {
      toolbar.getMenu().findItem(R.id.menu_import_specific).setVisible(true);
    }
    // The reset entry is hidden, and its branch below only consumes the click.
    toolbar.getMenu().findItem(R.id.menu_reset).setVisible(false);
    
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
      
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        
        int id = item.getItemId();
        
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_create)
        {
          actionCreateToDo(null);
          return true;
        }
        else if (id == R.id.menu_reset)
        {
          return true;
        }
        else if (id == R.id.menu_sync_specific)
        {
          // Same command number as the sync button and onRefresh use.
          G.instance.getCommandHandler().invokeCommandFromUI(2043);
          return true;
        }
        else if (id == R.id.menu_import_specific)
        {
          G.instance.getCommandHandler().invokeCommandFromUI(2040);
          return true;
        }
        else if (id == R.id.menu_sort)
        {
          SortModeDialogFragment dialog = SortModeDialogFragment.newInstance();
          dialog.show(getActivity().getSupportFragmentManager(), "SORT_MODE_DIALOG_TAG");
          return true;
        }
        
        // Unmatched ids also return true, so every toolbar click counts as handled here.
        return true;
      }
    });
    
    MenuItem searchItem = toolbar.getMenu().findItem(R.id.toolbar_menu_search);
    mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    mSearchView.setIconifiedByDefault(true);
    mSearchView.setSubmitButtonEnabled(false);
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      
      @Override
      public boolean onQueryTextSubmit(String s)
      {
        // Returning false leaves submit to the SearchView's default handling; filtering happens on
        // each text change instead.
        return false;
      }
      
      @Override
      public boolean onQueryTextChange(String text)
      {
        // Filters whichever adapter is current at the moment of typing; tab switches and onResume
        // install a new adapter.
        adapter.getFilter().filter(text);
        return false;
      }
    });
    
    MenuItem refreshItem = toolbar.getMenu().findItem(R.id.action_sync);
    mSyncButtonView = (ImageView) MenuItemCompat.getActionView(refreshItem);
    mSyncButtonView.setImageResource(R.drawable.ic_refresh_syncmechanism);
    mSyncButtonView.setScaleX(0.5f);
    mSyncButtonView.setScaleY(0.5f);
    rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
    // INFINITE keeps the icon turning until the animation is cleared explicitly.
    rotate.setRepeatCount(Animation.INFINITE);
    mSyncButtonView.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {
        G.instance.getCommandHandler().invokeCommandFromUI(2043);
      }
    });
    
    initTabs(rootView);
    
    // Used to receive the sync broadcasts
    broadcastManager = LocalBroadcastManager.getInstance(GApp.instance.getApplicationContext());
    
    return rootView;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Starts empty; onLoadFinished fills it once the loader delivers data.
    adapter = new ToDoArrayAdapter(getActivity(), new ArrayList<ToDoItem>());
    setListAdapter(adapter);
    
    // Prepare the loader. Either re-connect with an existing one, or start a new one.
    Bundle bundle = new Bundle();
    // onCreateLoader reads this key back into sortMode.
    bundle.putInt("sort_mode", sortMode);
    getLoaderManager().initLoader(LOADER_ID, bundle, this);
    // onCreateContextMenu only builds the menu when the view's id is android.R.id.list, which
    // matches this ListView.
    registerForContextMenu(getListView());
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // On every resume the selected tab's list is rebuilt in the chosen sortMode.
    adapter = new ToDoArrayAdapter(getActivity(), new ArrayList<ToDoItem>());
    setListAdapter(adapter);
    int tab = tabHost.getCurrentTab();
    // Example: with the Priority tab selected getCurrentTab returns 1, so priorityToDoList is
    // shown.
    adapter.setData(tab == 1 ? priorityToDoList : tab == 2 ? incompletedToDoList : allToDoList);
    // Does nothing if the chosen list is empty, as sort() returns early.
    sort(sortMode);
    adapter.notifyDataSetChanged();
    // The same receiver is registered under two actions; LocalBroadcastManager.unregisterReceiver
    // in onPause removes all of its filters at once.
    broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("network_connection_exception"));
    broadcastManager.registerReceiver(onSyncComplete, new IntentFilter("command_sync_todo_done"));
    broadcastManager.registerReceiver(onSyncStart, new IntentFilter("command_sync_todo_start"));
    // Broadcasts sent while paused were missed, so the running flag decides whether the icon
    // should spin on return.
    if (ToDoSync.running_sync)
    {
      mSyncButtonView.startAnimation(rotate);
    }
    else
    {
      mSyncButtonView.clearAnimation();
    }
    displaySyncInfo();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Stopped here because the receivers that would stop it are unregistered below.
    mSyncButtonView.clearAnimation();
    broadcastManager.unregisterReceiver(onSyncComplete);
    broadcastManager.unregisterReceiver(onSyncStart);
  }
  
  // Stops the sync button spinning when the sync has finished or failed
  private BroadcastReceiver onSyncComplete = new BroadcastReceiver()
                                           {
                                             @Override
                                             public void onReceive(Context c, Intent in)
                                             {
                                               mSyncButtonView.clearAnimation();
                                               // Re-enables the button that onSyncStart or
                                               // onRefresh disabled.
                                               mSyncButtonView.setEnabled(true);
                                               
                                               displaySyncInfo();
                                             }
                                           };
  
  private BroadcastReceiver onSyncStart    = new BroadcastReceiver()
                                           {
                                             @Override
                                             public void onReceive(Context c, Intent in)
                                             {
                                               // Without a network connection the icon neither
                                               // spins nor gets disabled.
                                               if (G.instance.isNetworkConnectionAvailable())
                                               {
                                                 mSyncButtonView.startAnimation(rotate);
                                                 mSyncButtonView.setEnabled(false);
                                               }
                                             }
                                           };
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // ToDo List Loader manager
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public Loader<List<ToDoItem>> onCreateLoader(int id, Bundle args)
  {
    if (args != null)
    {
      // Sorting-mode was submitted
      if (args.containsKey("sort_mode"))
      {
        // The key is checked before reading, so a bundle without it leaves sortMode unchanged.
        sortMode = args.getInt("sort_mode", SortModeDialogFragment.MODE_SUBJECT);
      }
    }
    
    // The loader gets only the context; sorting is applied afterwards in onLoadFinished through
    // sort().
    return new ToDoItemsListLoader(getActivity());
  }
  
  // Called when the Loader has finished
  @Override
  public void onLoadFinished(Loader<List<ToDoItem>> loader, List<ToDoItem> data)
  {
    emptyView.setText(getResources().getString(R.string.qtnGTXTNOTODOS));
    // The full list is kept for the All tab and split into the priority and incomplete lists
    // before the current tab's list is chosen.
    allToDoList = data;
    filter_tabset(data);
    int tab = tabHost.getCurrentTab();
    adapter.setData(tab == 1 ? priorityToDoList : tab == 2 ? incompletedToDoList : allToDoList);
    // Sort the list
    sort(sortMode);
  }
  
  // Called when the Loader is reset
  @Override
  public void onLoaderReset(Loader<List<ToDoItem>> loader)
  {
    // After a reset the loader's list must no longer be used, so the adapter's data is dropped.
    adapter.setData(null);
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Actionbar Menu
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Add application menu
    menu.add(0, R.id.menu_sort, 0, R.string.qtn_G_TXT_SORT_MAILBOX);
    // onOptionsItemSelected handles this id with the same sort dialog as the toolbar.
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if (android.R.id.list == v.getId())
    {
      // info.id is the adapter row id, which is passed to the provider as the item id.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      
      getActivity().getMenuInflater().inflate(R.menu.todo_contextmenu, menu);
      
      // The item is read again from the provider only to put its subject in the menu header.
      ToDoItem item = toDoProvider.loadById(info.id);
      menu.setHeaderTitle(item.getSubject());
    }
    super.onCreateContextMenu(menu, v, menuInfo);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Switch on the ID of the item, to get what the user selected.
    if ((R.id.menu_sort == item.getItemId()))
    {
      SortModeDialogFragment dialog = SortModeDialogFragment.newInstance();
      dialog.show(getActivity().getSupportFragmentManager(), "SORT_MODE_DIALOG_TAG");
      
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
    switch (item.getItemId())
    {
      case R.id.menu_edit:
      {
        Intent intent = new Intent(getActivity(), ToDoCreateActivity.class);
        // The item id is passed as a long extra; actionCreateToDo starts the same activity without
        // it.
        intent.putExtra("item_id", info.id);
        startActivity(intent);
        return true;
      }
      case R.id.menu_delete:
      {
        // Loaded before deleting because its dme id and parent type are still needed afterwards
        // for the sync table.
        ToDoItem item2 = toDoProvider.loadById(info.id);
        if (toDoProvider.delete(info.id) > 0)
        {
          // delete it in SyncTable
          String dmeid = item2.getDmeId();
          int parentType = item2.parentType;
          // Removes any earlier sync-table entry for this dme id, then adds a DELETED entry
          // carrying the item's parent type.
          G.instance.getSyncTableProvider().delete(dmeid);
          G.instance.getSyncTableProvider().add(dmeid, SyncState.DELETED, parentType, null);
          toDoProvider.SetStatusUpdate(true);
          
          // Update the desktop activity
          G.instance.getStatus().updateDesktopActivity();
          
          adapter.notifyDataSetChanged();
        }
        else
        {
          // On failure nothing in the sync table is touched; the menu click is still reported as
          // handled.
          Log.e(TAG, "Delete FAILED with id: " + info.id);
        }
        break;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }
  
  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    // The id is read again from the ListView's adapter at the clicked position.
    id = l.getAdapter().getItemId(position);
    Intent intent = new Intent(getActivity(), ToDoViewActivity.class);
    intent.putExtra("item_id", id);
    startActivity(intent);
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Activity Callbacks
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  public void actionCreateToDo(View view)
  {
    startActivity(new Intent(getActivity(), ToDoCreateActivity.class));
    // TabHost only fires the tab listener when the index actually changes, so the list is rebuilt
    // only if another tab was selected.
    tabHost.setCurrentTab(0);
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Sorter
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public void sort(int sortMode)
  {
    // An absent or empty adapter returns before storing the mode, so a mode chosen while the list
    // is empty is not kept.
    if (adapter == null || adapter.getCount() <= 0)
    {
      return;
    }
    
    // Keep the new sort mode for later usage
    this.sortMode = sortMode;
    
    switch (sortMode)
    {
      case SortModeDialogFragment.MODE_SUBJECT:
        adapter.sort(new SubjectComparator());
        break;
      case SortModeDialogFragment.MODE_PRIORITY:
        adapter.sort(new PriorityComparator());
        break;
      case SortModeDialogFragment.MODE_DUEDATE:
        adapter.sort(new DateComparator());
        break;
      default:
        adapter.sort(new DateComparator());
        break;
    }
    // The divider flag is true only for due-date mode; an unknown mode such as 99 still sorts by
    // date but passes false.
    adapter.findPastFutureDividerElement((sortMode == SortModeDialogFragment.MODE_DUEDATE));
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Todo Filter
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void filter_tabset(List<ToDoItem> lst)
  {
    List<ToDoItem> list1 = new ArrayList<>();
    List<ToDoItem> list2 = new ArrayList<>();
    
    for (int i = 0; i < lst.size(); i++)
    {
      ToDoItem todo = lst.get(i);
      // An item with priority 1 and status 0 goes into both lists; the checks are independent.
      if (todo.getPriority() == 1)
        list1.add(todo);
      if (todo.getStatus() == 0)
        list2.add(todo);
    }
    
    // The fields get new lists instead of being cleared in place, so lists handed out earlier are
    // left as they were.
    this.priorityToDoList = list1;
    this.incompletedToDoList = list2;
    
    for (int j = 0; j < priorityToDoList.size(); j++)
      Log.i("priorityToDo", StringUtil.nullToEmpty(priorityToDoList.get(j).getSubject()));
    
    for (int j = 0; j < incompletedToDoList.size(); j++)
      Log.i("incompleteToDo", StringUtil.nullToEmpty(incompletedToDoList.get(j).getSubject()));
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Tabs handling
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  protected void initTabs(View convertView)
  {
    try
    {
      // The three tabs share one content layout; only the adapter's data changes between them.
      tabHost = (TabHost) convertView.findViewById(R.id.tabHost);
      
      tabHost.setup();
      
      // Each tag equals its indicator text, and onTabChanged matches on these same strings.
      TabHost.TabSpec specAll = tabHost.newTabSpec(getText(R.string.qtn_all).toString())
          .setIndicator(getText(R.string.qtn_all).toString()).setContent(R.id.linearLayout);
      tabHost.addTab(specAll);
      // add tab priority
      TabHost.TabSpec specPRIORITY = tabHost.newTabSpec(getText(R.string.Priority).toString())
          .setIndicator(getText(R.string.Priority).toString()).setContent(R.id.linearLayout);
      tabHost.addTab(specPRIORITY);
      
      TabHost.TabSpec specIncompleted = tabHost.newTabSpec(getText(R.string.qtn_todo_undo).toString())
          .setIndicator(getText(R.string.qtn_todo_undo).toString()).setContent(R.id.linearLayout);
      tabHost.addTab(specIncompleted);
      
      // Set before the listener is attached, so this first selection triggers no rebuild.
      tabHost.setCurrentTab(0);
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
      {
        
        @Override
        public void onTabChanged(String tabId)
        {
          // Checked in the order incomplete, priority, all, so a tag ending with an earlier
          // label's text would take that earlier branch.
          if (tabId.endsWith(getText(R.string.qtn_todo_undo).toString()))
          {
            // Every tab switch builds a fresh adapter sorted in the chosen sortMode.
            adapter = new ToDoArrayAdapter(getActivity(), new ArrayList<ToDoItem>());
            setListAdapter(adapter);
            adapter.setData(incompletedToDoList);
            sort(sortMode);
            adapter.notifyDataSetChanged();
          }
          else if (tabId.endsWith(getText(R.string.Priority).toString()))
          {
            adapter = new ToDoArrayAdapter(getActivity(), new ArrayList<ToDoItem>());
            setListAdapter(adapter);
            adapter.setData(priorityToDoList);
            sort(sortMode);
            adapter.notifyDataSetChanged();
          }
          else if (tabId.endsWith(getText(R.string.qtn_all).toString()))
          {
            adapter = new ToDoArrayAdapter(getActivity(), new ArrayList<ToDoItem>());
            setListAdapter(adapter);
            adapter.setData(allToDoList);
            sort(sortMode);
            adapter.notifyDataSetChanged();
          }
        }
      });
      
    }
    catch (IllegalArgumentException e)
    {
      // Failures while building the tabs are printed and swallowed, leaving whatever tabs were
      // added before the failure.
      e.printStackTrace();
    }
    catch (RuntimeException re)
    {
      re.printStackTrace();
    }
    
  }
  
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Comparator
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static class SubjectComparator
    implements Comparator<ToDoItem>
  {
    @Override
    public int compare(ToDoItem a, ToDoItem b)
    {
      // Null subjects count as empty, so they sort first; comparison ignores case. Example: null,
      // "banana", "Apple" sorts to null, "Apple", "banana".
      return StringUtil.nullToEmpty(a.getSubject()).compareToIgnoreCase(StringUtil.nullToEmpty(b.getSubject()));
    }
  }
  
  private static class DateComparator
    implements Comparator<ToDoItem>
  {
    @Override
    public int compare(ToDoItem a, ToDoItem b)
    {
      // Ascending order: the earliest due time comes first, and equal times return 0.
      if (a.getDueDateTime() > b.getDueDateTime())
        return +1;
      else if (a.getDueDateTime() == b.getDueDateTime())
        return 0;
      else
        return -1;
    }
  }
  
  private static class PriorityComparator
    implements Comparator<ToDoItem>
  {
    @Override
    public int compare(ToDoItem a, ToDoItem b)
    {
      // Ascending order of the numeric priority. Example: priority 1 sorts before priority 2.
      if (a.getPriority() > b.getPriority())
        return +1;
      else if (a.getPriority() == b.getPriority())
        return 0;
      else
        return -1;
    }
  }
  
  private static class ToDoTextWatcher
    implements TextWatcher
  {
    
    /**
     * Static, so every instance shares it and each constructor replaces the previous fragment; the
     * weak reference does not keep the fragment alive.
     */
    private static WeakReference<ToDoListFragment> weakReference;
    
    private ToDoTextWatcher(ToDoListFragment fragment)
    {
      ToDoTextWatcher.weakReference = new WeakReference<>(fragment);
    }
    
    @Override
    public void afterTextChanged(Editable editable)
    {
    }
    
    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
    {
    }
    
    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count)
    {
      // Uses the fragment's current list adapter, so it filters whichever tab's adapter is
      // installed.
      ToDoArrayAdapter adapter = (ToDoArrayAdapter) weakReference.get().getListAdapter();
      adapter.getFilter().filter(sequence);
    }
  }
  
  @Override
  public void onRefresh()
  {
    // Same command number as the sync button; the icon spins and is disabled until onSyncComplete
    // re-enables it.
    G.instance.getCommandHandler().invokeCommandFromUI(2043);
    mSyncButtonView.startAnimation(rotate);
    mSyncButtonView.setEnabled(false);
    // The swipe spinner is hidden at once, leaving the toolbar icon to show progress.
    listLayout.setRefreshing(false);
  }
  
  private void displaySyncInfo()
  {
    // When the sync-init setting is on, the text shows the time stored under LAST_SYNC_TODO, read
    // with a default of 0; otherwise it shows the importing message.
    if (G.instance.getSettings().getMain().getSyncInitToDo().getValue())
    {
      long last;
      last = DmePreferences.getDmePreferences().getLong("LAST_SYNC_TODO", 0);
      String msg = String
          .format("%s: %s", GApp.instance.getString(R.string.LastUpdated), DateTimeUtil.FORMATTER_FULL_DISPLAY.format(last));
      syncText.setText(msg);
    }
    else
    {
      syncText.setText(GApp.instance.getString(R.string.qtn_importing));
    }
  }
}
