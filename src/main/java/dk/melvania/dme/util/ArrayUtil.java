package dk.melvania.dme.util;

import java.util.ArrayList;

/**
 * Array helpers.
 */
public final class ArrayUtil {

	private ArrayUtil() {}

	/**
	 * @return the first newLength bytes of the array, padded with zeros when the array is shorter
	 */
	public static byte[] copyOf(byte[] original, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}

	/**
	 * @return the numbers from min to max (both included) as text, e.g. 1..3 gives "1","2","3";
	 * empty when max is below min
	 */
	public static ArrayList<String> generateRange(int min, int max) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = min; i <= max; i++) list.add(String.valueOf(i));
		return list;
	}
}
