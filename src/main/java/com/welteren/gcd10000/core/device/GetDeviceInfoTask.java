/*
 * Fetches the device information for the session's user handle. It stores that information on the
 * session and passes it to the settings listener under the session's device id.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class GetDeviceInfoTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;

    GetDeviceInfoTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void run() {
        DeviceInfoVO deviceInfoVO = Protocol_APIs.videoNetClientGetDeviceInfo(session.hUser);
        // A null result keeps the previous deviceInfoVO and sends no callback at all, so no
        // failure is signalled.
        if (deviceInfoVO != null) {
            session.deviceInfoVO = deviceInfoVO;
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retDeviceInfo(session.did, deviceInfoVO);
        }
    }
}
