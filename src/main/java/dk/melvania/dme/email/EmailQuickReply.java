/*
 * Defines four quick-reply choices as int codes 0 to 3, each pairing the recipient scope (sender
 * or all) with whether history is included.
 */
package dk.melvania.dme.email;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.EntryItem;
import dk.melvania.dmemail.R;

import java.util.LinkedHashMap;

public class EmailQuickReply {
	public static final int TO_SENDER_WITH_HISTORY = 0;
	public static final int TO_SENDER_WITHOUT_HISTORY = 1;
	public static final int TO_ALL_WITH_HISTORY = 2;
	public static final int TO_ALL_WITHOUT_HISTORY = 3;
	
	public static LinkedHashMap<String, EntryItem> getItems() {
		// Keys are the codes as decimal strings, "0" to "3", and the linked map keeps that
		// insertion order when iterated; labels come from string resources through GApp.instance,
		// which must be set first.
		LinkedHashMap<String, EntryItem> hashmap = new LinkedHashMap<String, EntryItem>();
		hashmap.put(""+TO_SENDER_WITH_HISTORY, new EntryItem(TO_SENDER_WITH_HISTORY, GApp.instance.getString(R.string.toSenderWithHistory)));
		hashmap.put(""+TO_SENDER_WITHOUT_HISTORY, new EntryItem(TO_SENDER_WITHOUT_HISTORY, GApp.instance.getString(R.string.toSenderWithoutHistory)));
		hashmap.put(""+TO_ALL_WITH_HISTORY, new EntryItem(TO_ALL_WITH_HISTORY, GApp.instance.getString(R.string.toAllWithHistory)));
		hashmap.put(""+TO_ALL_WITHOUT_HISTORY, new EntryItem(TO_ALL_WITHOUT_HISTORY, GApp.instance.getString(R.string.toAllWithoutHistory)));
		return hashmap;
	}
}
