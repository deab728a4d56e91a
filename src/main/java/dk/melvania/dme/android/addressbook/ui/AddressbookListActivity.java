/*
 * Shows the address book contacts matched by the static filter and lets the user act on them in
 * one of three modes. In the normal mode, tapping a row opens the contact, and the menus start an
 * email or meeting, add contacts to the address book, or dial a number. In lite mode, the selected
 * addresses are appended to one participant field of the calendar event held by
 * CalendarEventController. In list-query mode, taps and the context menu are disabled and the
 * selected addresses are returned to the caller as a result string. The list adapter is built on a
 * worker thread and attached on the UI thread. The shared fields clickedContactPosition and
 * phoneNumbersAmount carry the long-pressed row and its number count from menu building to item
 * handling.
 */
package dk.melvania.dme.android.addressbook.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeListActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarEventController;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* <p>Description:
* Displays a list of address book contacts.
*/
public class AddressbookListActivity extends DmeListActivity
{
    /**
     * Context-menu item id that opens the pressed contact in the viewer.
     */
    private static final int CMD_DETAILS = 1;

    /**
     * Context-menu ids 2 to 19, one for each of the 18 phone fields of a contact;
     * onContextItemSelected maps each id back to the field it dials.
     */
    private static final int CMD_OFFICEPHONE = 2;
    private static final int CMD_MOBILEPHONE = 3;
    private static final int CMD_PHONE = 4;
    private static final int CMD_OFFPHONE = 5;
    private static final int CMD_HOMEPHONE = 6;
    private static final int CMD_MOBILE = 7;
    private static final int CMD_OFFICEMOBILE = 8;
    private static final int CMD_HOMEMOBILE = 9;
    private static final int CMD_HOMEPHONE2 = 10;
    private static final int CMD_OFFICEPHONE2 = 11;
    private static final int CMD_CARPHONE = 12;
    private static final int CMD_RADIOPHONE = 13;
    private static final int CMD_PAGER = 14;
    private static final int CMD_COMPANYPHONE = 15;
    private static final int CMD_ASSISTANTPHONE = 16;
    private static final int CMD_INTERNETPHONE = 17;
    private static final int CMD_OFFICEINTERNETPHONE = 18;
    private static final int CMD_HOMEINTERNETPHONE = 19;

    /**
     * Options-menu ids used in lite and list-query modes; they are kept apart from the phone ids 2
     * to 19.
     */
    private static final int CMD_OK = 20;
    private static final int SELECT_ALL = 21;
    private static final int BACK = 22;

    // menu group and command ids shared with the command handler
    private static final int MENU_GROUP = 1;
    /**
     * Id 0 marks the Create submenu, which holds the email and meeting items. The ids from 2004 up
     * are the shared command ids; CMD_NEWSEARCH and any unknown context id are forwarded to the
     * command handler.
     */
    private static final int MENU_CREATE = 0;
    private static final int CMD_EMAIL = 2004;
    private static final int CMD_NEWSEARCH = 2009;
    private static final int CMD_MEETING_REQUEST = 2012;
    private static final int CMD_SHOW_CREATE_EMAIL = 2026;
    private static final int CMD_MAKE_PHONE_CALL = 2045;
    private static final int CMD_ADD_TO_GLOBALADDRESSBOOK = 2061;

    private static final Logger logger = Logger.getLogger(AddressbookListActivity.class.getSimpleName());

    /**
     * Participant role codes passed as the int value of the LITE_MODE extra; onLiteModeDone picks
     * the event field to append to from them.
     */
    private static final int PARTICIPANTS_CHAIR = 0;
    private static final int PARTICIPANTS_REQUIRED = 1;
    private static final int PARTICIPANTS_OPTIONAL = 2;
    private static final int PARTICIPANTS_FYI = 3;
    /**
     * Stays -1 unless lite mode was requested; with -1 no branch of onLiteModeDone matches, so
     * nothing is appended.
     */
    private int liteModeParticipants = -1;

    private boolean liteMode;
    private ListView listView;

    private Button done_btn;

    @Inject private AddressbookRouter addressbookRouter;
    
    private TextView txtEmptyList;

