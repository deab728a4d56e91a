package dk.melvania.dme.android.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

import dk.melvania.dme.android.data.GApp;

/**
 * Clipboard access for API levels below 11 (android.text.ClipboardManager).
 */
@SuppressWarnings("deprecation")
public class ClipboardManagerUtilOld {

	public static void clearClipboard() {
		ClipboardManager clipboard = (ClipboardManager) GApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;
		clipboard.setText("");
	}
}
