/*
 * Hands out one shared instance of a setting listener whose context sits in the static mcontext it
 * reaches through the class. The first getInstance call stores the context and builds the object;
 * later calls return it unchanged.
 */
package com.welteren.gcd10000.core;

import android.content.Context;

import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;

public class ReceiveSettingListener extends SettingListener implements
        IReceiveSettingListener {
    private static ReceiveSettingListener receiveManager = null;

    private ReceiveSettingListener() {

    }

    /**
     * Only the first caller's context is stored; later callers get the existing instance and their
     * context argument is ignored.
     */
    public static ReceiveSettingListener getInstance(Context context) {
        synchronized (ReceiveSettingListener.class) {
            if (receiveManager == null) {
                synchronized (ReceiveSettingListener.class) {
                    ReceiveSettingListener.mcontext = context;
                    receiveManager = new ReceiveSettingListener();
                }
            }
        }
        return receiveManager;
    }

}
