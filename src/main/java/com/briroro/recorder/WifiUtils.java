/*
 * Reads the device's Wi-Fi IPv4 address and network name from the platform WifiManager. It formats
 * the address as dotted text and replaces an unavailable name with a localized placeholder.
 */
package com.briroro.recorder;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

public class WifiUtils {

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager.getDhcpInfo();
        long ipAddress = info.ipAddress;
        return formatIpv4(ipAddress);
    }

    private static String formatIpv4(long ip) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
        return sb.toString();
    }

    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String ssid = info.getSSID();
                // "<unknown ssid>" is what the platform reports when the name is not available;
                // other names are returned as given, which can include surrounding quotes.
                if (TextUtils.equals(ssid, "<unknown ssid>")) {
                    ssid = context.getString(R.string.fenix_unknown_wifi_name);
                }
                return ssid;
            }
        }
        return context.getString(R.string.fenix_unknown_wifi_name);
    }

}
