/*
 * Resolves the iframe file for an ObsDevice and stores it in the device's iFrameFile field. The
 * same object then goes to the listener, so the field and the callback always agree.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.util.ObsJsonParser;

import java.io.IOException;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 静默获取iframe文件，请求失败时不回调；未解析到时取最后一个录像文件
 */
class ObsFileSilentCallback implements Callback {

    final ObsDevice device;
    final ObsRetListener listener;

    ObsFileSilentCallback(ObsDevice device, ObsRetListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        String result = response.body().string();
        LogUtil.error("core_", "IFrame resutl:" + result);
        OBS_FILE iFile = ObsJsonParser.parseFile(result);
        // Fallback example: if recordFiles holds three entries, index 2 is used. If recordFiles is
        // null or empty, iFile stays null, and both the field and the listener get null.
        if (null == iFile && null != device.recordFiles && device.recordFiles.size() > 0) {
            iFile = device.recordFiles.get(device.recordFiles.size() - 1);
        }
        device.iFrameFile = iFile;
        listener.retObsFile(iFile);
    }
}
