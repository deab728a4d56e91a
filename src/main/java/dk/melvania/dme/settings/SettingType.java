/*
 * Integer codes returned by each Setting subclass from getSettingType, one per value type, from
 * STRING = 0 to BIGDECIMAL = 7.
 */
package dk.melvania.dme.settings;

public final class SettingType {
	public static final int STRING = 0;
	public static final int INT = 1;
	public static final int BOOLEAN = 2;
	public static final int DATE = 3;
	public static final int FLOAT = 4;
	public static final int LONG = 5;
	public static final int DOUBLE = 6;
	public static final int BIGDECIMAL = 7;
}
