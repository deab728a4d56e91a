/*
 * Wraps a login action code and turns it into the text to show the user. getMessage maps three
 * codes to localized string resources, returns an empty string for codes 2, 4 and 5, and throws
 * for any other value. isNewOrDeletePrevious groups the two new-user codes.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dmemail.R;

public class DmeLoginAction
{
    public static final int ACTION_NEW_USER_DELETE_PREVIOUS = 1;
    public static final int ACTION_NEW_USER = 2;
    public static final int ACTION_UNKNOWN_PASSWORD = 3;
    public static final int ACTION_LOGGED_USER = 4;
    public static final int ACTION_DESTROY_PHONE = 5;
    public static final int ACTION_INCORRECT_SWIPE_PATTERN = 6;

    public final int value;

    /**
     * Any int is accepted; a code outside 1 to 6 fails only later, when getMessage is called.
     */
    public DmeLoginAction(int actionCode)
    {
        this.value = actionCode;
    }

    public String getMessage()
    {
        switch (value)
        {
            case ACTION_NEW_USER_DELETE_PREVIOUS:
                return GApp.instance.getString(R.string.qtn_G_SWITCH_USER_WARNING);
            case ACTION_UNKNOWN_PASSWORD:
                return GApp.instance.getString(R.string.qtn_G_LOGIN_PASS_UNKNOWN);
            case ACTION_NEW_USER:
            case ACTION_LOGGED_USER:
            case ACTION_DESTROY_PHONE:
                return "";
            case ACTION_INCORRECT_SWIPE_PATTERN:
                return GApp.instance.getString(R.string.qtn_G_TXT_INCORRECT_SWIPE);
        }
        // Reached only for codes with no case, such as 0 or 7.
        throw new DmeNotImplementedException("Unknown action " + value);
    }

	public boolean isNewOrDeletePrevious()
	{
        return (value == ACTION_NEW_USER || value == ACTION_NEW_USER_DELETE_PREVIOUS );
	}

}
