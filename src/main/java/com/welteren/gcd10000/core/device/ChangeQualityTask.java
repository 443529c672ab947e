/*
 * Switches a live stream of a logged-in device to another media type. It disconnects the handle
 * stored under streamKey, connects a replacement on the same channel, and reports the outcome to
 * the settings listener under the request id. The session's hStreams map and the owner's
 * hStreamKeys reverse map are updated together, so both end up pointing at the new handle.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class ChangeQualityTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final String streamKey;
    final int mediaType;
    final String channel;
    final String requestId;

    ChangeQualityTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, String streamKey, int mediaType, String channel, String requestId) {
        this.owner = owner;
        this.session = session;
        this.streamKey = streamKey;
        this.mediaType = mediaType;
        this.channel = channel;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        int oldStream = session.hStreams.get(streamKey);
        int i = Protocol_APIs.videoNetClientRealStreamDisconnect(oldStream);
        if (i == 0) {
            session.hStreams.remove(streamKey);
            owner.hStreamKeys.remove(oldStream);
            //切换成功
            int newMediaType;
            // mediaType 6 reconnects with type 1, and any other value reconnects with type 4. For
            // example, a request carrying 6 ends with eMediaType holding 1 for this channel.
            if (mediaType == 6) {
                newMediaType = 1;
            } else {
                newMediaType = 4;
            }
            int[] arr = new int[1];
            Protocol_APIs.videoNetClientRealStreamConnect(session.hUser, Integer.parseInt(channel), 1, newMediaType, arr);
            // A zero handle after connect counts as failure. The old handle was already removed
            // from both maps, so on this path the channel is left with no stream.
            if (arr[0] == 0) {
                DevicesManage.getInstance();
                DevicesManage.mSettingListenerByProtocol.retSetDeviceQuality(requestId, channel, "failed");
                return;
            }
            session.hStreams.put(streamKey, arr[0]);
            // eMediaType is keyed by channel, not by streamKey, and records the type now in use.
            session.eMediaType.put(channel, newMediaType);
            Protocol_APIs.videoNetClientStreamMediaCB(arr[0]);
            Protocol_APIs.videoNetClientStreamMediaControl(arr[0], 1);
            // As in openVideoStream, the new handle's frames are taken once it is started.
            owner.hStreamKeys.put(arr[0], streamKey);
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retSetDeviceQuality(requestId, channel, "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retSetDeviceQuality(requestId, channel, "failed");
        }
    }
}
