/*
 * Turns a record-list reply into listener results for an ObsDevice. The body is parsed into
 * OBS_FILE entries. When at least one exists, the list is cached on the device as recordFiles and
 * converted to RecordListVO items for retObsRecordList. An empty or null parse and a network
 * failure both report null and leave recordFiles unchanged, so the previous list stays cached.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.ObsJsonParser;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 录像列表回调
 */
class ObsRecordListCallback implements Callback {

    final ObsDevice device;
    final ObsRetListener listener;

    ObsRecordListCallback(ObsDevice device, ObsRetListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.retObsRecordList(null);
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        String result = response.body().string();
        LogUtil.error("core_", "day result:" + result);
        // @SneakyThrows lets an IOException from reading the body propagate, and the listener then
        // receives nothing for this call.
        List<OBS_FILE> lists = ObsJsonParser.parseFileList(result);
        if (null != lists && lists.size() > 0) {
            device.recordFiles = lists;
            List<RecordListVO> remoteList = ObsJsonParser.toRecordList(lists);
            listener.retObsRecordList(remoteList);
        } else {
            listener.retObsRecordList(null);
        }
    }
}
