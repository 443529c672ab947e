// Stand-in for the vendor SDK's stored Wi-Fi set-up row (its database layer can't be had here).
package com.lib.entity;

import android.content.SharedPreferences;

import com.lib.FunSDK;

import java.util.ArrayList;
import java.util.List;

/** A device once set up over Wi-Fi from this phone, by serial; nothing in this app writes these rows. */
public class WiFiDevice {
    public final String sn;

    public WiFiDevice(String sn) {
        this.sn = sn;
    }

    private static SharedPreferences table() {
        return FunSDK.getContext().getSharedPreferences("wifi_devices", 0);
    }

    public static List<WiFiDevice> findBySN(String sn) {
        List<WiFiDevice> rows = new ArrayList<>();
        if (table().contains(sn)) rows.add(new WiFiDevice(sn));
        return rows;
    }

    public void delete() {
        table().edit().remove(sn).apply();
    }
}
