package com.welteren.gcd10000.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utilities Provide some network info: <br>
 * 1、Network types: WIFI/MOBILE/NONE<br>
 * 2、Judgement of network type: isMobileNetwork<br>
 */
public class NetworkUtil {

	public final static int NETWORK_NONE = 0;
	public final static int NETWORK_WIFI = 1;
	public final static int NETWORK_MOBILE = 2;

	private Context context;


	public NetworkUtil(Context context) {
		this.context = context;
	}

	/**
	 * Get current connected network type.
	 * 
	 * @param context
	 *            the android context
	 * @return the current network Type
	 * @see #NETWORK_NONE
	 * @see #NETWORK_MOBILE
	 * @see #NETWORK_WIFI
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A missing NetworkInfo counts as not connected, and NETWORK_NONE is returned when nothing
		// is connected.
		if (mobNetInfo != null && wifiNetInfo == null && mobNetInfo.isConnected())
			return NETWORK_MOBILE;
		if (mobNetInfo == null && wifiNetInfo != null && wifiNetInfo.isConnected())
			return NETWORK_WIFI;
		// When both infos exist, wifi is checked first, so it wins when both report connected.
		if (mobNetInfo != null && wifiNetInfo != null) {
			if (wifiNetInfo.isConnected())
				return NETWORK_WIFI;
			if (mobNetInfo.isConnected())
				return NETWORK_MOBILE;
		}
		return NETWORK_NONE;
	}

	/**
	 * Tell whether current connected network is mobile.
	 * 
	 * @param context
	 *            the android context
	 * @return true or false
	 */
	public static boolean isMobileNetwork(Context context) {
		return getNetworkType(context) == NETWORK_MOBILE;
	}

}
