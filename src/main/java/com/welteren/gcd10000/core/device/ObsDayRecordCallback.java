/*
 * Handles the reply to a single day's record query for an ObsDevice. A non-empty parsed file list
 * replaces the device's recordFiles and is converted to RecordListVO items for the listener. An
 * empty or unparsed list, like a network failure, gives the listener null and leaves recordFiles
 * untouched.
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

class ObsDayRecordCallback implements Callback {

    final ObsDevice device;
    final ObsRetListener listener;

    ObsDayRecordCallback(ObsDevice device, ObsRetListener listener) {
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
        LogUtil.error("core_", "day type return:" + result);
        List<OBS_FILE> lists = ObsJsonParser.parseFileList(result);
        if (null != lists && lists.size() > 0) {
            // Storing the raw OBS_FILE list keeps it on the device for later readers of
            // recordFiles, such as the silent iframe callback, which falls back to the list's last
            // entry.
            device.recordFiles = lists;
            List<RecordListVO> remoteList = ObsJsonParser.toRecordList(lists);
            listener.retObsRecordList(remoteList);
        } else {
            listener.retObsRecordList(null);
        }
    }
}
