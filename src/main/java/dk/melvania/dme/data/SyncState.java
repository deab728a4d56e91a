package dk.melvania.dme.data;

import java.io.Serializable;

/**
 * Synchronization state of an item: 1 created, 2 updated, -1 deleted, 0 synchronized and -2 draft
 * (a draft is kept on the phone only and is not sent to the server).
 */
public class SyncState implements Serializable {
	private static final long serialVersionUID = -3172540086716399043L;

	public static final int SYNCHRONIZED = 0;
	public static final int CREATED = 1;
	public static final int UPDATED = 2;
	public static final int DRAFT = -2;
	public static final int DELETED = -1;

	public int value = SYNCHRONIZED;

	public boolean isSynchronized() { return value == SYNCHRONIZED; }
	public boolean isCreated() { return value == CREATED; }
	public boolean isDeleted() { return value == DELETED; }
	public boolean isDraft() { return value == DRAFT; }

	public void setSynchronized() { value = SYNCHRONIZED; }
	public void setCreated() { value = CREATED; }
	public void setDeleted() { value = DELETED; }
	public void setDraft() { value = DRAFT; }

	/**
	 * A created (not yet sent) or draft item stays in that state, so the server still gets a create.
	 */
	public void setUpdated() {
		if (value != CREATED && value != DRAFT) value = UPDATED;
	}

	@Override
	public String toString() {
		switch (value) {
			case SYNCHRONIZED: return "synchronized(0)";
			case CREATED: return "created(1)";
			case UPDATED: return "updated(2)";
			case DRAFT: return "draft(-2)";
			case DELETED: return "deleted(-1)";
			default: return "unknown(" + value + ")";
		}
	}
}
