package dk.melvania.dme.data;

/**
 * Base of the platform database helpers. The SQL helpers of the app database are in
 * DatabaseUtilAndroid; what is shared by every platform is here.
 */
public abstract class DatabaseUtil {
}
