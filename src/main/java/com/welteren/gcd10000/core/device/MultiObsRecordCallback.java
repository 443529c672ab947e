/*
 * Handles the reply to a record-list query covering several cameras. The body is parsed into a
 * MULTI_OBS, and its recordMap is merged into the play manager's shared fileLists before the
 * listener check, so the cache fills even without a listener. A non-empty merge list is converted
 * to RecordListVO items and passed on, then the whole parsed result goes to multiAll. An empty or
 * missing merge list yields null, and multiAll is not called.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.entity.MULTI_OBS;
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
 * 查询多个摄像头的录像列表回调
 */
class MultiObsRecordCallback implements Callback {

    final ObsPlayManager device;
    final MultiObsRetListener listener;

    MultiObsRecordCallback(ObsPlayManager device, MultiObsRetListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // On network failure the listener gets null, the same signal as an empty result. Unlike
        // onResponse, this path has no null check on the listener.
        listener.retObsRecordList(null);
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        String result = response.body().string();
        LogUtil.error("core_", "day result:" + result);
        MULTI_OBS multi = ObsJsonParser.parseMultiObs(result);
        device.fileLists.putAll(multi.recordMap);
        if (null != listener) {

            List<MULTI_OBS.OBS_MERGE> listMerge = multi.listMerge;
            if (listMerge != null && listMerge.size() > 0) {

                List<RecordListVO> remoteList = ObsJsonParser.toMergeRecordList(multi.listMerge);
                listener.retObsRecordList(remoteList);
                // Because multiAll comes after retObsRecordList, the listener receives the flat
                // list before the full parsed object.
                listener.multiAll(multi);
            } else {
                listener.retObsRecordList(null);
            }
        }
    }
}
