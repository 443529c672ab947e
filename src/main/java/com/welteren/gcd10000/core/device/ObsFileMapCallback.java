/*
 * Handles an iframe lookup reply for the play manager, but the parsed map is only checked, never
 * stored. The listener gets an empty OBS_FILE when the map has entries. It gets null when the map
 * is empty or null, or when the request fails.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.ObsJsonParser;

import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 获取OBS录像文件的回调
 */
class ObsFileMapCallback implements Callback {

    final ObsPlayManager device;
    final ObsRetListener listener;

    ObsFileMapCallback(ObsPlayManager device, ObsRetListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The failure path calls the listener without a null check, while onResponse skips a null
        // listener.
        listener.retObsFile(null);
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call,  Response response) {
        String result = response.body().string();
        LogUtil.error("core_", "IFrame resutl:" + result);
        // The map's contents are discarded after the size test, so this reply leaves no state on
        // the manager.
        Map<Integer, OBS_FILE> map = ObsJsonParser.parseIFrameMap(result);
        if (null != listener) {
            if (null != map && map.size() > 0) {
                listener.retObsFile(new OBS_FILE());
            } else {
                listener.retObsFile(null);
            }
        }
    }
}
