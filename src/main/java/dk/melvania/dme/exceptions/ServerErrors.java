package dk.melvania.dme.exceptions;

/**
 * Server errors which do not directly relate to a specific command or feature.
 */
public final class ServerErrors
{
    /** Request already running. */
    public static final int REQUEST_ALREADY_RUNNING         = 2000;
    /**
     * These codes sit in the 2000 range; ServerLoginErrors starts at 2500.
     */
    public static final int ERROR_PARSING_REQUEST           = 2002;

    public static final int UNKNOWN                         = -1;


}
