package dk.melvania.dme.data;

/**
 * Information about the SIM card and the mobile network.
 */
public abstract class SimInfo {
	public abstract String getCellId();
	public abstract String getCurrentNetworkOperator();
	public abstract String getHomeOperator();
	public abstract String getLocationAreaCode();
	public abstract String getMobileCountryCode();
	public abstract String getMobileOperatorCode();
	public abstract String getHomeOperatorCode();
	public abstract String getHomeCountryCode();
	public abstract boolean isRoaming();
	public abstract String getSimId();
	public abstract String getPhoneNumber();
}