    /**
     * Static search criteria read when loadData builds the adapter; a value assigned before this
     * activity is created is the one used for the query.
     */
    public static Addressbook filter;
    private AddressbookListAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Row of the last long-pressed contact, or -1 for none. getSelectedItems falls back to this
     * row when no row is marked, and onContextItemSelected reads it.
     */
    private int clickedContactPosition;
    /**
     * Count of non-empty phone fields on the last long-pressed contact, kept so that
     * CMD_MAKE_PHONE_CALL knows whether it was a plain item or a submenu.
     */
    private int phoneNumbersAmount;

    /**
     * Serves both as the key of the boolean intent extra that enables list-query mode and as the
     * key of the result extra that carries the selected addresses.
     */
    private final String QUERY_GAB = "QUERY";
    /**
     * When true, this is list-query mode: row taps and the context menu are skipped, and OK
     * returns the selection to the caller.
     */
    private boolean retrieveByList = false;

    public AddressbookListActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // On a detected crash, setup stops here, so no views are bound and no data is loaded.
        if(G.instance.getStatus().moveToMainScreenIfCrashed(this)) {
            return;
        }

        DmeActivity.requestWindowFeature(this);
        setContentView(R.layout.addressbook_list);
        // Missing extra means false, so a plain launch gets the normal browsing behavior.
        retrieveByList = getIntent().getBooleanExtra(QUERY_GAB, false);

        txtEmptyList = (TextView) findViewById(R.id.txtEmptyList);

        listView = this.getListView();
        // Rows do not take focus, so taps reach onListItemClick and long presses reach the context
        // menu.
        listView.setItemsCanFocus(false);
        listView.setLongClickable(true);

        clickedContactPosition = -1;
        phoneNumbersAmount = 0;

        // Lite mode is keyed on the extra's presence only. Its int value picks the participant
        // role, and PARTICIPANTS_REQUIRED is used when no int value can be read.
        liteMode = getIntent().hasExtra("LITE_MODE");
        if (liteMode) {
            liteModeParticipants = getIntent().getIntExtra("LITE_MODE", PARTICIPANTS_REQUIRED);
        }

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                Addressbook selectedContat;

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // With no adapter menu info, the menu is built for row 0.
                int index = 0;
                if (info != null) {
                    index = info.position;
                }

                selectedContat = (Addressbook) getListAdapter().getItem(index);

