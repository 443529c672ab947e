/*
 * Opens a device history stream for playback. Once the stream callback is registered, it marks the
 * owner as playing history, sends media control command 1, maps the stream handle to tag in
 * owner.hStreamKeys and reports "ok". The stream begins at 00:00:00 of the start day, so a later
 * start time is reached by a follow-up owner.playbackSeek. A create or callback failure reports
 * "failed".
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

/**
 * playbackStart：从起始日的 0 点开一路录像流，注册其媒体句柄并恢复播放；
 * 起始时间不在 0 点时再跳转到起始时间。
 */
class PlaybackStartTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String startTime;
    final String endTime;
    final P2PNewDevProtocol.DeviceSession session;
    final int channel;
    final int streamType;
    final String tag;
    final String requestTag;

    PlaybackStartTask(P2PNewDevProtocol owner, String startTime, String endTime, P2PNewDevProtocol.DeviceSession session,
                                 int channel, int streamType, String tag, String requestTag) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.session = session;
        this.channel = channel;
        this.streamType = streamType;
        this.tag = tag;
        this.requestTag = requestTag;
    }

    @Override
    public void run() {
        // Times are read by fixed position: yyyyMMdd in characters 0..7, hour at 9..10, minute at
        // 12..13 and seconds from 15 to the end, with characters 8, 11 and 14 skipped as
        // separators; a shorter or non-numeric string throws before any call.
        int beginyear = Integer.parseInt(startTime.substring(0, 4));
        int beginmonth = Integer.parseInt(startTime.substring(4, 6));
        int beginday = Integer.parseInt(startTime.substring(6, 8));
        int beginhour = Integer.parseInt(startTime.substring(9, 11));
        int beginmin = Integer.parseInt(startTime.substring(12, 14));
        int beginsec = Integer.parseInt(startTime.substring(15));

        int endyear = Integer.parseInt(endTime.substring(0, 4));
        int endmonth = Integer.parseInt(endTime.substring(4, 6));
        int endday = Integer.parseInt(endTime.substring(6, 8));
        int endhour = Integer.parseInt(endTime.substring(9, 11));
        int endmin = Integer.parseInt(endTime.substring(12, 14));
        int endsec = Integer.parseInt(endTime.substring(15));

        int[] _hStream = new int[1];
        // The start is passed with hour, minute and second 0, while the end keeps its full time of
        // day.
        int ret = Protocol_APIs.videoNetClientHistoryStreamMultiTypeCreate(_hStream, session.hUser,
                channel, beginyear, beginmonth, beginday, 0, 0, 0, endyear,
                endmonth, endday, endhour, endmin, endsec, streamType);
        if (ret == 0) {
            // Stored on the session as soon as creation succeeds, before the callback registration
            // is tried.
            session.hHistory = _hStream[0];

            if (0 == Protocol_APIs.videoNetClientHistoryStreamCB(_hStream[0])) {
                owner.historyPlaying = true;
                owner.playControlPaused = true;
                Protocol_APIs.videoNetClientStreamMediaControl(_hStream[0], 1);
                owner.hStreamKeys.put(_hStream[0], tag);
                // "ok" is reported before the seek, so the listener sees success before the jump
                // to the start time has been requested.
                DevicesManage.getInstance()
                        .mSettingListenerByProtocol.retPlaybackStart(requestTag, "ok");
                // 流从当天 0 点开始，起始时间不在 0 点时跳转过去
                if (beginhour != 0 || beginmin != 0 || beginsec != 0)
                    owner.playbackSeek(requestTag, startTime);
            } else {
                DevicesManage.getInstance()
                        .mSettingListenerByProtocol.retPlaybackStart(requestTag, "failed");
            }
        } else {
            DevicesManage.getInstance()
                    .mSettingListenerByProtocol.retPlaybackStart(requestTag, "failed");
        }
    }
}
