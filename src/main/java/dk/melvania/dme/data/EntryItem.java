package dk.melvania.dme.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One entry of a choice list (spinner, list preference): the key stored and the text shown.
 */
public class EntryItem {
	public final String key;
	public final String text;

	public EntryItem(int key, String text) {
		this(String.valueOf(key), text);
	}

	public EntryItem(String key, String text) {
		this.key = key;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * @return the texts of the items in the order of the map
	 */
	public static String[] getItemsText(LinkedHashMap<String, EntryItem> items) {
		ArrayList<String> texts = new ArrayList<String>(items.size());
		for (EntryItem item : items.values()) texts.add(item.text);
		return texts.toArray(new String[texts.size()]);
	}

	/**
	 * @return the item at the given position of the map, or null when the index is out of range
	 */
	public static EntryItem getItemByIndex(LinkedHashMap<String, EntryItem> items, int index) {
		if (index < 0) return null;
		int i = 0;
		for (EntryItem item : items.values()) {
			if (i++ == index) return item;
		}
		return null;
	}
}
