package dk.melvania.dme.android.clipboard;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import dk.melvania.dme.android.data.GApp;

/**
 * Clipboard access for API 11 and higher.
 */
@TargetApi(11)
public class ClipboardManagerUtil {

	/** Replaces the clipboard content with an empty text, so nothing copied in DME stays there */
	public static void clearClipboard() {
		ClipboardManager clipboard = (ClipboardManager) GApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null)
			return;
		if (Build.VERSION.SDK_INT >= 28) {
			clipboard.clearPrimaryClip();
		} else {
			clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		}
	}
}
