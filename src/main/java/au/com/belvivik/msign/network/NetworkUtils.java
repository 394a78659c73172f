package au.com.belvivik.msign.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Check if the device is connected to the network.
 */

public class NetworkUtils {

    /**
     * True when either Wi-Fi or mobile reports connected. If the mobile type is invalid or has no
     * info, mobile counts as disconnected.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiInfo != null && wifiInfo.isConnected();
        boolean mobile = false;
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null) {
                mobile = mobileInfo.isConnected();
            }
        }
        return (wifi || mobile);
    }
}
