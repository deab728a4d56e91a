/*
 * Stores DME items in one SQLite table per provider, keyed by the dmeid column, and keeps the sync
 * table and attachment provider in step with deletes and clears. Subclasses supply createItem and
 * getValues; the constructor calls createItem once to learn whether the item type carries
 * attachments and which parent type it has, and these scope all later attachment and sync-table
 * work. add and update write the row first and then have the item push its attachments to the
 * attachment provider.
 */
package dk.melvania.dme.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemProvider;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.exceptions.DmeNotImplementedException;

import java.util.List;

public abstract class DmeItemProviderAndroid<E extends DmeItem,TSearchData extends SearchData> implements DmeItemProvider<E,TSearchData> {
	protected final String tableName;
	private final boolean supportsAttachments;
	private final int parentType;

	protected DmeItemProviderAndroid(String tableName) {
		this.tableName=tableName;
		// createItem runs from this constructor, so a subclass implementation executes before the
		// subclass's own fields are set and must not depend on them.
		E item=createItem();
		supportsAttachments= item instanceof DmeItemWithAttachment;
		parentType=item.parentType;
	}

	@Override
	public void delete(String deleteDmeId, boolean rememberDelete) {
		deleteInternal(deleteDmeId, rememberDelete,null);
	}

	@Override
	public void delete(E item, boolean rememberDelete) {
		// Deleted-item details are serialised only when the delete is remembered, since only then
		// are they stored with the sync entry.
		deleteInternal(item.getDmeId(),rememberDelete,rememberDelete? item.writeDeletedDetails(): null);
	}

	private void deleteInternal(String deleteDmeId, boolean rememberDelete,byte data[]) {
		DatabaseUtilAndroid.deleteByDmeId(tableName, deleteDmeId);
		if (supportsAttachments) {
			G.instance.getAttachmentProvider().delete(deleteDmeId, parentType);
		}

		//We need to delete from sync table because we delete an item that maybe is just added as new. We do not want to
		//send that info to the server
		G.instance.getSyncTableProvider().delete(deleteDmeId);

		//Remember the delete with the parent type of this provider
		if (rememberDelete) {
			G.instance.getSyncTableProvider().add(deleteDmeId,-1,parentType,data);
		}
	}

	@Override
	public void updateSyncState(String dmeId, int syncstate) {
		DatabaseUtilAndroid.updateSyncState(tableName, dmeId, syncstate);
	}

	@Override
	public void add(E item) {
		// Delete-then-insert makes add an overwrite: adding the same dmeid twice leaves one row.
		DatabaseUtilAndroid.deleteByDmeId(tableName, item.getDmeId());

		DatabaseUtilAndroid.insert(tableName, getValues(item));

		if (supportsAttachments) ((DmeItemWithAttachment)item).addAttachmentsToProvider();
	}

	@Override
	public void add(List<E> items) {
		throw new DmeNotImplementedException(DmeItemProviderAndroid.class.getSimpleName()+".add(items)");
	}

	@Override
	public void update(E item) {
		ContentValues values=getValues(item);
		// dmeid is removed because it is the key in the where clause; when no row matched, the
		// full values including dmeid are inserted, so update also creates missing rows.
		values.remove("dmeid");
		long rows=DatabaseUtilAndroid.update(tableName, values, "dmeid=?", new String[]{item.getDmeId()});
		if (rows==0) {
			DatabaseUtilAndroid.insert(tableName, getValues(item));
		}

		if (supportsAttachments) ((DmeItemWithAttachment)item).addAttachmentsToProvider();
	}

	@Override
	public void clear() {
		DatabaseUtilAndroid.clear(tableName);
		// Besides emptying the table, clear removes sync-table entries and attachments of this
		// provider's parent type.
		G.instance.getSyncTableProvider().clearByParentType(parentType);
		if (supportsAttachments) G.instance.getAttachmentProvider().clear(parentType);
	}

	@Override
	public List<E> loadSync(StringBuffer addressesUsed, int option, int emailSearchMaxCount, int mobileSearchMaxCount) {
		throw new DmeNotImplementedException("loadSync is not implemented");
	}

	@Override
	public int getCount() {
		// Counts by querying every row; a null cursor counts as 0, and the cursor is closed in
		// either case.
		Cursor cursor=GApp.instance.getDb().query(tableName, null,null,null,null,null,null);
		try {
			if (cursor==null) {
				return 0;
			} else {
				return cursor.getCount();
			}
		} finally {
			if (cursor!=null) cursor.close();
		}
	}

	protected abstract E createItem();

	protected abstract ContentValues getValues(E item);
}
