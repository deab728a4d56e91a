package dk.melvania.dme.data;

/**
 * The current status line: its text and whether it reports an error.
 */
public class StatusInfo {
	public String text = "";
	public boolean isError;

	@Override
	public String toString() {
		return (isError ? "Error: " : "") + text;
	}
}
