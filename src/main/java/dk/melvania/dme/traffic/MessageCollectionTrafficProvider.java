package dk.melvania.dme.traffic;

import android.database.Cursor;
import android.net.Uri;

import dk.melvania.dme.android.data.GApp;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the text messages of the phone (the SMS content provider).
 */
public class MessageCollectionTrafficProvider {
	private static final Logger logger = Logger.getLogger(MessageCollectionTrafficProvider.class.getSimpleName());

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri SMS_SENT = Uri.parse("content://sms/sent");

	/**
	 * @return the received messages, newest first
	 */
	public List<Message> loadInbox() {
		return load(SMS_INBOX, true);
	}

	/**
	 * @return the sent messages, newest first
	 */
	public List<Message> loadSent() {
		return load(SMS_SENT, false);
	}

	/**
	 * @return received and sent messages
	 */
	public List<Message> load() {
		List<Message> all = new ArrayList<Message>(loadInbox());
		all.addAll(loadSent());
		return all;
	}

	private List<Message> load(Uri uri, boolean incoming) {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = null;
		try {
			cursor = GApp.instance.getContentResolver().query(uri, new String[] { "_id", "address", "body", "date" }, null, null, "date DESC");
			if (cursor == null) return messages;
			while (cursor.moveToNext()) {
				Message message = new Message(cursor.getString(1), cursor.getString(2), cursor.getLong(3), incoming);
				message.setDmeId((incoming ? "in_" : "out_") + cursor.getLong(0));
				messages.add(message);
			}
		} catch (Exception e) {
			// no permission or no SMS provider on this phone
			logger.log(Level.WARNING, "Unable to read messages: " + e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return messages;
	}
}
