package com.synetix.joywok.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synetix.joywok.R;

/**
 * Whether the device has a network, and which kind.
 */
public class NetHelper {

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Returns whether there is a network; without one, tells the user when showToast is set. */
    public static boolean checkNetwork(Context context, boolean showToast) {
        boolean has = hasNetwork(context);
        if (!has && showToast) {
            com.synetix.joywok.Toast.makeText(context, R.string.network_error, android.widget.Toast.LENGTH_SHORT).show();
        }
        return has;
    }

    /** "WIFI", "MOBILE" or "NONE", as the user agent strings carry it. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
