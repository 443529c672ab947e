/*
 * Callback for cloud index queries: the OkHttp Response on success, or an integer code on failure.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

import okhttp3.Response;

/**
 * Receives the raw response of a cloud query; the receiver reads and closes its body. onFail
 * gets -1 when the request failed to reach the server.
 */
public interface ObsNetCallback {

    void onSuccess(Response response);

    void onFail(int code);
}
