package dk.melvania.dme.ui;

/**
 * A found piece of text: where it starts and how long it is.
 */
public class ItemPosition {
	public final int index;
	public final int length;

	public ItemPosition(int index, int length) {
		this.index = index;
		this.length = length;
	}
}
