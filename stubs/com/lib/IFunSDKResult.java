// Stand-in for the vendor device/account SDK's result callback (the SDK itself can't be had here).
package com.lib;

import android.os.Message;

/** Receives each reply of FunSDK on the main looper: msg.what is the reply code, msg.arg1 the result. */
public interface IFunSDKResult {
    int OnFunSDKResult(Message msg, MsgContent ex);
}
