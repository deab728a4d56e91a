/*
 * Builds the app's options menu from license flags and stored settings, and makes an action-bar
 * overflow button visible. createFullOptionsMenu adds top-level Create and Sync items, then the
 * Create, Sync, Search, Actions, Tools, Unlock, View and About entries. Several submenus, and some
 * entries inside them, appear only when the matching sync feature is licensed. Other entries
 * depend on the stored server version, the allow-change-password setting and the fingerprint
 * hardware. addView fills the View submenu, and the caller gets the Actions submenu back to fill.
 */
package dk.melvania.dme.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.settings.GeneralSettings;
import dk.melvania.dmemail.R;

public class DmeMenu {

    /**
     * Used as the group id of the two top-level items and as the base of their ids, which keeps
     * them apart from the submenu entry ids (2001 to 2070).
     */
    public static final int START = 5000;

    /**
     * Each group id is also used as its submenu's item id and order, so the submenus sort Create,
     * Sync, Search, Actions, Tools, View, Unlock and then About at 90.
     */
    public static final int MENU_GROUP_CREATE = 1;
    public static final int MENU_GROUP_SYNC = 2;
    public static final int MENU_GROUP_SEARCH = 3;
    public static final int MENU_GROUP_ACTION = 4;
    public static final int MENU_GROUP_TOOLS = 5;
    public static final int MENU_GROUP_VIEW = 6;
    public static final int MENU_GROUP_UNLOCK = 7;
    public static final int MENU_GROUP_HIDE_LOCK = 89;
    public static final int MENU_GROUP_ABOUT = 90;

    public static final int MENU_ITEM_CREATE = START + 1; // 5001
    public static final int MENU_ITEM_SYNC = START + 2; // 5002
    public static final int MENU_ITEM_UNLOCK = START + 3; // 5003

    public static void createFullOptionsMenu(int order, Menu menu) {
        createFullOptionsMenu(order, menu, false);
    }

    /**
     * Returns the Actions submenu for the caller to fill, or null when showActions is false. For
     * example, with only email licensed: Create holds just Email, Search holds the server and
     * phone email entries, and View holds only Folders.
     */
    public static SubMenu createFullOptionsMenu(int order, Menu menu, boolean showActions) {
        boolean email = G.instance.getLicense().emailSyncHasLicense();
        boolean calendar = G.instance.getLicense().calendarSyncHasLicense();
        boolean contact = G.instance.getLicense().contactSyncHasLicense();
        boolean todo = G.instance.getLicense().todoSyncHasLicense();
        boolean searchGAB = G.instance.getLicense().searchGabHasLicense();
        SubMenu actionSubMenu = null;

        // Toplevel items; each group's order equals its group id
        menu.add(START, MENU_ITEM_CREATE, MENU_GROUP_CREATE, R.string.qtn_txt_create);
        // Only the top-level Create item is added when neither email nor calendar is licensed.
        if (email || calendar) {
            {
                SubMenu newSubMenu = menu.addSubMenu(MENU_GROUP_CREATE, MENU_GROUP_CREATE, MENU_GROUP_CREATE, R.string.qtn_txt_create);

                if (email) {
                    newSubMenu.add(MENU_GROUP_CREATE, 2004, 0, R.string.qtn_email);
                }

                if (calendar) {
                    newSubMenu.add(MENU_GROUP_CREATE, 2012, 1, R.string.qtn_txt_meeting_request);
                }
            }
        }

        menu.add(START, MENU_ITEM_SYNC, MENU_GROUP_SYNC, R.string.qtn_synchronize);

        {
            SubMenu newSubMenu = menu.addSubMenu(MENU_GROUP_SYNC, MENU_GROUP_SYNC, MENU_GROUP_SYNC, R.string.qtn_synchronize);

            // x++ gives the six entries orders 0 to 5 in listing order. They are added whatever
            // the licenses are.
            int x = 0;
            newSubMenu.add(MENU_GROUP_SYNC, 2033, x++, R.string.qtn_email);
            newSubMenu.add(MENU_GROUP_SYNC, 2034, x++, R.string.qtn_calendar);
            newSubMenu.add(MENU_GROUP_SYNC, 2035, x++, R.string.qtn_address_book);
            newSubMenu.add(MENU_GROUP_SYNC, 2043, x++, R.string.qtn_todo);
            newSubMenu.add(MENU_GROUP_SYNC, 2036, x++, R.string.qtn_Files);
            newSubMenu.add(MENU_GROUP_SYNC, 2001, x++, R.string.qtn_sync_all);
        }

        // With searchGAB true and email false, Search holds only the GAB entry at order 0.
        if (searchGAB || email) {
            SubMenu newSubMenu = menu.addSubMenu(MENU_GROUP_SEARCH, MENU_GROUP_SEARCH, MENU_GROUP_SEARCH, R.string.qtn_search);
            if (searchGAB) {
                newSubMenu.add(MENU_GROUP_SEARCH, 2009, 0, R.string.qtn_GAB_LABEL);
            }
            if (email) {
                newSubMenu.add(MENU_GROUP_SEARCH, 2010, 1, R.string.qtn_G_TXT_EMAIL_ON_SERVER);
                newSubMenu.add(MENU_GROUP_SEARCH, 2021, 2, R.string.qtn_G_TXT_EMAIL_ON_PHONE);
            }
        }

        if (showActions) {
            actionSubMenu = menu.addSubMenu(MENU_GROUP_ACTION, MENU_GROUP_ACTION, MENU_GROUP_ACTION, R.string.qtn_actions_mnu);
        }

        {
            SubMenu newSubMenu = menu.addSubMenu(MENU_GROUP_TOOLS, MENU_GROUP_TOOLS, MENU_GROUP_TOOLS, R.string.qtn_tools);

            newSubMenu.add(MENU_GROUP_TOOLS, 2015, 0, R.string.qtn_G_TXT_SETTINGS);

            newSubMenu.add(MENU_GROUP_TOOLS, 2003, 1, R.string.qtn_ii_reset);

            // Compared by number. A missing SERVER_VERSION falls back to the default, which counts
            // below 3.6 and keeps Out of Office hidden.
            if (GeneralSettings.isVersionAtLeast(DmePreferences.getDmePreferences().getString("SERVER_VERSION", ""), 3, 6)) {
                newSubMenu.add(MENU_GROUP_TOOLS, 2031, 2, R.string.qtn_G_TXT_OUT_OF_OFFICE);
            }

            if (G.instance.getSettings().getSecurity().getAllowChangePassword().getValue()) {
                newSubMenu.add(MENU_GROUP_TOOLS, 2060, 3, R.string.qtn_change_password);
            }

            // Added to the top-level menu, not the Tools submenu, so Unlock shows as its own
            // submenu at order 7.
            Menu unlockMenu = menu.addSubMenu(MENU_GROUP_UNLOCK, MENU_GROUP_UNLOCK, MENU_GROUP_UNLOCK, R.string.Unlock);

            unlockMenu.add(MENU_GROUP_UNLOCK, 2070, 0, R.string.use_password_to_unlock).setCheckable(true);
            unlockMenu.add(MENU_GROUP_UNLOCK, 2059, 1, R.string.setUnlockPattern).setCheckable(true);
            // FingerprintManager exists only from API 23. The guard keeps older devices from
            // touching it, and the entry is added only if the service is present and reports
            // hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) GApp.instance.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    unlockMenu.add(MENU_GROUP_UNLOCK, 2068, 2, R.string.use_fingerprint_to_unlock).setCheckable(true);
                }
            }

