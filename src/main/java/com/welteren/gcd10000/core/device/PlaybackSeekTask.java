/*
 * Moves history playback on the session's hHistory handle to a given time and reports the result
 * with the request id.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class PlaybackSeekTask implements Runnable {

    final P2PNewDevProtocol owner;
    final String timeString;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestId;

    PlaybackSeekTask(P2PNewDevProtocol owner, String timeString, P2PNewDevProtocol.DeviceSession session, String requestId) {
        this.owner = owner;
        this.timeString = timeString;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // timeString is read by fixed positions: year 0–4, month 4–6, day 6–8, one separator, hour
        // 9–11, one separator, minute 12–14, one separator, and seconds from 15 to the end.
        int year = Integer.parseInt(timeString.substring(0, 4));
        int month = Integer.parseInt(timeString.substring(4, 6));
        int day = Integer.parseInt(timeString.substring(6, 8));
        int hour = Integer.parseInt(timeString.substring(9, 11));
        int minute = Integer.parseInt(timeString.substring(12, 14));
        int second = Integer.parseInt(timeString.substring(15));
        int i = Protocol_APIs.videoNetClientHistoryStreamPosition(session.hHistory, 2, year, month, day, hour, minute, second);
        if (i == 0) {
            // Both owner flags are set only after a successful seek; a failed seek leaves them
            // unchanged.
            owner.historyPlaying = true;
            owner.historyNeedsFlush = true;
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retPlaybackSeek(requestId, "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retPlaybackSeek(requestId, "failed");
        }
    }
}
