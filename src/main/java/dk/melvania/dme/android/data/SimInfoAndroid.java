/*
 * Answers SIM and cell queries from the TelephonyManager held by GApp.instance, turning
 * unspecified values into empty strings. Cell id and location area code come from a GSM cell
 * location and fall back to "0" for any other kind. Country and operator codes are cut from the
 * operator code strings of the current network and of the SIM.
 */
package dk.melvania.dme.android.data;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import dk.melvania.dme.data.SimInfo;
import dk.melvania.dme.util.StringUtil;

public class SimInfoAndroid extends SimInfo {
  public SimInfoAndroid() {
  }

  /**
   * Returns an empty string when StringUtil.stringUnspecified reports the value as unspecified;
   * otherwise returns the value unchanged.
   */
  private static String unspecifiedToEmpty(String s) {
    if (StringUtil.stringUnspecified(s))
      return "";
    else
      return s;
  }

  /**
   * Zero and negative numbers become "", e.g. a cell id of -1 gives "" while 4021 gives "4021".
   */
  private static String unspecifiedToEmpty(int value) {
    if (value <= 0)
      return "";
    else
      return "" + value;
  }

  /**
   * Returns "" for an unspecified GSM cell id but "0" when the location is null or not GSM, since
   * instanceof is false for null.
   */
  @Override
  public String getCellId() {
    CellLocation cl = GApp.instance.getTelephonyManager().getCellLocation();
    if (cl instanceof GsmCellLocation) {
      GsmCellLocation gcl = (GsmCellLocation)cl;
      return unspecifiedToEmpty(gcl.getCid());
    }
    return "0";
  }

  @Override
  public String getCurrentNetworkOperator() {
    return unspecifiedToEmpty(GApp.instance.getTelephonyManager().getNetworkOperatorName());
  }

  @Override
  public String getHomeOperator() {
    return unspecifiedToEmpty(GApp.instance.getTelephonyManager().getSimOperatorName());
  }

  @Override
  public String getLocationAreaCode() {
    CellLocation cl = GApp.instance.getTelephonyManager().getCellLocation();
    if (cl instanceof GsmCellLocation) {
      GsmCellLocation gcl = (GsmCellLocation)cl;
      return unspecifiedToEmpty(gcl.getLac());
    }
    return "0";
  }

  @Override
  public String getMobileCountryCode() {
    return unspecifiedToEmpty(getCountryCode(getCurrentOperatorCodes()));
  }

  @Override
  public String getMobileOperatorCode() {
    return unspecifiedToEmpty(getNetworkCode(getCurrentOperatorCodes()));
  }

  @Override
  public String getHomeOperatorCode() {
    return unspecifiedToEmpty(getNetworkCode(getHomeOperatorCodes()));
  }

  @Override
  public String getHomeCountryCode() {
    return unspecifiedToEmpty(getCountryCode(getHomeOperatorCodes()));
  }

  /**
   * Reports false when no TelephonyManager is available.
   */
  @Override
  public boolean isRoaming() {
    TelephonyManager telephonyManager = GApp.instance.getTelephonyManager();
    return telephonyManager != null ? telephonyManager.isNetworkRoaming() : false;
  }

  // operator codes are MCC (first 3 digits) followed by MNC
  private String getNetworkCode(String operator) {
    // For "12345" the network code is "45" and getCountryCode takes "123"; null or empty input
    // gives "".
    if (!StringUtil.isNullOrEmpty(operator)) {
      return operator.substring(3);
    }
    return "";
  }
  private String getCountryCode(String operator) {
    if (!StringUtil.isNullOrEmpty(operator)) {
      return operator.substring(0, 3);
    }
    return "";
  }
  private String getCurrentOperatorCodes() {
    return GApp.instance.getTelephonyManager().getNetworkOperator();
  }
  private String getHomeOperatorCodes() {
    return GApp.instance.getTelephonyManager().getSimOperator();
  }

  /**
   * Any exception from the subscriber id lookup is swallowed and reported as "".
   */
  @Override
  public String getSimId() {
    try {
      String sim = GApp.instance.getTelephonyManager().getSubscriberId();
      return unspecifiedToEmpty(sim);
    }
    catch (Exception e) { }
    return "";
  }
  /**
   * Unlike getSimId, a non-null number is returned as it is, without the unspecified check; null
   * and exceptions give "".
   */
  @Override
  public String getPhoneNumber() {
    try {
      String number = GApp.instance.getTelephonyManager().getLine1Number();
      if (number == null) {
        return "";
      }
      return number;
    }
    catch (Exception e) { }
    return "";
  }
}
