/*
 * Reports network state to native code: the constructor runs native setup, queryNetworkInfo polls
 * the active network, and a connectivity broadcast receiver replaces the same cached NetworkInfo
 * and notifies native code on each change. getNetworkType and getConnected read that shared cache,
 * so their answers reflect whichever of the poll or the last broadcast ran most recently. The
 * receiver only runs between registerNetworkStateBroadcastReceiver and
 * unregisterNetworkStateBroadcastReceiver.
 */
package com.renvaren.tgv.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class TGVNetwork {

	/**
	 * Each type other than None is a distinct power of two, so several types can be combined in
	 * one int mask.
	 */
	public static final int TGVNetworkType_None = 0;
	public static final int TGVNetworkType_Unknown = 1;
	public static final int TGVNetworkType_Bluetooth = 2;
	public static final int TGVNetworkType_Dummy = 4;
	public static final int TGVNetworkType_Ethernet = 8;
	public static final int TGVNetworkType_DUN = 32;
	public static final int TGVNetworkType_Mobile = 16;
	public static final int TGVNetworkType_HiPri = 64;
	public static final int TGVNetworkType_MMS = 128;
	public static final int TGVNetworkType_SUPL = 256;
	public static final int TGVNetworkType_WiFi = 512;
	public static final int TGVNetworkType_WiMAX = 1024;
	
	private static final String debugTag = "TGVNetwork.java";

	private  NetworkInfo networkInfo;
	private  Context context;
	private  ConnectivityManager connectivityManager;
	
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) { 
            // The cache is replaced before the native callback, so native code that queries in
            // response sees the new state.
            networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            nativeInformNetworkStateChange();
        } 
    };
	
	public TGVNetwork(Context context) {
		this.context = context;
		networkInfo = null;
		
        nativeInitTgvNetwork();
	}

	public boolean queryNetworkInfo()
	{
		
		// Returns false when no context or ConnectivityManager is available, leaving networkInfo
		// unchanged.
		if (context == null){
			return false;
		}
		// The service is looked up once and reused on later calls.
		if (connectivityManager == null){
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
			{
				TGVLog.d(debugTag, "queryNetworkInfo - connectivityManager==null");
				return false;
			}	
		}
		// Returns true even when no network is active; networkInfo is then null and getNetworkType
		// reports None.
		networkInfo = connectivityManager.getActiveNetworkInfo();
		return true;	
	}

	public int getNetworkType()
	{
		int type;
		
		if (networkInfo == null)
		{
			TGVLog.d(debugTag, "queryNetworkInfo - No active Network");
			return TGVNetworkType_None;
		}
		// Maps the platform type to the flag constants, e.g. TYPE_WIFI becomes 512; any type not
		// listed becomes Unknown (1).
		switch (Integer.valueOf(networkInfo.getType())) {
			case ConnectivityManager.TYPE_MOBILE:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Mobile");
				type =  TGVNetworkType_Mobile;
				break;
			case ConnectivityManager.TYPE_WIFI:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiFi");
				type = TGVNetworkType_WiFi;
				break;
			case ConnectivityManager.TYPE_DUMMY:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Dummy");
				type = TGVNetworkType_Dummy;
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Bluetooth");
				type = TGVNetworkType_Bluetooth;
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Ethernet");
				type = TGVNetworkType_Ethernet;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiMAX");
				type = TGVNetworkType_WiMAX;
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_DUN");
				type = TGVNetworkType_DUN;
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_HiPri");
				type = TGVNetworkType_HiPri;
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS: //(MMS) network connectivity
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_MMS");
				type = TGVNetworkType_MMS;
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL: //a network to contact for SUPL data e.g. SUPL/PDE servers.
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_SUPL");
				type = TGVNetworkType_SUPL;
				break;
			default:
				TGVLog.d(debugTag, "queryNetworkInfo - Detected Unknown network Type!");
				type = TGVNetworkType_Unknown;
				break;
		}
		return type;
	}
	
	/**
	 * Returns an int, 1 for connected and 0 otherwise, including when no network info is cached.
	 */
	public int getConnected()
	{
		if (networkInfo == null)
		{
			return 0;
		}
		if (networkInfo.isConnected())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

    public void registerNetworkStateBroadcastReceiver() {
    	context.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    public void unregisterNetworkStateBroadcastReceiver() {
        // Android throws IllegalArgumentException if the receiver is not registered, so this must
        // follow a register call.
        context.unregisterReceiver(mConnReceiver);
    }
    
    //funcs implemented in TGV
    private native void nativeInformNetworkStateChange();
    private native void nativeInitTgvNetwork();

}
