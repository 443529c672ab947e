/*
 * Forwards an HTTP outcome to an ObsNetCallback. A failure becomes onFail(-1) and is logged. Any
 * response goes to onSuccess unread, whatever its status code.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsNetCallback;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ObsNetCallbackAdapter implements Callback {

    final ObsDevice device;
    final ObsNetCallback callback;

    ObsNetCallbackAdapter(ObsDevice device, ObsNetCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The callback runs before the log line, so an exception thrown in onFail skips the
        // logging.
        callback.onFail(-1);
        LogUtil.error("core_", "obsGetRecordInfoByDay onFailure:" + e.toString());
    }

    @Override
    public void onResponse(Call call, Response response) {
        callback.onSuccess(response);
    }
}
