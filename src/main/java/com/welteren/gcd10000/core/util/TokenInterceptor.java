/*
 * Adds a token header to OkHttp requests and keeps the token in ObsOkhttpManager's static fields
 * current. A request is sent with the stored token when one is set. A 401 reply triggers a fresh
 * login through getLoginToken and one retry. A reply that carries a token header has it decrypted,
 * and the result is merged into or replaces the stored token. Every call reads and writes the same
 * static token and error counter.
 */
package com.welteren.gcd10000.core.util;

import com.welteren.gcd10000.core.entity.ObsOkhttpManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) {
        // One try wraps the whole body, so a failure from proceed or from the re-login leaves
        // through rethrow with its original type.
        try {
            Request request = chain.request();
            String requestUrl = String.valueOf(request.url().url());
            LogUtil.error("TokenInterceptor", "request url:" + requestUrl);
            Request newRequest;
            // A null or empty stored token sends the request unchanged, with no token header.
            if (null != ObsOkhttpManager.token && ObsOkhttpManager.token.length() > 0) {
                newRequest = request.newBuilder()
                        .header("token", ObsOkhttpManager.token)
                        .build();
                LogUtil.error("TokenInterceptor", "request token set");
            } else {
                newRequest = request;
            }
            Response response = chain.proceed(newRequest);
            if (response != null) {
                int code = response.code();
                if (401 == code) {
                    // The counter only grows here. Past 15 the 401 is returned with no re-login,
                    // so the sixteenth 401 is passed straight through.
                    ObsOkhttpManager.errorCount++;
                    if (ObsOkhttpManager.errorCount > 15) {
                        return response;
                    }
                    String requestUrl1 = String.valueOf(newRequest.url().url());
                    LogUtil.error("TokenInterceptor", "reLogin prepare" + requestUrl1);
                    String token = ObsOkhttpManager.getLoginToken(ObsOkhttpManager.erpSn, ObsOkhttpManager.userName,
                            ObsOkhttpManager.passwd);
                    // If either the new or the stored token is empty, the new one replaces it
                    // outright; only two non-empty tokens are merged.
                    if (ByteUtils.isEmpty(token) || ByteUtils.isEmpty(ObsOkhttpManager.token)) {
                        ObsOkhttpManager.token = token;
                    } else {
                        ObsOkhttpManager.token = ServerDataDecoder.mergeToken(ObsOkhttpManager.token, token);
                    }
                    LogUtil.error("TokenInterceptor", "reLogin token received");
                    // The retry starts from the original request and carries the raw login token,
                    // not the merged value just stored. The 401 response is closed first, as OkHttp
                    // allows no new request while it is open.
                    Request updateRequest = chain.request().newBuilder()
                            .header("token", token)
                            .build();
                    response.close();
                    response = chain.proceed(updateRequest);
                }
                // the server may return an encrypted, refreshed token in the response header
                String newToken = response.header("token");
                if (null != newToken && newToken.length() > 0) {
                    try {
                        String token;
                        // The decryption key is the account plus a fixed suffix, or userName plus
                        // the suffix when account is empty.
                        if (ObsOkhttpManager.account.length() > 0) {
                            token = ServerDataDecoder.decrypt(newToken,
                                    ObsOkhttpManager.account + "TOKEN_KEY_SUFFIX_PLACEHOLDER");
                        } else {
                            token = ServerDataDecoder.decrypt(newToken,
                                    ObsOkhttpManager.userName + "TOKEN_KEY_SUFFIX_PLACEHOLDER");
                        }
                        LogUtil.info("TokenInterceptor", "new token received");
                        // A decrypted value containing '-' is kept and merged by the same rule as
                        // above. Any other value is dropped and replaced by a fresh login token,
                        // without merging.
                        if (token.contains("-")) {
                            if (ByteUtils.isEmpty(token) || ByteUtils.isEmpty(ObsOkhttpManager.token)) {
                                ObsOkhttpManager.token = token;
                            } else {
                                ObsOkhttpManager.token = ServerDataDecoder.mergeToken(ObsOkhttpManager.token, token);
                            }
                        } else {
                            token = ObsOkhttpManager.getLoginToken(ObsOkhttpManager.erpSn,
                                    ObsOkhttpManager.userName, ObsOkhttpManager.passwd);
                            ObsOkhttpManager.token = token;
                        }
                        LogUtil.error("TokenInterceptor", "update ObsOkhttpManager.token done");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // rethrows checked exceptions from proceed() without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
