/*
 * Logs the session's user out. Only a return of 0 removes the device from the owner's devices map;
 * otherwise the session stays registered and nothing is reported.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class LogoutTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final String deviceId;

    LogoutTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, String deviceId) {
        this.owner = owner;
        this.session = session;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        int i = Protocol_APIs.videoNetClientUserLogout(session.hUser);
        if (i == 0) {
            owner.devices.remove(deviceId);
        }
    }
}
