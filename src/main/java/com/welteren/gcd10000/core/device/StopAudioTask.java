/*
 * Stops the session's voice stream with control value 2, disconnects it, then sets hTalk to -1.
 * The return values are ignored and owner.talking is left unchanged here.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class StopAudioTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;

    StopAudioTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void run() {
        Protocol_APIs.videoNetClientStreamMediaControl(session.hTalk, 2);
        Protocol_APIs.videoNetClientVoiceStreamDisconnect(session.hTalk);
        session.hTalk = -1;
    }
}
