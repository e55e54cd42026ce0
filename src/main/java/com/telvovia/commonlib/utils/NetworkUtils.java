package com.telvovia.commonlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Utilities methods to use network services.
 *
 */
public class NetworkUtils {
    private static final Log.Logger LOGGER = new Log.Logger(NetworkUtils.class);

    /**
     * @param context
     *            The current context
     * @return Returns true if there is an active network and it is connected, false otherwise.
     */
    public static boolean connectedToNetwork(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // null when there is no active network, which is treated as not connected.
        final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        return ((netInfo != null) && netInfo.isConnected());
    }


    /**
     * Disconnects and reconnects WiFi if it is currently connected
     *
     * @param context
     *            current context
     */
    public static void wakeupWiFi(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null, for example on a device without WiFi, which skips the reconnect.
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
            try {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // Disconnect must come before reconnect. Any failure, such as a SecurityException
                // when the permission is missing, is logged and not rethrown.
                wifiMgr.disconnect(/* tell supplicant to disconnect */);
                wifiMgr.reconnect(/* tell supplicant to reconnect */);
            } catch (Exception e) {
                LOGGER.e("Failed to wake up WiFi", e);
            }
        }
    }


    /**
     * @return Returns the first non-loopback local ip address or an empty string
     */
    public static String getLocalIpAddress() {
        String addr = "";
        try {
            // getNetworkInterfaces may return null. The resulting exception is caught below and
            // yields "".
            for (final Enumeration<NetworkInterface> intfs =
                    NetworkInterface.getNetworkInterfaces(); intfs.hasMoreElements();) {
                NetworkInterface intf = intfs.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address of either family in enumeration
                    // order, which may be IPv6 or link-local.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            /*
             * Do nothing in this particular case.. return an empty string in case of absence of
             * valid ip address or we have any exception
             */
        }
        return addr;
    }
}
