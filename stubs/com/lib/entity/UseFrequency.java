// Stand-in for the vendor SDK's stored use-count row (its database layer can't be had here).
package com.lib.entity;

import android.content.SharedPreferences;

import com.lib.FunSDK;

/** How often a device was opened, one row per serial, stored for the SDK's session. */
public class UseFrequency {
    public String devSn;
    public int times;

    public UseFrequency(String devSn, int times) {
        this.devSn = devSn;
        this.times = times;
    }

    private static SharedPreferences table() {
        return FunSDK.getContext().getSharedPreferences("use_frequency", 0);
    }

    /** The row of a serial, or null when there is none. */
    public static UseFrequency findByDevSn(String devSn) {
        return table().contains(devSn) ? new UseFrequency(devSn, table().getInt(devSn, 0)) : null;
    }

    public void save() {
        table().edit().putInt(devSn, times).apply();
    }
}
