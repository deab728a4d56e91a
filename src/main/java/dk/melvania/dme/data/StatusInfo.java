package dk.melvania.dme.data;

/**
 * The current status line: its text and whether it reports an error.
 */
public class StatusInfo {
	public String text = "";
	public boolean isError;

	public StatusInfo() {}

	public StatusInfo(String text, boolean isError) {
		this.text = text == null ? "" : text;
		this.isError = isError;
	}

	@Override
	public String toString() {
		return (isError ? "Error: " : "") + text;
	}
}
