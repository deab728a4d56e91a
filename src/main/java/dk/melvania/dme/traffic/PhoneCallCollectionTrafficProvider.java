package dk.melvania.dme.traffic;

import android.database.Cursor;
import android.provider.CallLog;

import dk.melvania.dme.android.data.GApp;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the phone calls of the call log.
 */
public class PhoneCallCollectionTrafficProvider {
	private static final Logger logger = Logger.getLogger(PhoneCallCollectionTrafficProvider.class.getSimpleName());

	/**
	 * @return the calls made since the given time (ms), newest first
	 */
	public List<PhoneCall> load(long since) {
		List<PhoneCall> calls = new ArrayList<PhoneCall>();
		Cursor cursor = null;
		try {
			cursor = GApp.instance.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE },
					CallLog.Calls.DATE + ">?", new String[] { String.valueOf(since) }, CallLog.Calls.DATE + " DESC");
			if (cursor == null) return calls;
			while (cursor.moveToNext()) {
				int type = cursor.getInt(4);
				PhoneCall call = new PhoneCall(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), type != CallLog.Calls.OUTGOING_TYPE);
				call.setDmeId("call_" + cursor.getLong(0));
				calls.add(call);
			}
		} catch (Exception e) {
			// no permission or no call log on this phone
			logger.log(Level.WARNING, "Unable to read the call log: " + e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return calls;
	}
}
