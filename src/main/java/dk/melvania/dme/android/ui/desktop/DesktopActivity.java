/*
 * Runs the app's main desktop screen: a bottom bar of five tabs swaps fragments into
 * R.id.container, and a row of icons opens mail folders the user placed on the desktop. Every
 * fragment comes from the DesktopFragmentManager singleton, and each swap records the shown
 * fragment there with SetCurrentFragment; initViews, the key handler and the notification handler
 * compare against that record. onCreate builds the views and shows the inbox, and onResume
 * rebuilds the folder row and then acts on a pending intent. That intent comes from UiNavigator
 * first and from the activity's own intent otherwise. Options and context menu choices go to
 * G.instance's command handler or to the desktop folder provider.
 */
package dk.melvania.dme.android.ui.desktop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.addressbook.ui.AddEditContactActivity;
import dk.melvania.dme.android.calendar.fragment.BookingListFragment;
import dk.melvania.dme.android.calendar.fragment.CalendarBaseFragment;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.calendar.ui.MeetingViewerActivity;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.ui.fragments.EmailListFragment;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ui.activity.ToDoViewActivity;
import dk.melvania.dme.android.todo.ui.widget.SortModeDialogFragment;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.HeaderAreaHolder;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dme.android.ui.UiNavigator;
import dk.melvania.dme.android.ui.settings.Wizard2Activity;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.data.DmeLoginLogic;
import dk.melvania.dme.skin.SkinController;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dmemail.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import com.google.inject.Key;

import roboguice.util.RoboContext;

public class DesktopActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IActivityStatusNotification, SortModeDialogFragment.OnModeSelectedListener, RoboContext {
    private static final int INBOX = 1;
    private static final int CALENDAR = 2;
    private static final int TODO =3;

    /**
     * The footer icons, their labels and the clickable tab containers; setBottomItemColor tints
     * the icons and labels, and the containers share one click listener.
     */
    ImageView footer_button_mailbox, footer_button_calendar,footer_button_attach, footer_button_contacts, footer_button_more;
    TextView text_dayof_calendar, textView_mail,textView_calendar, textView_attach, textView_contacts, textView_more;
    LinearLayout linear_mailbox, linear_calendar, linear_attach, linear_addressbook, linear_more;
    /** The icons of the mail folders placed on the desktop */
    private LinearLayout desktopFolders;

    private static int focusedItemIndex;
    /**
     * Static, so every instance sees the same flag; when it is true, onResume calls refresh(),
     * which clears it and rebuilds the folder row.
     */
    public static boolean needsRefresh;
    private HeaderAreaHolder headerAreaHolder = new HeaderAreaHolder();
    /** The RoboGuice scope of this screen, in which the attachments tab injects its members */
    private final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    /**
     * Returns the field itself rather than a copy, so objects put in this scope stay for the
     * activity's lifetime.
     */
    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DmeActivity.disallowScreenshots(this);

        // UiNavigator.getIntent() is read back in launchAnotherActivityIfNeed on each onResume,
        // and reset there once a notification intent has been handled.
        UiNavigator.setIntent(this);

