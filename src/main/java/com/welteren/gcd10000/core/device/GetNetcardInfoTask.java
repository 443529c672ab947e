/*
 * Queries the network card information for a session and reports the single int the call fills in,
 * together with the request id.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class GetNetcardInfoTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestId;

    GetNetcardInfoTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, String requestId) {
        this.owner = owner;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        int[] valid = new int[1];
        int i = Protocol_APIs.videoNetClientGetNetcardInfo(session.hUser, valid);
        // Only a return of 0 counts as success. On failure the listener gets 0 with "failed", so
        // callers must read the status string rather than the value.
        if (i == 0) {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.getNetcardInfo(requestId, valid[0], "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.getNetcardInfo(requestId, 0, "failed");
        }
    }
}
