// Stand-in for the vendor SDK's push-server client (the push cloud can't be had here).
package com.lib.Mps;

import com.lib.FunSDK;

/** Push-server link of the devices. */
public class MpsClient {
    /** Unlinks a device from push; replies EMSG_MPS_UNLINK (0, or -1 for an empty serial). */
    public static int UnlinkDev(int user, String sn, int seq) {
        return FunSDK.reply(user, FunSDK.EMSG_MPS_UNLINK, sn == null || sn.isEmpty() ? -1 : 0, 0, "UnlinkDev", null, seq, null);
    }
}
