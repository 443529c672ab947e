// Stand-in for the vendor SDK's push setting of a device (the SDK itself can't be had here).
package com.lib.entity;

import android.content.Context;

import com.lib.sdk.entity.SDBDeviceInfo;

/** Whether alarms of a device are pushed to this phone; kept in the app's preferences by serial. */
public class PushDeviceInfo {
    private final String sn;
    private final SDBDeviceInfo info;

    public PushDeviceInfo(String sn, SDBDeviceInfo info) {
        this.sn = sn;
        this.info = info;
    }

    public void setPush(Context context, boolean push) {
        context.getSharedPreferences("push_devices", Context.MODE_PRIVATE).edit().putBoolean(sn, push).apply();
    }

    public boolean getPush(Context context, boolean defaultValue) {
        return context.getSharedPreferences("push_devices", Context.MODE_PRIVATE).getBoolean(sn, defaultValue);
    }

    public String getSn() {
        return sn;
    }

    public SDBDeviceInfo getInfo() {
        return info;
    }
}