                // In list-query mode nothing is added, so no context menu appears. The position is
                // stored after createContextMenu because that method resets it to -1.
                if(!retrieveByList){
                    createContextMenu(menu, selectedContat);
                    clickedContactPosition = index;
                }
            }
        });

        done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone(view);
            }
        });

        GApp.instance.setCurrentActivity(this);
        DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);

        loadData();
    }


    private void loadData() {

        // The dialog is shown before the worker starts and cancelled in its finally block, so it
        // closes whether loading succeeds or throws.
        progressDialog = ProgressDialog.show(AddressbookListActivity.this, null, getResources().getString(R.string.qtn_searching));

        new Thread(new Runnable() {
            public void run() {

                try {
                    // The adapter is built off the UI thread. setListAdapter and the view changes
                    // are posted back with runOnUiThread, because views may only be touched on the
                    // UI thread.
                    adapter = new AddressbookListAdapter(AddressbookListActivity.this, filter);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setListAdapter(adapter);
                            // Exactly one of the empty-list text and the list is visible: an empty
                            // adapter shows the text and hides the list.
                            txtEmptyList.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                            listView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    });


                } catch (Exception e) {
                    // A load failure is reported through the app status and the log; the adapter
                    // is not attached, so the list stays without data.
                    G.instance.getStatus().setStatus(e.getMessage(), true, 5);
                    logger.log(Level.SEVERE, e.getMessage());
                } finally {
                    progressDialog.cancel();
                }

            }
        }).start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // In list-query mode a tap does not open the contact viewer.
        if(!retrieveByList) {
            onOpenItem(position);
        }
    }

    /**
     * Hands the contact at this adapter position to AddressbookContactViewer as the "contact"
     * extra.
     */
    private void onOpenItem(int position) {
        Intent intent = new Intent(this, AddressbookContactViewer.class);
        intent.putExtra("contact", (Addressbook) getListAdapter().getItem(position));
        // The viewer always gets the chair role in lite mode, whatever role this activity was
        // started with.
        if(liteMode)
            intent.putExtra("LITE_MODE", PARTICIPANTS_CHAIR);

        startActivity(intent);
    }

    /**
     * Delegates to ListView.getPositionForView, which gives the adapter position of the row
     * holding v, or ListView.INVALID_POSITION when v is not in the list.
     */
    public int getPosition(View v) {
        return listView.getPositionForView(v);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing the long-press row makes options-menu actions use only the marked rows.
        clickedContactPosition = -1;
        // Normal and lite mode get Create, Add to contacts and, at order 2, either New search or
        // OK. In list-query mode the menu depends on getChildCount, which counts the row views
        // currently laid out: OK and Select all when any are shown, otherwise Back.
        if(!retrieveByList) {
            Menu submenu1 = menu.addSubMenu(MENU_GROUP, MENU_CREATE, 1, R.string.qtn_txt_create);
            submenu1.add(MENU_GROUP, CMD_EMAIL, 0, R.string.qtn_email);
            submenu1.add(MENU_GROUP, CMD_MEETING_REQUEST, 1, R.string.qtn_txt_meeting_request);
            menu.add(MENU_GROUP, CMD_ADD_TO_GLOBALADDRESSBOOK, 5, R.string.qtn_txt_add_to_contacts);

            if (!liteMode)
                menu.add(MENU_GROUP, CMD_NEWSEARCH, 2, R.string.qtn_new_search);
            else
                menu.add(MENU_GROUP, CMD_OK, 2, R.string.qtn_G_TXT_OK);

        } else {
            if(listView.getChildCount() > 0) {
                menu.add(MENU_GROUP, CMD_OK, 2, R.string.qtn_G_TXT_OK);
                menu.add(MENU_GROUP, SELECT_ALL, 2, R.string.qtn_G_TXT_SELECT_ALL);

            } else
                menu.add(MENU_GROUP, BACK, 2, R.string.qtn_back);

        }

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        clickedContactPosition = -1;
        // Create and Add to contacts show only when at least one marked row has an email address
        // and lite mode is off. For example, two marked contacts without email give an empty
        // string from getSelectedItems, so both items are hidden.
        if(!retrieveByList) {
        MenuItem sep = menu.findItem(MENU_CREATE);
        MenuItem add = menu.findItem(CMD_ADD_TO_GLOBALADDRESSBOOK);

        if (!StringUtil.isNullOrEmpty(getSelectedItems()) && !liteMode) {
            sep.setVisible(true);
            add.setVisible(true);
        } else {
            sep.setVisible(false);
            add.setVisible(false);
        }

        return true;
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item as handled. A false return, for an unknown id or OK with
        // nothing selected, lets the framework keep processing it.
        switch (item.getItemId()) {

            case SELECT_ALL:
                setSelectedAll();
                break;
            case BACK:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case CMD_OK:
                if(retrieveByList) {
                    String selected = getSelectedItems();
                    // With no usable address, OK returns early, so the activity stays open and no
                    // result is set.
                    if(StringUtil.isNullOrEmpty(selected))
                        return false;

                    Intent data = new Intent();
                    data.putExtra(QUERY_GAB, selected);
                    setResult(RESULT_OK, data);
                } else {
                    // Outside list-query mode, OK appends the selection to the calendar event via
                    // onLiteModeDone and then closes.
                    onLiteModeDone();
                }
                finish();
                break;
            case CMD_NEWSEARCH:
                G.instance.getCommandHandler().invokeCommandFromUI(CMD_NEWSEARCH);
                finish();
                break;
            case CMD_EMAIL:
                sendEmail(getSelectedItems());
                break;
            case CMD_MEETING_REQUEST:
                    createMeeting(getSelectedItems());
                break;
            case CMD_ADD_TO_GLOBALADDRESSBOOK:
                // Every marked contact is inserted, whether or not it has an email address. The
                // toast reports how many inserts were made; with nothing marked, the count is 0.
                int count = 0;
                List<Addressbook> items = getAddressbookItems();
                for (Addressbook addressbook : items)
                {
                    count++;
                    addressbookRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(), addressbook);
                }
                DmeToast.makeText(this, GApp.instance.getString(dk.melvania.dmemail.R.string.qtn_G_TXT_CONTACTS_ADDED, count)).show();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Done button handler. Unlike the OK menu item, it always finishes; with an empty selection in
     * list-query mode no result is set, so the caller gets the default RESULT_CANCELED.
     */
    public void onDone(View v)
    {
        if(retrieveByList) {
            String selected = getSelectedItems();
            if(!StringUtil.isNullOrEmpty(selected))  {
                Intent data = new Intent();
                data.putExtra(QUERY_GAB, selected);
                setResult(RESULT_OK, data);
            }

        } else {
            onLiteModeDone();
        }



        finish();
    }

    /**
     * Appends the selected-address string to the participant field of the current calendar event
     * chosen by liteModeParticipants. For example, requiredParticipants "a@x, " plus a selection
     * of "b@y, c@z, " gives "a@x, b@y, c@z, ". The text is appended without checking for
     * duplicates, so each call adds it again.
     */
    private void onLiteModeDone() {
        String items= getSelectedItems();

        if (liteModeParticipants == PARTICIPANTS_CHAIR) {
            CalendarEvent currEvent = CalendarEventController.instance.item;
            currEvent.chair += items;

        } else if (liteModeParticipants == PARTICIPANTS_REQUIRED) {
            CalendarEvent currEvent = CalendarEventController.instance.item;
            currEvent.requiredParticipants += items;

        } else if (liteModeParticipants == PARTICIPANTS_OPTIONAL) {
            CalendarEvent currEvent = CalendarEventController.instance.item;
            currEvent.optionalParticipants += items;
        } else if (liteModeParticipants == PARTICIPANTS_FYI) {
            CalendarEvent currEvent = CalendarEventController.instance.item;
            currEvent.fyiParticipants += items;
        }
    }


    @Override public boolean onContextItemSelected(MenuItem item) {

        int icmd = item.getItemId();
        // The menu info is present when the item comes from the context menu itself. When it is
        // missing, the row stored by the context-menu listener is used.
        AdapterView.AdapterContextMenuInfo itemselected = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (itemselected != null) {
            clickedContactPosition = itemselected.position;
        }
        Addressbook selectedContat;
        // The pressed contact is looked up before the switch because every phone and add case
        // reads it.
        selectedContat = (Addressbook) getListAdapter().getItem(clickedContactPosition);

        switch (icmd) {

            // Choosing the Create submenu header only opens its items; nothing is done here.
            case MENU_CREATE:
                break;
            case CMD_EMAIL:
                sendEmail(getSelectedItems());
                break;
            case CMD_MEETING_REQUEST:
                createMeeting(getSelectedItems());
                break;
            case CMD_DETAILS:
                // Details opens the viewer only when the event carries its own row info.
                if (itemselected != null) {
                    onOpenItem(clickedContactPosition);
                }
                break;
            case CMD_ADD_TO_GLOBALADDRESSBOOK:
                // Context Add inserts just the pressed contact, while the options-menu Add inserts
                // every marked contact and shows a count.
                addressbookRouter.insert(G.instance.getSettings().getContact().getSecurityMode().getValue(), selectedContat);
                DmeToast.makeText(this, R.string.qtn_contacts_added, true).show();
                break;

            case CMD_COMPANYPHONE:
                makeCall(selectedContat.companyPhone);
                break;
            case CMD_INTERNETPHONE:
                makeCall(selectedContat.internetPhone);
                break;
            case CMD_ASSISTANTPHONE:
                makeCall(selectedContat.assistantPhone);
                break;
            case CMD_PAGER:
                makeCall(selectedContat.pager);
                break;
            case CMD_RADIOPHONE:
                makeCall(selectedContat.radioPhone);
                break;
            case CMD_CARPHONE:
                makeCall(selectedContat.carPhone);
                break;
            case CMD_OFFICEPHONE2:
                makeCall(selectedContat.officePhone2);
                break;
            case CMD_HOMEPHONE2:
                makeCall(selectedContat.homePhone2);
                break;
            case CMD_HOMEINTERNETPHONE:
                makeCall(selectedContat.homeInternetPhone);
                break;
            case CMD_OFFICEINTERNETPHONE:
                makeCall(selectedContat.officeInternetPhone);
                break;
            case CMD_HOMEMOBILE:
                makeCall(selectedContat.homeMobile);
                break;
            case CMD_OFFICEMOBILE:
                makeCall(selectedContat.officeMobile);
                break;
            case CMD_MOBILE:
                makeCall(selectedContat.mobile);
                break;
            case CMD_HOMEPHONE:
                makeCall(selectedContat.homePhone);
                break;
            case CMD_OFFPHONE:
                makeCall(selectedContat.offPhone);
                break;
            case CMD_PHONE:
                makeCall(selectedContat.phone);
                break;
            case CMD_MOBILEPHONE:
                makeCall(selectedContat.mobilePhone);
                break;
            case CMD_OFFICEPHONE:
                makeCall(selectedContat.officePhone);
                break;

            case CMD_MAKE_PHONE_CALL:
                // A single number is shown as a plain item, so its field is found here. The checks
                // follow the same field order as the count in createContextMenu, and the first
                // non-empty field is the only one. With two or more numbers, the submenu items
                // carry their own ids, so nothing is done here.
                if(phoneNumbersAmount == 1) {

                    //find number to call
                    if (!StringUtil.isNullOrEmpty(selectedContat.officePhone)) {
                        makeCall(selectedContat.officePhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.mobilePhone)) {
                        makeCall(selectedContat.mobilePhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.phone)) {
                        makeCall(selectedContat.phone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.offPhone)) {
                        makeCall(selectedContat.offPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.homePhone)) {
                        makeCall(selectedContat.homePhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.mobile)) {
                        makeCall(selectedContat.mobile);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.officeMobile)) {
                        makeCall(selectedContat.officeMobile);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.homeMobile)) {
                        makeCall(selectedContat.homeMobile);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.homePhone2)) {
                        makeCall(selectedContat.homePhone2);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.officePhone2)) {
                        makeCall(selectedContat.officePhone2);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.carPhone)) {
                        makeCall(selectedContat.carPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.radioPhone)) {
                        makeCall(selectedContat.radioPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.pager)) {
                        makeCall(selectedContat.pager);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.companyPhone)) {
                        makeCall(selectedContat.companyPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.assistantPhone)) {
                        makeCall(selectedContat.assistantPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.internetPhone)) {
                        makeCall(selectedContat.internetPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.officeInternetPhone)) {
                        makeCall(selectedContat.officeInternetPhone);
                    } else if (!StringUtil.isNullOrEmpty(selectedContat.homeInternetPhone)) {
                        makeCall(selectedContat.homeInternetPhone);
                    }
                }
                break;
        default:
            // Any other id is handed to the shared command handler, and this list is closed.
            G.instance.getCommandHandler().invokeCommandFromUI(icmd);
            finish();
            break;
        }
        return true;
    }

    /**
     * ACTION_CALL dials at once, without the dialer confirmation that ACTION_DIAL gives. The
     * number is concatenated into the "tel:" URI as it is.
     */
    private void makeCall(String phoneNum){
        Intent dialIntent = new Intent(Intent.ACTION_CALL);
        dialIntent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(dialIntent);
    }

    private void sendEmail(String recipients) {
        // With no recipients, nothing happens and the list stays open.
        if (StringUtil.isNullOrEmpty(recipients))
            return;

        Email email = new Email();
        email.recipients = recipients;
        // The new controller is not stored here, and the composer activity is started right after
        // it is created.
        new EmailController(email, CMD_SHOW_CREATE_EMAIL);

        Intent intent = new Intent(this, EmailComposerActivity.class);
        startActivity(intent);
        // Finishing removes this list from the back stack, so Back from the composer does not
        // return to it.
        finish();

    }


    private void createMeeting(String participants) {
        if (StringUtil.isNullOrEmpty(participants))
            return;

        // The selected addresses become the required participants of a fresh event, which is
        // passed to the meeting composer as the "CalendarEvent" extra.
        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.requiredParticipants = participants;

        Intent intent = new Intent(this, MeetingComposerActivity.class);
        intent.putExtra("CalendarEvent", calendarEvent);
        startActivity(intent);
        finish();

    }

    /**
     * Returns, in ascending order, the adapter positions of all rows whose selected flag is set.
     */
    public List<Integer> getMarkedIndexes() {

        ListAdapter adapter = getListAdapter();
        List<Integer> toDelete = new ArrayList<Integer>();

        for (int i = 0; i < adapter.getCount(); i++) {
            Addressbook item = (Addressbook) adapter.getItem(i);
            if (item.selected) {
                toDelete.add(i);
            }
        }
        return toDelete;
    }

    /**
     * Builds a recipient string from marked rows, with each address followed by ", ". For example,
     * marked rows a@x and b@y give "a@x, b@y, ". Marked contacts without a primary email are
     * skipped. With no adapter yet, the result is "".
     */
    public String getSelectedItems() {
        ListAdapter adapter = getListAdapter();
        if (adapter == null)
            return "";

        String s = "";

        for (int i = 0; i < adapter.getCount(); i++) {
            Addressbook item = (Addressbook) adapter.getItem(i);
            if (item.selected && !StringUtil.isNullOrEmpty(item.getPrimaryEmail())) {
                s += item.getPrimaryEmail() + ", ";
            }
        }

        // When no marked row has an address, the long-pressed row is used instead, and its single
        // address is returned with no trailing separator. The result stays "" if that contact has
        // no email either.
        if("".equals(s) && clickedContactPosition != -1) {
            Addressbook selectedItem = (Addressbook) adapter.getItem(clickedContactPosition);
            if(!StringUtil.isNullOrEmpty(selectedItem.getPrimaryEmail())){
                s = selectedItem.getPrimaryEmail();
            }
        }

        return s;
    }

    /**
     * Collects the contacts whose selected flag is set, whatever their email state; bulk Add uses
     * this list.
     */
    private List<Addressbook> getAddressbookItems() {
        ListAdapter adapter = getListAdapter();

        List<Addressbook> list = new ArrayList<Addressbook>();

        for (int i = 0; i < adapter.getCount(); i++) {
            Addressbook addressbook = (Addressbook) adapter.getItem(i);
            if (addressbook.selected) {
                list.add(addressbook);
            }
        }
        return list;
    }

    private void createContextMenu(Menu menu, Addressbook contact) {

        // Resetting here, and in both options-menu callbacks, keeps a stale long-press position
        // from leaking into a later options-menu action through getSelectedItems. The context-menu
        // listener then stores the pressed row once the menu is built.
        clickedContactPosition = -1;
        // Create is offered only outside lite mode. Details and Add to contacts are added in every
        // mode that reaches this method.
        if (!liteMode) {
            Menu submenu1 = menu.addSubMenu(MENU_GROUP, MENU_CREATE, 1,
                    R.string.qtn_txt_create);
            submenu1.add(MENU_GROUP, CMD_EMAIL, 0,
                    R.string.qtn_email);
            submenu1.add(MENU_GROUP, CMD_MEETING_REQUEST, 1,
                    R.string.qtn_txt_meeting_request);
        }
        menu.add(MENU_GROUP, CMD_DETAILS, 3, R.string.qtn_DETAILS);

        // count phone numbers
        phoneNumbersAmount = (StringUtil.isNullOrEmpty(contact.officePhone) ? 0
                : 1) +
                (StringUtil
                        .isNullOrEmpty(contact.mobilePhone) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.phone) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.offPhone) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.homePhone) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.mobile) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.officeMobile) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.homeMobile) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.homePhone2) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.officePhone2) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.carPhone) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.radioPhone) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.pager) ? 0 : 1) +
                (StringUtil.isNullOrEmpty(contact.companyPhone) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.assistantPhone) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.internetPhone) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.officeInternetPhone) ? 0
                        : 1) +
                (StringUtil.isNullOrEmpty(contact.homeInternetPhone) ? 0
                        : 1);

        // With no numbers, the call entry is left out. With one, a plain item is added and handled
        // by CMD_MAKE_PHONE_CALL. With several, a submenu lists each number under its own field
        // id.
        if (phoneNumbersAmount > 0) {
            if (phoneNumbersAmount == 1) {
                //if there's only one phone number, just make a call
                menu.add(MENU_GROUP, CMD_MAKE_PHONE_CALL, 4, R.string.qtn_txt_make_phone_call);
            } else {
                Menu submenu2 = menu.addSubMenu(MENU_GROUP, CMD_MAKE_PHONE_CALL, 4, R.string.qtn_txt_make_phone_call);

                if (!StringUtil.isNullOrEmpty(contact.officePhone))
                    submenu2.add(MENU_GROUP, CMD_OFFICEPHONE, 1, contact.officePhone);

                if (!StringUtil.isNullOrEmpty(contact.mobilePhone))
                    submenu2.add(MENU_GROUP, CMD_MOBILEPHONE, 2, contact.mobilePhone);

                if (!StringUtil.isNullOrEmpty(contact.phone))
                    submenu2.add(MENU_GROUP, CMD_PHONE, 3, contact.phone);

                if (!StringUtil.isNullOrEmpty(contact.offPhone))
                    submenu2.add(MENU_GROUP, CMD_OFFPHONE, 4, contact.offPhone);

                if (!StringUtil.isNullOrEmpty(contact.homePhone))
                    submenu2.add(MENU_GROUP, CMD_HOMEPHONE, 5, contact.homePhone);

                if (!StringUtil.isNullOrEmpty(contact.mobile))
                    submenu2.add(MENU_GROUP, CMD_MOBILE, 6, contact.mobile);

                if (!StringUtil.isNullOrEmpty(contact.officeMobile))
                    submenu2.add(MENU_GROUP, CMD_OFFICEMOBILE, 7, contact.officeMobile);

                if (!StringUtil.isNullOrEmpty(contact.homeMobile))
                    submenu2.add(MENU_GROUP, CMD_HOMEMOBILE, 8, contact.homeMobile);

                if (!StringUtil.isNullOrEmpty(contact.homePhone2))
                    submenu2.add(MENU_GROUP, CMD_HOMEPHONE2, 9, contact.homePhone2);

                if (!StringUtil.isNullOrEmpty(contact.officePhone2))
                    submenu2.add(MENU_GROUP, CMD_OFFICEPHONE2, 10, contact.officePhone2);

                if (!StringUtil.isNullOrEmpty(contact.carPhone))
                    submenu2.add(MENU_GROUP, CMD_CARPHONE, 11, contact.carPhone);

                if (!StringUtil.isNullOrEmpty(contact.radioPhone))
                    submenu2.add(MENU_GROUP, CMD_RADIOPHONE, 12, contact.radioPhone);

                if (!StringUtil.isNullOrEmpty(contact.pager))
                    submenu2.add(MENU_GROUP, CMD_PAGER, 13, contact.pager);

                if (!StringUtil.isNullOrEmpty(contact.companyPhone))
                    submenu2.add(MENU_GROUP, CMD_COMPANYPHONE, 14, contact.companyPhone);

                if (!StringUtil.isNullOrEmpty(contact.assistantPhone))
                    submenu2.add(MENU_GROUP, CMD_ASSISTANTPHONE, 15, contact.assistantPhone);

                if (!StringUtil.isNullOrEmpty(contact.internetPhone))
                    submenu2.add(MENU_GROUP, CMD_INTERNETPHONE, 16, contact.internetPhone);

                if (!StringUtil.isNullOrEmpty(contact.officeInternetPhone))
                    submenu2.add(MENU_GROUP, CMD_OFFICEINTERNETPHONE, 17, contact.officeInternetPhone);

                if (!StringUtil.isNullOrEmpty(contact.homeInternetPhone))
                    submenu2.add(MENU_GROUP, CMD_HOMEINTERNETPHONE, 18, contact.homeInternetPhone);
            }
        }
        menu.add(MENU_GROUP, CMD_ADD_TO_GLOBALADDRESSBOOK, 5,
                R.string.qtn_txt_add_to_contacts);

    }

    /**
     * Returns null until the background load in loadData assigns the adapter.
     */
    public AddressbookListAdapter getAdapter(){
        return adapter;
    }

    /**
     * Marks every row in the adapter and notifies it so that the rows are redrawn. It reads the
     * adapter field, which is set only once loading has finished.
     */
    public void setSelectedAll() {
        int count = adapter.getCount();
        for(int i = 0 ; i < count; i++) {
            Addressbook item =(Addressbook) adapter.getItem(i);
            item.selected = true;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In lite mode, Back also commits the selection to the calendar event before the normal
        // back handling runs. Both branches then call the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (liteMode) {
                onLiteModeDone();
            }
            return super.onKeyDown(keyCode, event);
        }else
            return super.onKeyDown(keyCode, event);
    }
}
