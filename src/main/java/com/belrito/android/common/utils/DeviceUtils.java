package com.belrito.android.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Locale;

public class DeviceUtils {

    /**
     * The device's identity as BroadWorks device management names a locked device's configuration file:
     * its MAC address in upper-case hex without separators (the Android id where the MAC is not told).
     */
    public static String getBWMACNumber(Context context) {
        String mac = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            mac = info == null ? null : info.getMacAddress();
        }
        // Android reports this fixed address when it withholds the real MAC, so it counts as no
        // MAC and the Android id is used instead.
        if (mac == null || mac.equals("02:00:00:00:00:00")) {
            mac = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Example: "aa:bb:cc:00:11:22" becomes "AABBCC001122". Locale.US keeps the upper-casing
        // the same in every device locale. The result is "" when neither value is known.
        return mac == null ? "" : mac.replace(":", "").toUpperCase(Locale.US);
    }
}
