/*
 * Asks the device, through the session's user handle, to send a key frame on one channel. The
 * return value is not checked and nothing is reported.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class ForceIFrameTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final int channel;

    ForceIFrameTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, int channel) {
        this.owner = owner;
        this.session = session;
        this.channel = channel;
    }

    @Override
    public void run() {
        Protocol_APIs.videoNetClientForceIFrame(session.hUser, channel);
    }
}
