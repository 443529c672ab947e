/*
 * Handles the reply to an iframe lookup for the play manager. Parsed entries are merged into the
 * manager's shared iFrameFiles map. The listener learns only whether that map is non-empty,
 * through an empty OBS_FILE placeholder or null. Because the map accumulates, entries from earlier
 * calls can make an empty reply count as found.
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

class ObsFileCallback implements Callback {

    final ObsPlayManager device;
    final ObsRetListener listener;

    ObsFileCallback(ObsPlayManager device, ObsRetListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (null != listener) listener.retObsFile(null);
    }

    @Override
    @SneakyThrows
    public void onResponse(Call call, Response response) {
        String result = response.body().string();
        device.iFrameFiles.putAll(ObsJsonParser.parseIFrameMap(result));
        LogUtil.error("core_", "IFrame resutl:" + result + " size:" + device.iFrameFiles.size());
        if (null != listener && device.iFrameFiles.size() > 0) {
            // The new OBS_FILE carries only the found signal. The parsed entries themselves stay
            // in iFrameFiles.
            listener.retObsFile(new OBS_FILE());
        } else if (null != listener) {
            listener.retObsFile(null);
        }
    }
}
