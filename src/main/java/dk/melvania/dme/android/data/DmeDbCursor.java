/*
 * Reads rows of one SQLite query into a list of typed items. A constructor either wraps a ready
 * Cursor or queries a table in GApp's database; load then walks the rows, calling beforeStartRead
 * once before the first row and readCursor for each row. Subclasses may override createList and
 * addItem to change the result container. A cursor is read once: load closes and drops it, so a
 * later load returns an empty list.
 */
package dk.melvania.dme.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.melvania.dme.G;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeItemWithAttachment;
import dk.melvania.dme.email.SearchData;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;

import java.util.ArrayList;
import java.util.List;

public abstract class DmeDbCursor<E> {
	private Cursor cursor;
	/**
	 * Checked between rows; once set, load stops after the current row and returns what it has
	 * read.
	 */
	protected boolean canceled;
	/**
	 * When true, each item with attachments gets them loaded by its DME id, one extra provider
	 * query per such item.
	 */
	public boolean loadAttachmentItems;

	public DmeDbCursor(Cursor cursor) {
		this.cursor=cursor;
	}
	public DmeDbCursor(String tableName) {
		this(tableName,null,null);
	}
	public DmeDbCursor(String tableName, String columns[]) {
		this(tableName,columns,null);
	}

	public DmeDbCursor(String tableName, String columns[], String where) {
		SQLiteDatabase db=GApp.instance.getDb();
		String orderBy = null;
		// No selection arguments, grouping or ordering are passed, so the where text must be
		// complete SQL and row order is whatever SQLite returns.
		cursor=db.query(tableName, columns, where, null, null, null, orderBy);
	}

	public List<E> load() {
		return load(null);
	}

	/**
	 * Reads at most one item; null means no row produced a non-null item.
	 */
	public E loadFirst() {
		List<E> resultList=load(1);
		if (resultList.isEmpty()) {
			return null;
		} else {
			return resultList.get(0);
		}
    }

	protected List<E> createList() {
		return new ArrayList<>();
	}

	protected void addItem(List<E> resultList,  E item) {
		resultList.add(item);
	}

	public List<E> load(Integer maxCount) {
		// null means no limit; zero or a negative count throws.
		if (maxCount!=null && maxCount<=0) throw new DmeWrongArgumentException("Maxcount is incorrect. Expected null or >0");

		List<E> resultList=createList();
		if (cursor!=null) {
			try {
				if (cursor.moveToFirst()) {
					beforeStartRead(cursor);
					do {
						E item=readCursor(cursor);
						// A null from readCursor skips the row without counting toward maxCount;
						// with maxCount 2 and rows giving item, null, item, both items are
						// returned.
						if (item!=null) {
							if (item instanceof DmeItem) ((DmeItem)item).loadedFromStorage=true;

							if (loadAttachmentItems &&
									item instanceof DmeItemWithAttachment &&
									((DmeItemWithAttachment)item).hasAttachments()) {
								DmeItemWithAttachment itemWithAttachment=(DmeItemWithAttachment)item;
								SearchData searchData=new SearchData();
								searchData.parentId=itemWithAttachment.getDmeId();
								itemWithAttachment.setAttachments(G.instance.getAttachmentProvider().load(searchData));
							}

							addItem(resultList, item);
							if (maxCount!=null && resultList.size()>=maxCount) break;
						}
					} while (!canceled && cursor.moveToNext());
				}
			} finally {
				// Runs even when reading throws or breaks early; nulling the field makes any later
				// load return an empty list.
				cursor.close();
				cursor=null;
			}
		}

		return resultList;
	}

	protected abstract void beforeStartRead(Cursor cursor);
	protected abstract E readCursor(Cursor cursor);
}
