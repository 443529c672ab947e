/*
 * Each static method forwards its arguments unchanged to DevicesManage or LogUtil and adds no
 * state of its own.
 */
package com.welteren.gcd10000.core.global;

import com.welteren.gcd10000.core.util.LogUtil;

/**
 * The callback class that P2PNewDev loads by name: device replies and core log lines arrive
 * here and are handed on to DevicesManage and LogUtil.
 */
public class DevicesOperate {

    private static final String TAG = "DevicesOperate";

    public static DevicesManage getInstance() {
        return DevicesManage.getInstance();
    }

    public static void receiveCommand(String did, byte[] data) {
        DevicesManage.receiveCommand(did, data);
    }

    public static void sendLog(String log) {
        // Core log lines are written at debug level under this class's tag.
        LogUtil.debug(TAG, log);
    }
}
