/*
 * Handles a month record query reply for an ObsDevice. Entry times parsed from the body go to the
 * device's buildDayMask with the requested month, and the resulting mask is passed to
 * getInfoByMonth.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.util.ObsJsonParser;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 静默获取月份信息
 */
class ObsMonthInfoSilentCallback implements Callback {

    final ObsDevice device;
    final ObsRetListener listener;
    final String month;

    ObsMonthInfoSilentCallback(ObsDevice device, ObsRetListener listener, String month) {
        this.device = device;
        this.listener = listener;
        this.month = month;
    }

    /**
     * A failed request leaves the listener uncalled. The play manager's month callback instead
     * sends an empty string on failure.
     */
    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        String str = response.body().string();
        List<String> list = ObsJsonParser.parseEntryTimes(str);
        listener.getInfoByMonth(device.buildDayMask(list, month));
    }
}
