package dk.melvania.dme.ui;

/**
 * Callback of a user choice in a dialog or list.
 */
public interface DmeOnClickListener {
	/**
	 * @param sender the dialog or item the choice was made in
	 * @param which the button or position chosen
	 */
	void onClick(Object sender, int which);
}
