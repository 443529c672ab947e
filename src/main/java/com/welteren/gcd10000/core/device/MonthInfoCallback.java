/*
 * Handles the HTTP reply to a month record query. Entry times parsed from the body go to the play
 * manager's buildDayMask with the requested month, and the resulting mask goes to the listener. A
 * network failure gives the listener an empty string instead of a mask.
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

class MonthInfoCallback implements Callback {

    final ObsPlayManager device;
    final ObsRetListener listener;
    final String month;

    MonthInfoCallback(ObsPlayManager device, ObsRetListener listener, String month) {
        this.device = device;
        this.listener = listener;
        this.month = month;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.getInfoByMonth("");
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        // The body is read as one string. @SneakyThrows lets an IOException from string() escape
        // without a throws clause, and in that case the listener is not called.
        String str = response.body().string();
        List<String> list = ObsJsonParser.parseEntryTimes(str);
        listener.getInfoByMonth(device.buildDayMask(list, month));
    }
}
