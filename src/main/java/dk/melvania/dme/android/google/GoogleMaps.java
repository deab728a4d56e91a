package dk.melvania.dme.android.google;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows a postal address in a maps application.
 */
public class GoogleMaps {

	/**
	 * Opens the address as a "geo:" search. Without an application for that scheme, the address is
	 * opened as a Google Maps web search instead.
	 */
	public static void locateAddress(Context context, String address) {
		String query = Uri.encode(address == null ? "" : address.trim());
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=" + query));
			if (!(context instanceof Activity)) {
				web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(web);
		}
	}
}