        // When this returns true, the rest of setup is skipped: no layout is set and the footer
        // and folder-row fields stay null.
        if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }

        GApp.instance.setCurrentActivity(this);

        // The layout must be in place before setBackground and prepareGridView, which look up
        // views in it.
        setContentView(R.layout.desktop);
        setBackground();

        // prepareGridView assigns desktopFolders, which onResume's updateGridView call uses later.
        prepareGridView();
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
        // The decor view's first child is the view that onCreateContextMenu compares against to
        // decide whether to offer the folder items.
        registerForContextMenu(((ViewGroup) getWindow().getDecorView()).getChildAt(0));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // One listener serves all five tabs and picks the fragment from the clicked container's
        // id; any other id does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Flushes commits queued earlier, so the new replace starts from the state they
                // leave behind.
                fragmentManager.executePendingTransactions();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment newFragment;

                switch (v.getId())
                {
                    case R.id.linear_mailbox:
                        setBottomItemColor(R.id.linear_mailbox);

                        EmailSearchData emailSearchData = new EmailSearchData("1");
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("search_data", emailSearchData);
                        // The inbox instance is reused, and SetCurrentFragment records it so the
                        // back key and initViews know which tab is on screen.
                        newFragment = DesktopFragmentManager.getInstance().getInboxFragment();
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);

                        break;

                    case R.id.linear_calendar:
                        // The stored view defaults to 0 when never saved; any value other than
                        // VIEW_WEEK or VIEW_DAY lands on the month fragment, so an unknown stored
                        // value such as 99 shows the month.
                        int calendarview = DmePreferences.getDmePreferences().getInt("CALENDAR_LAST_VIEW", 0);
                        setBottomItemColor(R.id.linear_calendar);

                        // Views 1 and 2 show the day view in portrait and the week view in landscape.
                        if (calendarview == CalendarBaseFragment.VIEW_MONTH) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                        } else if (calendarview == CalendarBaseFragment.VIEW_WEEK) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                            } else {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                            }
                        } else if (calendarview == CalendarBaseFragment.VIEW_DAY) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                            } else {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                            }
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                        }
                        // The same replace, commit and record steps follow for every tab, so
                        // DesktopFragmentManager's record always names the fragment just
                        // committed.
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
                        break;

                    case R.id.linear_attach:
                        setBottomItemColor(R.id.linear_attach);

                        newFragment = DesktopFragmentManager.getInstance().getAttachmentsFragment();
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
                        break;

                    case R.id.linear_addressbook:
                        setBottomItemColor(R.id.linear_addressbook);

                        newFragment = DesktopFragmentManager.getInstance().getContactFragment();
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
                        break;

                    case R.id.linear_more:
                        setBottomItemColor(R.id.linear_more);
                        newFragment = DesktopFragmentManager.getInstance().getMoreFragment();
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
                        break;
                    default:
                        break;
                }
            }
        };

        // The calendar tab shows today's day of the month, for example 7 on the seventh; it is set
        // only here in onCreate.
        final Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);

        footer_button_mailbox = (ImageView) findViewById(R.id.footer_button_mailbox);
        footer_button_calendar = (ImageView) findViewById(R.id.footer_button_calendar);
        text_dayof_calendar = (TextView) findViewById(R.id.text_dayof_calendar);
        text_dayof_calendar.setText(Integer.toString(today));
        footer_button_attach = (ImageView) findViewById(R.id.footer_button_attach);
        footer_button_contacts = (ImageView) findViewById(R.id.footer_button_contacts);
        footer_button_more = (ImageView) findViewById(R.id.footer_button_more);

        textView_mail = (TextView) findViewById(R.id.textView_mail);
        textView_calendar = (TextView) findViewById(R.id.textView_calendar);
        textView_attach = (TextView) findViewById(R.id.textView_attach);
        textView_contacts = (TextView) findViewById(R.id.textView_contacts);
        textView_more = (TextView) findViewById(R.id.textView_more);

        linear_mailbox = (LinearLayout) findViewById(R.id.linear_mailbox);
        linear_calendar = (LinearLayout) findViewById(R.id.linear_calendar);
        linear_attach = (LinearLayout) findViewById(R.id.linear_attach);
        linear_addressbook = (LinearLayout) findViewById(R.id.linear_addressbook);
        linear_more = (LinearLayout) findViewById(R.id.linear_more);

        // All five containers are wired to the same listener.
        linear_mailbox.setOnClickListener(onClickListener);
        linear_calendar.setOnClickListener(onClickListener);
        linear_attach.setOnClickListener(onClickListener);
        linear_addressbook.setOnClickListener(onClickListener);
        linear_more.setOnClickListener(onClickListener);

        // initViews must follow the findViewById calls above, because its setBottomItemColor call
        // tints those fields.
        initViews();

        // numOfBooking runs on a new plain thread, off the UI thread, and onCreate neither waits
        // for it nor reads a result.
        new Thread(new Runnable() {
            public void run() {
                BookingListFragment.numOfBooking();
            }
        }).start();

    }

    /**
     * Shows the inbox tab: it tints the mailbox icon, then replaces the container with the inbox
     * fragment. onCreate calls it, and so does the back key from any tab without its own back
     * target.
     */
    private void initViews()
    {
        setBottomItemColor(R.id.linear_mailbox);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EmailSearchData emailSearchData = new EmailSearchData("1");
        Bundle bundle = new Bundle();
        bundle.putParcelable("search_data", emailSearchData);
        Fragment emailSearchFragment = DesktopFragmentManager.getInstance().getInboxFragment();
        // setArguments throws on a fragment that is already active, and the recorded current
        // fragment can be, so arguments go only to an inbox that isn't the one on screen.
        if (emailSearchFragment != DesktopFragmentManager.getInstance().GetCurrentFragment()) {
            emailSearchFragment.setArguments(bundle);
        }
        fragmentTransaction.replace(R.id.container, emailSearchFragment);
        fragmentTransaction.commit();
        DesktopFragmentManager.getInstance().SetCurrentFragment(emailSearchFragment);
    }

    /**
     * Resets all five icons and labels to gray, then tints the one matching itemId blue. For
     * example, R.id.linear_calendar leaves only the calendar icon and label blue, and an id
     * matching none of the five leaves all gray. The footer fields must already be assigned.
     */
    private void setBottomItemColor(int itemId)
    {
        footer_button_mailbox.setColorFilter(ContextCompat.getColor(this,R.color.gray_icon), PorterDuff.Mode.SRC_IN);
        footer_button_calendar.setColorFilter(ContextCompat.getColor(this,R.color.gray_icon), PorterDuff.Mode.SRC_IN);
        footer_button_attach.setColorFilter(ContextCompat.getColor(this,R.color.gray_icon), PorterDuff.Mode.SRC_IN);
        footer_button_contacts.setColorFilter(ContextCompat.getColor(this,R.color.gray_icon), PorterDuff.Mode.SRC_IN);
        footer_button_more.setColorFilter(ContextCompat.getColor(this,R.color.gray_icon), PorterDuff.Mode.SRC_IN);

        textView_mail.setTextColor(ContextCompat.getColor(this, R.color.gray_icon));
        textView_calendar.setTextColor(ContextCompat.getColor(this, R.color.gray_icon));
        textView_attach.setTextColor(ContextCompat.getColor(this, R.color.gray_icon));
        textView_contacts.setTextColor(ContextCompat.getColor(this, R.color.gray_icon));
        textView_more.setTextColor(ContextCompat.getColor(this, R.color.gray_icon));

        if (itemId == R.id.linear_mailbox)
        {
            footer_button_mailbox.setColorFilter(ContextCompat.getColor(this, R.color.button_blue), PorterDuff.Mode.SRC_IN);
            textView_mail.setTextColor(ContextCompat.getColor(this, R.color.button_blue));
        }
        else if (itemId == R.id.linear_calendar)
        {
            footer_button_calendar.setColorFilter(ContextCompat.getColor(this, R.color.button_blue), PorterDuff.Mode.SRC_IN);
            textView_calendar.setTextColor(ContextCompat.getColor(this, R.color.button_blue));
        }
        else if (itemId == R.id.linear_attach)
        {
            footer_button_attach.setColorFilter(ContextCompat.getColor(this, R.color.button_blue), PorterDuff.Mode.SRC_IN);
            textView_attach.setTextColor(ContextCompat.getColor(this, R.color.button_blue));
        }
        else if (itemId == R.id.linear_addressbook)
        {
            footer_button_contacts.setColorFilter(ContextCompat.getColor(this, R.color.button_blue), PorterDuff.Mode.SRC_IN);
            textView_contacts.setTextColor(ContextCompat.getColor(this, R.color.button_blue));
        }
        else if (itemId == R.id.linear_more)
        {
            footer_button_more.setColorFilter(ContextCompat.getColor(this, R.color.button_blue), PorterDuff.Mode.SRC_IN);
            textView_more.setTextColor(ContextCompat.getColor(this, R.color.button_blue));
        }

    }
    /**
     * Shows the calendar view chosen by viewType at the given date, passing the date as epoch
     * milliseconds under "SelectedDate". VIEW_WEEK and VIEW_DAY both pick the day fragment in
     * portrait and the week fragment otherwise. For example, VIEW_WEEK in landscape shows the week
     * fragment. Any other viewType commits nothing and leaves the screen as it is. The bottom
     * bar's tint isn't changed here.
     */
    public void onReturnedFragment(int viewType, DateTime datetime) {
        Fragment fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        long time = datetime.getMillis();
        bundle.putLong("SelectedDate", time);

        if (viewType == CalendarBaseFragment.VIEW_MONTH) {
            fragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
            putSelectedDate(fragment, bundle);

            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
            DesktopFragmentManager.getInstance().SetCurrentFragment(fragment);
        } else if (viewType == CalendarBaseFragment.VIEW_WEEK) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
            } else {
                fragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
            }
            putSelectedDate(fragment, bundle);

            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
            DesktopFragmentManager.getInstance().SetCurrentFragment(fragment);
        } else if (viewType == CalendarBaseFragment.VIEW_DAY) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
            } else {
                fragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
            }

            putSelectedDate(fragment, bundle);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
            DesktopFragmentManager.getInstance().SetCurrentFragment(fragment);
        }
    }
    /**
     * Arguments cannot be replaced on an added fragment, so its existing arguments are updated
     * instead.
     */
    private static void putSelectedDate(Fragment fragment, Bundle bundle) {
        // A fragment not yet added takes the bundle as its arguments; an added fragment that has
        // no arguments gets no date.
        if (!fragment.isAdded()) {
            fragment.setArguments(bundle);
        } else if (fragment.getArguments() != null) {
            fragment.getArguments().putAll(bundle);
        }
    }
    /**
     * Shows the to-do fragment; recording it lets the back key return from it to the More
     * fragment.
     */
    public void onReturnedToDoFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment newFragment;
        newFragment = DesktopFragmentManager.getInstance().getToDoFragment();
        fragmentTransaction.replace(R.id.container, newFragment);
        fragmentTransaction.commit();
        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);

    }
    /** The sort mode picked in the to-do list's sort dialog goes to that list. */
    @Override
    public void onModeSelected(String tag, int mode)
    {
        // The tag isn't consulted; every selection goes to the to-do fragment that
        // DesktopFragmentManager holds.
        DesktopFragmentManager.getInstance().getToDoFragment().sort(mode);
    }

    /**
     * Shows the booking list; recording it lets the back key return from it to the calendar view
     * last used.
     */
    public void callBookingList()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment newFragment;
        newFragment = DesktopFragmentManager.getInstance().getBookingFragment();
        fragmentTransaction.replace(R.id.container, newFragment);
        fragmentTransaction.commit();
        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // SkinController's cache, which setBackground reads, is cleaned up when this activity is
        // destroyed.
        SkinController.cleanupCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        GApp.instance.setCurrentActivity(this);
        GApp.instance.onActivityResume();

        if (G.instance.getStatus().moveToMainScreenIfNotLoggedIn()) {
            return;
        }

        // onResume runs on the UI thread, so runOnUiThread inside refresh runs prepareGridView at
        // once, before the next line.
        if (needsRefresh)
        {
            refresh();
        }
        // always refresh
        updateGridView();

        // EmailController's search cache is reset on every resume, before any notification can
        // open the inbox.
        EmailController.resetSearchCache();

        launchAnotherActivityIfNeed();

    }

    @Override
    public void onPause() {
        // Pairs with the onActivityResume call in onResume.
        super.onPause();
        GApp.instance.onActivityPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBackground();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the onResume that follows see the new action in
        // launchAnotherActivityIfNeed's fallback branch.
        setIntent(intent);
    }

    /**
     * Acts on UiNavigator's intent when there is one, else on this activity's own intent. The
     * notification action opens the first of open_mail, open_calendar, show_new_user_wizard or
     * open_todo found in its extras, in that order. Send and view actions start the email
     * composer, and insert and edit actions start the contact editor; both then finish this
     * activity. The fallback branch handles only open_mail and open_calendar.
     */
    private void launchAnotherActivityIfNeed() {
        Intent superIntent = UiNavigator.getIntent();
        if (superIntent != null){
            if (superIntent.getAction().equals("action_notification"))
            {
                Bundle bundle = superIntent.getExtras();

                // Same steps as initViews, plus the mailbox tint, so the inbox shows when this
                // runs from a notification while another tab was on screen.
                if (bundle.containsKey("open_mail"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    EmailSearchData emailSearchData = new EmailSearchData("1");
                    Bundle emailbundle = new Bundle();
                    emailbundle.putParcelable("search_data", emailSearchData);
                    Fragment emailSearchFragment = DesktopFragmentManager.getInstance().getInboxFragment();
                    if (emailSearchFragment != DesktopFragmentManager.getInstance().GetCurrentFragment()) {
                        emailSearchFragment.setArguments(emailbundle);
                    }
                    fragmentTransaction.replace(R.id.container, emailSearchFragment);
                    fragmentTransaction.commit();
                    DesktopFragmentManager.getInstance().SetCurrentFragment(emailSearchFragment);
                    setBottomItemColor(R.id.linear_mailbox);
                }
                else if (bundle.containsKey("open_calendar"))
                {


                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment newFragment;

                    // The calendar fragment is picked the same way as for the calendar tab, so it
                    // is underneath when the meeting screen started below closes.
                    int calendarview = DmePreferences.getDmePreferences().getInt("CALENDAR_LAST_VIEW", 0);
                    setBottomItemColor(R.id.linear_calendar);

                    if (calendarview == CalendarBaseFragment.VIEW_MONTH) {
                        newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                    } else if (calendarview == CalendarBaseFragment.VIEW_WEEK) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                        }
                    } else if (calendarview == CalendarBaseFragment.VIEW_DAY) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                        }
                    } else {
                        newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                    }
                    fragmentTransaction.replace(R.id.container, newFragment);
                    fragmentTransaction.commit();
                    DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);

                    CalendarEvent calEvent = (CalendarEvent) bundle.getSerializable("open_calendar");
                    Intent meetingIntent;
                    // A draft event opens in the meeting composer and any other event in the
                    // meeting viewer; the event travels under the "CalendarEvent" extra.
                    if (calEvent.syncState.isDraft()) {
                        meetingIntent = new Intent(DesktopActivity.this, MeetingComposerActivity.class);
                    } else {
                        meetingIntent = new Intent(DesktopActivity.this, MeetingViewerActivity.class);
                    }

                    meetingIntent.putExtra("CalendarEvent", calEvent);
                    startActivity(meetingIntent);
                } else if (bundle.containsKey("show_new_user_wizard")) {
                    startActivity(new Intent(DesktopActivity.this, Wizard2Activity.class));
                } else if (bundle.containsKey("open_todo")) {
                    // The to-do screen gets only the item's rowId, under "item_id".
                    ToDoItem toDoItem = (ToDoItem) bundle.getSerializable("open_todo");
                    Intent intent = new Intent(this, ToDoViewActivity.class);
                    intent.putExtra("item_id", toDoItem.rowId);
                    startActivity(intent);
                }

                // Set flag that we are done with this side-step intent.
                UiNavigator.resetIntent();
                // The activity's own intent is cleared too, because the fallback branch reads
                // getIntent() when the navigator has none, and would otherwise replay this action
                // on the next resume.
                getIntent().setAction(null);
            } else if (superIntent.getAction().equals("android.intent.action.SENDTO") || superIntent.getAction().equals("android.intent.action.SEND") || superIntent.getAction().equals("android.intent.action.VIEW")) {
                Intent newComposerActivity = new Intent(this, EmailComposerActivity.class);
                startActivity(newComposerActivity);
                // finish() closes the desktop, so it doesn't remain beneath the composer.
                finish();
            } else if (superIntent.getAction().equals("android.intent.action.INSERT") || superIntent.getAction().equals("android.intent.action.EDIT")) {
                startActivity(new Intent(this, AddEditContactActivity.class));
                finish();
            }
        }else {
            // After a handled notification the action is null here, so a later resume does nothing
            // in this branch.
            Intent intent = getIntent();
            if (intent.getAction() != null) {
                if (intent.getAction().equals("action_notification")) {
                    Bundle Bundlebyintent = intent.getExtras();
                    if (Bundlebyintent.containsKey("open_mail")) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.executePendingTransactions();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        EmailSearchData emailSearchData = new EmailSearchData("1");
                        Bundle emailbundle = new Bundle();
                        emailbundle.putParcelable("search_data", emailSearchData);
                        Fragment emailSearchFragment = DesktopFragmentManager.getInstance().getInboxFragment();
                        if (emailSearchFragment != DesktopFragmentManager.getInstance().GetCurrentFragment()) {
                            emailSearchFragment.setArguments(emailbundle);
                        }
                        fragmentTransaction.replace(R.id.container, emailSearchFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(emailSearchFragment);
                        setBottomItemColor(R.id.linear_mailbox);
                    } else if (Bundlebyintent.containsKey("open_calendar")) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.executePendingTransactions();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment newFragment;

                        int calendarview = DmePreferences.getDmePreferences().getInt("CALENDAR_LAST_VIEW", 0);
                        setBottomItemColor(R.id.linear_calendar);

                        if (calendarview == CalendarBaseFragment.VIEW_MONTH) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                        } else if (calendarview == CalendarBaseFragment.VIEW_WEEK) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                            } else {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                            }
                        } else if (calendarview == CalendarBaseFragment.VIEW_DAY) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                            } else {
                                newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                            }
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                        }
                        fragmentTransaction.replace(R.id.container, newFragment);
                        fragmentTransaction.commit();
                        DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);

                        CalendarEvent calEvent = (CalendarEvent) Bundlebyintent.getSerializable("open_calendar");
                        Intent meetingIntent;
                        if (calEvent.syncState.isDraft()) {
                            meetingIntent = new Intent(DesktopActivity.this, MeetingComposerActivity.class);
                        } else {
                            meetingIntent = new Intent(DesktopActivity.this, MeetingViewerActivity.class);
                        }

                        meetingIntent.putExtra("CalendarEvent", calEvent);
                        startActivity(meetingIntent);
                    }

                    // Set flag that we are done with this side-step intent.
                    UiNavigator.resetIntent();
                    intent.setAction(null);

                }
            }
        }

    }

    /**
     * Passes the click to the dialog found under the tag "get_folder_dialog"; when the fragment
     * manager holds no such dialog, the click is ignored.
     */
    public void onFolderClick(View v) {
        EmailFolderSelectionDialogFragment dialog = (EmailFolderSelectionDialogFragment)getSupportFragmentManager()
                .findFragmentByTag("get_folder_dialog");

        if (dialog != null) {
            dialog.onFolderClick(v);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void snackbar_message(String message){
    }
    /**
     * May be called from any thread: the flag is cleared and the row rebuilt on the UI thread,
     * where views must be touched.
     */
    public void refresh()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                needsRefresh = false;
                prepareGridView();
            }
        });
    }

    /**
     * The desktop's icons: one per mail folder placed on the desktop (context items 2067/2073).
     */
    private void prepareGridView() {
        // desktopFolders must be assigned before updateGridView, which onResume and both
        // context-menu choices call directly.
        desktopFolders = (LinearLayout) findViewById(R.id.desktop_folders);
        updateGridView();
    }

    /**
     * One icon per folder name kept by EmailFolderOnDesktopProvider, in the order added; a tap
     * opens the folder's mails. A name no folder has any more gets no icon.
     */
    private void updateGridView()
    {
        // Clearing first keeps repeated calls from stacking duplicate icons.
        desktopFolders.removeAllViews();
        for (String name : G.instance.getEmailFolderOnDesktopProvider().load()) {
            // Each name is searched in a freshly loaded folder tree, so a renamed or deleted
            // folder simply gets no icon.
            final EmailFolderTreeItem folder = findFolder(G.instance.getEmailFolderProvider().loadTree(), name);
            if (folder == null)
                continue;
            // attachToRoot is false so inflate returns the icon itself rather than the parent,
            // which makes the TextView cast valid; the parent still supplies its layout params
            // before addView.
            TextView icon = (TextView) getLayoutInflater().inflate(R.layout.desktop_folder_icon, desktopFolders, false);
            icon.setText(name);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder found at build time is captured, and a tap opens it by its DmeId
                    // through the command handler.
                    G.instance.getCommandHandler().onOpenFolder(new EmailSearchData(folder.item.getDmeId()));
                }
            });
            desktopFolders.addView(icon);
        }
        // The row is hidden when no name matched a folder, so an empty list takes no space.
        desktopFolders.setVisibility(desktopFolders.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Depth-first search where each node is checked before its children, so the first match in
     * tree order wins when names repeat. For example, in the tree [A[B], C], looking for B checks
     * A, then A's children, and returns B before C is reached. It returns null when no node
     * carries the name.
     */
    private static EmailFolderTreeItem findFolder(List<EmailFolderTreeItem> tree, String name) {
        for (EmailFolderTreeItem item : tree) {
            EmailFolderTreeItem found = name.equals(item.item.name) ? item : findFolder(item.items, name);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The server's skin for the orientation, when one was downloaded (SkinController), is the
     * background; otherwise the layout's own stays.
     */
    @SuppressLint("NewApi")
    private void setBackground() {
        // Any orientation other than landscape, including undefined, uses the portrait skin key.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Drawable skin = SkinController.getCachedDrawable(landscape ? SkinController.DESKTOP_BACKGROUND_LANDSCAPE : SkinController.DESKTOP_BACKGROUND);
        // With no cached skin the current background stays; after rotating to landscape with only
        // a portrait skin cached, the portrait skin remains.
        if (skin != null) {
            findViewById(android.R.id.content).setBackground(skin);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, 2064, 89, R.string.qtn_logout);
        menu.add(Menu.NONE, 2063, 89, R.string.qtn_G_TXT_HIDE);
        DmeMenu.createFullOptionsMenu(Menu.NONE, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false from onPrepareOptionsMenu keeps the menu from showing, so a disabled
        // application shows only the toast.
        if (G.instance.isApplicationDisabled()) {
            DmeToast.makeText(this, "Application is disabled").show();
            return false;
        }

        menu.removeGroup(5000);
        menu.removeItem(5002);

        boolean emailLic = G.instance.getLicense().emailSyncHasLicense();
        boolean calendarLic = G.instance.getLicense().calendarSyncHasLicense();
        boolean contactLic = G.instance.getLicense().contactSyncHasLicense();
        boolean todoLic = G.instance.getLicense().todoSyncHasLicense();

        boolean emailEnabled = G.instance.getSettings().getEmail().getSyncEnabled().getValue();
        boolean calendarEnabled = G.instance.getSettings().getCalendar().getSyncEnabled().getValue();
        boolean contactEnabled = G.instance.getSettings().getContact().getSyncEnabled().getValue();
        boolean todoEnabled = G.instance.getSettings().getToDo().getSyncEnabled().getValue();
        boolean swipeEnabled = G.instance.getSettings().getSwipeSettings().getSwipeEnabled().getValue();

        // Each sync item shows only when both the license and the user's sync setting allow it;
        // for example, a calendar license with calendar sync switched off hides the calendar item.
        menu.findItem(2033).setVisible(emailLic && emailEnabled);
        menu.findItem(2034).setVisible(calendarLic && calendarEnabled);
        menu.findItem(2035).setVisible(contactLic && contactEnabled);
        menu.findItem(2043).setVisible(todoLic && todoEnabled);

        menu.findItem(2059).setVisible(swipeEnabled);

        // Check the login method in use: swipe (2059), fingerprint (2068) or keyboard only (2070).
        // The unlock items form an exclusive group, so checking one unchecks the others (and
        // setChecked(false) on such an item would check it).
        if (DmeLoginLogic.isSwipePatternAllowedInLogin()) {
            menu.findItem(2059).setVisible(swipeEnabled);
            menu.findItem(2059).setChecked(true);
        }
        else if (DmeLoginLogic.isFingerprintAllowedInLogin() && menu.findItem(2068) != null) {
            menu.findItem(2068).setVisible(true);
            menu.findItem(2068).setChecked(true);
        }
        else {
            menu.findItem(2070).setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same disabled check as the menu preparation, in case an item is chosen anyway.
        if (G.instance.isApplicationDisabled()) {
            DmeToast.makeText(this, "Application is disabled").show();
            return false;
        }

        int id = item.getItemId();

        // Positive ids not in the list below go to invokeCommandFromUI; for example, 2064 is
        // passed on unchanged. Zero or negative ids return false, so the framework keeps looking
        // for a handler.
        if (id > 0) {
            switch (id) {
                // These ids are consumed without invoking a command.
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                    return true;
                default:
                    G.instance.getCommandHandler().invokeCommandFromUI(id);
                    return true;
            }
        }
        // Unknown command value
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // super runs first; when the application is disabled the menu is left without the folder
        // items and only the toast shows.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (G.instance.isApplicationDisabled()) {
            DmeToast.makeText(this, "Application is disabled").show();
            return;
        }

        // A long press on the desktop itself (its registered content root), not on an item of a
        // list, offers its folder icons.
        if (v == ((ViewGroup) getWindow().getDecorView()).getChildAt(0) && menu.size() == 0) {
            // Order 0 and 1 put "add folder" above "remove folder".
            menu.add(Menu.NONE, 2067, 0, R.string.email_desktop_add_folder);
            menu.add(Menu.NONE, 2073, 1, R.string.email_desktop_remove_folder);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Both folder choices open a choice list through G.instance's user notification, and after
        // a pick they rebuild the icon row; any other id returns false so other handlers can take
        // it.
        switch(item.getItemId()){
            // Add a desktop icon for an email folder.
            case 2067:
                // Only the tree's top-level folders are offered, and only those whose DmeId is
                // longer than three characters. For example, five top-level folders, two with
                // short ids, give three choices. The names fill an array sized for all folders,
                // then the first count entries are copied into one of exact size.
                List<EmailFolderTreeItem> treelist = G.instance.getEmailFolderProvider().loadTree();
                    String string[] = new String[treelist.size()];
                    int count = 0;
                    for (int i = 0; i < treelist.size(); i++) {
                        if(treelist.get(i).item.getDmeId().length() > 3) {
                            string[count++] = treelist.get(i).item.name;
                        }
                    }
                if (count == 0) {
                    DmeToast.makeText(this, "No Item").show();
                }
                else {

                    final String[] item_string = new String[count];
                    for (int i = 0; i < count; i++) {
                        item_string[i] = string[i];
                    }

                    // The desktop list is read once, when the menu item is chosen, and the click
                    // handler checks against that snapshot.
                    final List follist = G.instance.getEmailFolderOnDesktopProvider().load();

                    G.instance.getUserNotification().displayChoiceList(this, getString(R.string.qtn_txt_create), item_string, new DmeOnClickListener() {
                        @Override
                        public void onClick(Object param1, int param2) {
                            // a counts names until a match: with [Inbox, Sent], picking Sent stops
                            // at a = 1 and adds nothing, while picking Work ends at a = 2, equal
                            // to the size, so Work is added.
                            int a = 0;
                            for (int j = 0; j < follist.size(); j++) {
                                String name = ((String) follist.get(j));
                                if (name.equals(item_string[param2])) {
                                    break;
                                }
                                a++;
                            }
                            if (a == follist.size()) {
                                G.instance.getEmailFolderOnDesktopProvider().add(item_string[param2]);
                            }
                            refresh();
                            updateGridView();
                        }
                    });
                }

                return true;
            // Remove a folder's desktop icon.
            case 2073:
                // The choices are exactly the names on the desktop, in stored order, so a pick
                // maps straight back to a name to delete.
                List<String> list = G.instance.getEmailFolderOnDesktopProvider().load();

                if (list.size() == 0) {
                    DmeToast.makeText(this, "No Item").show();
                }
                else {

                    final String[] folder_item = new String[list.size()];

                    for (int i = 0; i < list.size(); i++) {
                        folder_item[i] = list.get(i);
                    }

                    G.instance.getUserNotification().displayChoiceList(this, getString(R.string.qtn_delete), folder_item, new DmeOnClickListener() {
                        @Override
                        public void onClick(Object param1, int param2) {
                            String string = folder_item[param2];
                            G.instance.getEmailFolderOnDesktopProvider().delete(string);
                            refresh();
                            updateGridView();
                        }
                    });
                }
                return true;
            default:
                return false;
        }


    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;
            if(DesktopFragmentManager.getInstance().GetCurrentFragment()==DesktopFragmentManager.getInstance().getInboxFragment()){
                // The cast holds as long as DesktopFragmentManager's inbox fragment is an
                // EmailListFragment.
                EmailListFragment emailListFragment = (EmailListFragment) DesktopFragmentManager.getInstance().GetCurrentFragment();
                boolean done = emailListFragment.onBackPressed();
                if (!done) {
                    return false;
                }
                else {
                    if (G.instance.getSettings().getDmeUI().getDesktopCloseKey().getValue() == 1) {
                        // The home intent moves the user to the launcher and leaves this activity
                        // alive behind it.
                        Intent intent =new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        return true;
                    }
                    G.instance.getCommandHandler().lockUser();
                }

            }
            else
            {
                if(DesktopFragmentManager.getInstance().GetCurrentFragment()==DesktopFragmentManager.getInstance().getToDoFragment())
                {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment=DesktopFragmentManager.getInstance().getMoreFragment();
                    fragmentTransaction.replace(R.id.container, fragment);
                    fragmentTransaction.commit();
                    DesktopFragmentManager.getInstance().SetCurrentFragment(fragment);
                    return false;
                }
                else if(DesktopFragmentManager.getInstance().GetCurrentFragment()==DesktopFragmentManager.getInstance().getBookingFragment())
                {
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.executePendingTransactions();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    // The calendar view is chosen exactly as for the calendar tab, and the
                    // calendar icon is tinted to match.
                    int calendarview = DmePreferences.getDmePreferences().getInt("CALENDAR_LAST_VIEW", 0);
                    setBottomItemColor(R.id.linear_calendar);

                    Fragment newFragment;

                    if (calendarview == CalendarBaseFragment.VIEW_MONTH) {
                        newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                    } else if (calendarview == CalendarBaseFragment.VIEW_WEEK) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                        }
                    } else if (calendarview == CalendarBaseFragment.VIEW_DAY) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarDayFragment();
                        } else {
                            newFragment = DesktopFragmentManager.getInstance().getCalendarWeekFragment();
                        }
                    } else {
                        newFragment = DesktopFragmentManager.getInstance().getCalendarMonthFragment();
                    }
                    fragmentTransaction.replace(R.id.container, newFragment);
                    fragmentTransaction.commit();
                    DesktopFragmentManager.getInstance().SetCurrentFragment(newFragment);
                    return false;
                }
                else {
                    initViews();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);
    }

    /**
     * Maps the login-to setting to a command id: 1 gives 2017, 2 gives 2007 and 3 gives 2013. Any
     * other value leaves command at 0, so no command is invoked.
     */
    private void getLoginTo(){
        int command = 0;
        switch (G.instance.getSettings().getDmeUI().getLoginTo().getValue()) {
            case 1:
                command = 2017;
                break;
            case 2:
                command = 2007;
                break;
            case 3:
                command = 2013;
                break;
        }

        if (command != 0) {
            G.instance.getCommandHandler().invokeCommandFromUI(command);
        }
    }
}
