package dk.melvania.dme.android.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import dk.melvania.dme.data.PhoneInfo;
import dk.melvania.dme.util.StringUtil;

/**
 * Device and radio details of an Android phone.
 */
public class PhoneInfoAndroid extends PhoneInfo {

	@Override
	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) GApp.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return "";
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? "" : StringUtil.nullToEmpty(info.getMacAddress());
	}

	@Override
	public String getRadioRevision() {
		return StringUtil.nullToEmpty(Build.getRadioVersion());
	}

	@Override
	public String getRadioModel() {
		return StringUtil.nullToEmpty(Build.MODEL);
	}

	@Override
	public String getRadioManufacturer() {
		return StringUtil.nullToEmpty(Build.MANUFACTURER);
	}

	/**
	 * @return true when the active connection is Wi-Fi (or Ethernet), which costs nothing while
	 * roaming
	 */
	@Override
	public boolean freeWirelessConnectionEnabled() {
		ConnectivityManager cm = GApp.instance.getConnectivityManager();
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET;
	}
}
