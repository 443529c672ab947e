/*
 * Reads the device's network configuration for a session and passes it to the settings listener
 * with the request id.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class GetNetcfgTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestId;

    GetNetcfgTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, String requestId) {
        this.owner = owner;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        NetcfcVO cfg = Protocol_APIs.videoNetClientGetNetcfg(session.hUser);
        // Failure is detected by a null result rather than a status code. In that case the
        // listener receives null together with "failed".
        if (cfg != null) {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.getNetcfg(requestId, cfg, "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.getNetcfg(requestId, null, "failed");
        }
    }
}
