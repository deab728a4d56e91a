package dk.melvania.dme.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.AttachmentProvider;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.security.SecureFileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attachment records in the table dme_attachment: one row per attachment with its parent id,
 * the parent type, its position and the whole record serialized in details. The files themselves
 * are in the secure store; deleting records of a parent also deletes its files.
 */
public class AttachmentProviderAndroid extends DmeItemProviderAndroid<Attachment, SearchData> implements AttachmentProvider {

	private static final Logger logger = Logger.getLogger(AttachmentProviderAndroid.class.getSimpleName());

	private static final String TABLE_NAME = "dme_attachment";
	private static final String COLUMN_PARENT_ID = "parent_id";
	private static final String COLUMN_INDEX = "idx";

	public AttachmentProviderAndroid() {
		super(TABLE_NAME);
	}

	public static String[] getCreate() {
		return new String[] {
				DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, new String[] {
						DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
						DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
						DatabaseUtilAndroid.getCOLUMN_HASH_Create(),
						DatabaseUtilAndroid.getCOLUMN_Details_Create(),
						DatabaseUtilAndroid.getCOLUMN_TYPE_Create(),
						COLUMN_PARENT_ID + " TEXT",
						COLUMN_INDEX + " INTEGER",
				}),
				DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_PARENT_ID),
				DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, "type"),
		};
	}

	@Override
	protected Attachment createItem() {
		return new Attachment();
	}

	@Override
	protected ContentValues getValues(Attachment item) {
		ContentValues values = new ContentValues();
		DatabaseUtilAndroid.setColumns_DmeId_SyncState_Hash(values, item);
		values.put("details", write(item));
		values.put("type", item.parentType);
		values.put(COLUMN_PARENT_ID, item.parentId);
		values.put(COLUMN_INDEX, item.index);
		return values;
	}

	private static byte[] write(Attachment item) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(item);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to store attachment " + item.getDmeId(), e);
		}
	}

	private static Attachment read(byte[] details) {
		if (details == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(details));
			try {
				return (Attachment) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read attachment record: " + e);
			return null;
		}
	}

	/**
	 * The attachments matching the search data: of SearchData.parentId, or the one with
	 * SearchData.id, optionally of one sync state; in their order in the parent.
	 */
	@Override
	public List<Attachment> load(SearchData searchData) {
		List<String> conditions = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		if (searchData != null) {
			if (searchData.parentId != null && searchData.parentId.length() > 0) {
				conditions.add(COLUMN_PARENT_ID + "=?");
				args.add(searchData.parentId);
			}
			if (searchData.id != null && searchData.id.length() > 0) {
				conditions.add("dmeid=?");
				args.add(searchData.id);
			}
			if (searchData.syncState != null) {
				conditions.add("sync_state=?");
				args.add(String.valueOf(searchData.syncState));
			}
			if (searchData.syncStateIgnored != null) {
				conditions.add("sync_state!=?");
				args.add(String.valueOf(searchData.syncStateIgnored));
			}
		}
		List<Attachment> result = new ArrayList<Attachment>();
		Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, new String[] { "details" },
				DatabaseUtilAndroid.concateSelection(conditions, "AND"),
				args.isEmpty() ? null : args.toArray(new String[args.size()]), null, null, COLUMN_INDEX);
		if (cursor == null)
			return result;
		try {
			while (cursor.moveToNext()) {
				Attachment attachment = read(cursor.getBlob(0));
				if (attachment != null) {
					attachment.loadedFromStorage = true;
					result.add(attachment);
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Deletes the attachment with the id, or the attachments of the parent with the id.
	 */
	@Override
	public void delete(String dbid, boolean deleteFiles) {
		if (deleteFiles) {
			Cursor cursor = GApp.instance.getDb().query(TABLE_NAME, new String[] { "details" },
					"dmeid=? OR " + COLUMN_PARENT_ID + "=?", new String[] { dbid, dbid }, null, null, null);
			try {
				while (cursor.moveToNext()) {
					deleteFile(read(cursor.getBlob(0)));
				}
			} finally {
				cursor.close();
			}
		}
		GApp.instance.getDb().delete(TABLE_NAME, "dmeid=? OR " + COLUMN_PARENT_ID + "=?", new String[] { dbid, dbid });
	}

	@Override
	public void delete(Attachment item, boolean deleteFiles) {
		DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, item.getDmeId());
		if (deleteFiles)
			deleteFile(item);
	}

	private static void deleteFile(Attachment attachment) {
		if (attachment == null)
			return;
		SecureFileStore.deleteAttachmentFile(Integer.toString(attachment.parentType), attachment.parentId, attachment.getDmeId());
	}

	@Override
	public void delete(String parentDmeId, int parentType) {
		GApp.instance.getDb().delete(TABLE_NAME, COLUMN_PARENT_ID + "=? AND type=?",
				new String[] { parentDmeId, String.valueOf(parentType) });
		Attachment.delete(parentDmeId, parentType);
	}

	@Override
	public void clear(int parentType) {
		GApp.instance.getDb().delete(TABLE_NAME, "type=?", new String[] { String.valueOf(parentType) });
		Attachment.clear(parentType);
	}

	/** Deletes every attachment record and file */
	@Override
	public void clear() {
		DatabaseUtilAndroid.clear(TABLE_NAME);
		Attachment.clear();
	}
}
