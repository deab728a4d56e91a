package dk.melvania.dme.exceptions;

/**
 * Server errors occuring while logging in to the server.
 */
public final class ServerLoginErrors
{
    /** Unknown/environment error. */
    public static final int LOGIN_UNKNOWN                   = 2500;

    /** The user must change password. */
    public static final int MUST_CHANGE_PASSWORD            = 2510;

    /** Password expired. */
    public static final int PASSWORD_EXPIRED                = 2520;

    public static final int USER_UNKNOWN                    = 2530;

    /** Wrong password. */
    public static final int WRONG_PASSWORD                  = 2540;

    /** Account disabled. */
    public static final int ACCOUNT_DISABLED               = 2550;

    /** Account expired. */
    public static final int ACCOUNT_EXPIRED                = 2560;

    /** Whether the error code is one of the login errors above. */
    public static boolean isLoginError(int errorCode)
    {
        // Only the seven codes listed return true; any other value, such as 2000 or -1 from
        // ServerErrors, returns false. A new login code must be added here too.
        switch(errorCode) {
            case LOGIN_UNKNOWN:
            case MUST_CHANGE_PASSWORD:
            case PASSWORD_EXPIRED:
            case USER_UNKNOWN:
            case WRONG_PASSWORD:
            case ACCOUNT_DISABLED:
            case ACCOUNT_EXPIRED:
                return true;

            default:
                return false;
        }
    }
}
