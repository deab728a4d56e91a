package dk.melvania.dme.data;

/**
 * Base of the platform database helpers. The SQL helpers of the app database are in
 * DatabaseUtilAndroid; what is shared by every platform is here.
 */
public abstract class DatabaseUtil {

	/**
	 * Builds the parameter placeholders of an IN clause, e.g. "?,?,?" for 3.
	 */
	public static String getParameterPlaceholders(int count) {
		StringBuilder sb = new StringBuilder(Math.max(0, count * 2));
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}
}
