/*
 * Maps the active network to one of five labels using the ConnectivityManager NetworkInfo API.
 */
package allaza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of internet connection the device has now.
 */
public class Connectivity {
    /**
     * "WiFi", "Cellular", "Ethernet", "Other" or "None".
     */
    public static String getInternetString(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing manager, no active network or a network that is not connected all give "None".
        if (info == null || !info.isConnected()) {
            return "None";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WiFi";
            case ConnectivityManager.TYPE_MOBILE:
                return "Cellular";
            case ConnectivityManager.TYPE_ETHERNET:
                return "Ethernet";
            // Any other type, such as Bluetooth or VPN, gives "Other".
            default:
                return "Other";
        }
    }
}
