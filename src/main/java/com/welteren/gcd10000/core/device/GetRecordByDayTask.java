/*
 * Fetches a single day's recording list for one channel over the session's user handle. It builds
 * the day's first and last timestamps, opens a history query and pulls batches until a short one
 * ends the loop. The collected list goes to mSettingListenerByProtocol.retGetRecordinfoByDay
 * before the query is closed, and a failed connect reports "failed" with a null list.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

import java.util.ArrayList;
import java.util.Locale;

/**
 * getRecordinfoByDay：按年月日查询该天的录像列表（查询连接 → 每批最多 128 条循环 Next → 回调列表 → 断开查询）。
 */
class GetRecordByDayTask implements Runnable {
    /**
     * Runs once per query; the result is always reported through retGetRecordinfoByDay with
     * requestTag to the caller's listener, as "ok" with the full list or as "failed" with a null
     * list.
     */
    final P2PNewDevProtocol owner;
    final String channel;
    final String year;
    final String month;
    final String day;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestTag;
    final DevRetCallback.GetRecordInfoByDayListener listener;

    GetRecordByDayTask(P2PNewDevProtocol owner, String channel, String year, String month, String day,
            P2PNewDevProtocol.DeviceSession session, String requestTag, DevRetCallback.GetRecordInfoByDayListener listener) {
        this.owner = owner;
        this.channel = channel;
        this.year = year;
        this.month = month;
        this.day = day;
        this.session = session;
        this.requestTag = requestTag;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The channel index is the position of the first '1' character in channel: "0010" gives 2,
        // and a string with no '1' gives -1.
        int channelIndex = channel.indexOf("1");
        // Timestamps are zero-padded yyyyMMddHHmmss strings spanning the whole day, 000000 to
        // 235959; Integer.valueOf throws NumberFormatException on a non-numeric year, month or
        // day, which ends run before any query or callback.
        String dayStartFormat = "%04d%02d%02d000000";
        String starttime = String.format(Locale.ENGLISH, dayStartFormat, Integer.valueOf(year),
                Integer.valueOf(month), Integer.valueOf(day));
        String dayEndFormat = "%04d%02d%02d235959";
        String endtime = String.format(Locale.ENGLISH, dayEndFormat, Integer.valueOf(year),
                Integer.valueOf(month), Integer.valueOf(day));

        int recv = -1;
        // One-element out-parameter that receives the query handle used by QueryNext and
        // QueryDisconnect.
        int[] _recv = new int[1];
        recv = Protocol_APIs
                .videoNetClientHistoryStreamQueryConnect(session.hUser, channelIndex, 1, 1, starttime.getBytes(),
                        endtime.getBytes(), _recv);
        if (recv == 0) {// 连接成功
            ArrayList<RecordListVO> allrlVOs = new ArrayList<RecordListVO>();

            // 每批最多返回 128 条，不足 128 条表示已取完
            do {
                ArrayList<RecordListVO> rlVOs = Protocol_APIs
                        .videoNetClientHistoryStreamMultiTypeQueryNext(_recv[0]);
                allrlVOs.addAll(rlVOs);
                // A batch of exactly 128 leads to one more call, so 256 records take three calls,
                // the last returning fewer than 128.
                if (rlVOs.size() < 128) {
                    break;
                }
            } while (true);
            DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(requestTag, allrlVOs,
                    "ok", listener);
            // The list is reported first and the query disconnected after, only on the connected
            // path.
            Protocol_APIs.videoNetClientHistoryStreamQueryDisconnect(_recv[0]);
        } else {
            DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(requestTag, null,
                    "failed", listener);
        }
    }
}
