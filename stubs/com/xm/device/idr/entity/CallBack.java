// Stand-in for the vendor SDK's wake-up callback of battery (sleeping) devices (the SDK itself can't be had here).
package com.xm.device.idr.entity;

import android.os.Message;

import com.lib.MsgContent;

/** Hears how waking a sleeping device goes. */
public interface CallBack {
    void onStartWakeUp();

    void onSuccess(Object result);

    void onError(Message msg, MsgContent ex);

    void onFail(int errId);
}
