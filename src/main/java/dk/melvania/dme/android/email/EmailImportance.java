/*
 * Integer codes for importance: 1 high, 2 normal, 3 low.
 */
package dk.melvania.dme.android.email;

/**
 * Mail importance.
 */
public class EmailImportance {

    public static final int HIGH = 1;
    public static final int NORMAL = 2;
    public static final int LOW = 3;

}
