package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

/**
 * Disconnects the handle passed in, not the one currently mapped in hStreams.
 */
class CloseStreamTask implements Runnable {

    final P2PNewDevProtocol owner;
    final int handle;
    final P2PNewDevProtocol.DeviceSession session;
    final String streamKey;
    final String channel;
    final String requestId;

    CloseStreamTask(P2PNewDevProtocol owner, int handle, P2PNewDevProtocol.DeviceSession session, String streamKey, String channel, String requestId) {
        this.owner = owner;
        this.handle = handle;
        this.session = session;
        this.streamKey = streamKey;
        this.channel = channel;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        int i = Protocol_APIs.videoNetClientRealStreamDisconnect(handle);
        // streamKey is removed only on success, so after a failed close the handle stays mapped;
        // and only while it still maps to this handle, so a stream reopened meanwhile keeps its own.
        if (i == 0) {
            session.hStreams.remove(streamKey, handle);
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retCloseStream(channel, requestId, "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retCloseStream(channel, requestId, "failed");
        }
    }
}
