/*
 * Reports the device's network state through ConnectivityManager. Every query starts from
 * getActiveNetworkInfo, which fetches the connectivity system service from the given Context.
 * isNetworkAvailable and getConnectExtraInfo treat a null active network as no connection.
 * getConnectType maps that case to TYPE_DISCONNECTED, and isWifiNetwork and isCmWap build on
 * getConnectType and getConnectExtraInfo.
 */
package com.mx.beldelix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 连接管理
 */
public class ConnectionUtility {

    public static final int TYPE_UNKNOWN = -2;
    public static final int TYPE_DISCONNECTED = -1;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;

    /**
     * Checks availability first so that networkInfo is non-null when getType is read. A
     * disconnected device gets -1 instead of a platform type constant.
     */
    public static int getConnectType(Context context) {
        if (!isNetworkAvailable(context)) {
            return TYPE_DISCONNECTED;
        }

        NetworkInfo networkInfo = getActiveNetworkInfo(context);

        return networkInfo.getType();
    }

    /**
     * 判断是否是wifi连接
     * @param context
     * @return
     */
    public static boolean isWifiNetwork(Context context) {
    	
    	final int connectType = getConnectType(context);
        if (TYPE_WIFI == connectType ) {
            return true;
        }
        return false;
    }
    
    public static String getConnectExtraInfo(Context context) {
    	NetworkInfo info = getActiveNetworkInfo(context);
    	String extraInfo = null;
    	if (info != null) {
    		extraInfo = info.getExtraInfo();
    	}
    	info = null;
    	return extraInfo;
    }
    
    public static boolean isCmWap(Context context) {
    	String extraInfo = getConnectExtraInfo(context);
    	// Matching ignores case, so "CMWAP" also counts. Null extra info, which is what
    	// getConnectExtraInfo returns with no active network, yields false.
    	if (extraInfo != null && "cmwap".equalsIgnoreCase(extraInfo)) {
    		return true;
    	} else {
    		return false;
    	}
    	
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);

        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivity.getActiveNetworkInfo();
    }
}
