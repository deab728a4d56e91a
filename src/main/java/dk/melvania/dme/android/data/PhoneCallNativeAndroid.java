package dk.melvania.dme.android.data;

import android.provider.CallLog;

import dk.melvania.dme.data.PhoneCallNative;

/**
 * The phone's call log. clear(true) deletes every entry; clear(false) deletes the entries that
 * are still marked new (calls not yet seen by the user).
 */
public class PhoneCallNativeAndroid implements PhoneCallNative {

	@Override
	public void clear(boolean fAll) {
		if (fAll) {
			GApp.instance.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		} else {
			GApp.instance.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NEW + "=?", new String[] { "1" });
		}
	}
}