            // Exclusive checking makes the unlock entries a radio group: checking one unchecks the
            // others. No entry is checked here.
            unlockMenu.setGroupCheckable(MENU_GROUP_UNLOCK, true, true);

            // Log stays last at order 4 even when Out of Office (2) or Change password (3) is
            // skipped, because gaps in order values are allowed.
            newSubMenu.add(MENU_GROUP_TOOLS, 2020, 4, R.string.qtn_log);
        }

        if (email || calendar || contact || todo) {
            addView(menu, MENU_GROUP_VIEW, email, calendar, contact, todo);
        }

        {
            // Toplevel group - order 90
            menu.add(MENU_GROUP_ABOUT, 2019, MENU_GROUP_ABOUT, R.string.qtn_about);
        }

        return actionSubMenu;
    }

    private static void addView(Menu menu, int group, boolean email, boolean calendar, boolean contact, boolean todo) {
        SubMenu grpViewSort = menu.addSubMenu(MENU_GROUP_VIEW, MENU_GROUP_VIEW, MENU_GROUP_VIEW, R.string.qtn_view);
        if (email) {
            grpViewSort.add(group, 2018, 0, R.string.qtn_G_TXT_FOLDERS);
        }
        if (calendar) {
            grpViewSort.add(group, 2007, 1, R.string.qtn_calendar);
        }
        if (contact) {
            grpViewSort.add(group, 2008, 2, R.string.qtn_address_book);
        }
        if (todo) {
            grpViewSort.add(group, 2013, 3, R.string.qtn_todo);
        }
    }

    /**
     * If the layout has no such view, findViewById returns null and the resulting exception is
     * caught, so the call does nothing.
     */
    @SuppressLint("NewApi")
    public static void showActionBarOverflowMenuBtnIfNeed(Activity activity) {
        try {
            // Make the action bar's overflow menu button visible
            View overflowMenuBtn = activity.findViewById(R.id.actions_bar_overflow_menu_section);
            overflowMenuBtn.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Looks only inside the anchor's view tree, not the whole activity.
     */
    @SuppressLint("NewApi")
    public static void showActionBarOverflowMenuBtnIfNeed(View anchor, Activity activity) {
        try {
            // Make the action bar's overflow menu button visible
            View overflowMenuBtn = anchor.findViewById(R.id.actions_bar_overflow_menu_section);
            overflowMenuBtn.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

}
