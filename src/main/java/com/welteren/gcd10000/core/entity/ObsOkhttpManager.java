/*
 * Keeps process-wide server session state in public static fields and performs two HTTP exchanges
 * with ObsDevice.serverUrl. The first is a blocking login that returns a decoded token. The second
 * is an asynchronous auth request whose response creates the shared ObsClient and sets the storage
 * endpoint and bucket. Both kinds of call return without sending anything when the server URL is
 * empty. The login mode is picked by the static account field: third-party login when it is
 * non-empty, password login otherwise. The shared OkHttpClient serves only the auth calls; login
 * builds a client of its own.
 */
package com.welteren.gcd10000.core.entity;

import android.text.TextUtils;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsInitListener;
import com.welteren.gcd10000.core.util.ServerDataDecoder;
import com.welteren.gcd10000.core.util.ObsJsonParser;
import com.welteren.gcd10000.core.util.TokenInterceptor;
import com.welteren.gcd10000.core.device.ObsDevice;
import com.obs.services.ObsClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @ClassName ObsOkhttpManager
 * @Description 服务器通讯管理类
 */
public class ObsOkhttpManager {
    /**
     * Appended to account or userName to form the key that ServerDataDecoder.decodeToken uses on
     * the login response header.
     */
    public static final String OBS_KEY = "OBS_KEY_PLACEHOLDER";
    
    /**
     * Assigned by the first obs_auth response that parses while this is still null; later
     * responses do not replace it.
     */
    public static ObsClient obsClient;
    public static OkHttpClient okHttpClient;
    
    public static String token = "";
    public static String erpSn = "";
    public static String userName = "";
    public static String passwd = "";
    public static String account = "";
    public static String testIpObsUrl = "";
    public static String testIpStoreUrl = "";
    public static String fomalSaleDomainUrl = "";
    public static String fomalStoreDomainUrl = "";
    
    public static int errorCount = 0;
    
    /**
     * The endpoint and bucket are filled from the auth response at the moment obsClient is first
     * created.
     */
    public static String OBS_endPoint = "";
    public static String OBS_ak = "";
    public static String OBS_sk = "";
    public static String OBS_bucket = "";
    
    
    static {
        // Runs once, when the class loads. Both obs_auth variants use this client, so the
        // TokenInterceptor and the 10-second connect and read timeouts apply to them.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)//设置超时时间
                    .readTimeout(10,TimeUnit.SECONDS)//设置读取超时时间
                    .addInterceptor(new TokenInterceptor())
                    .build();
        }
    }
    
    /**
     * Blocks on call.execute(), so it must not run on the Android main thread. It returns "" for
     * an empty server URL, an unsuccessful response, a missing or empty token header, a decoded
     * value without a hyphen, or any exception. The static account field, not the arguments,
     * decides between third-party and password login.
     */
    public static String getLoginToken(String sn, String username, String pwd) {
        if (TextUtils.isEmpty(ObsDevice.serverUrl)){
            return "";
        }
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.accumulate("sn", sn);
            // In third-party mode the username goes out as thirdAccount and pwd is not sent at
            // all.
            if (account.length() > 0) {
                jsonData.accumulate("thirdAccount", username);
            } else {
                jsonData.accumulate("account", username);
                jsonData.accumulate("pwd", pwd);
            }
        } catch (Exception e) {
        }
        String json = jsonData.toString();
        RequestBody MEDIA_TYPE_JSON = FormBody.create(MediaType.parse("application/json; charset=utf-8"),json);
        String url;
        if (account.length() > 0) {
            url = ObsDevice.serverUrl + "/users-center-server/api/v1/userCenter/third-login";
        } else {
            url = ObsDevice.serverUrl + "/users-center-server/api/v1/userCenter/login";
        }
        Request request = new Request.Builder()
                .url(url)
                .post(MEDIA_TYPE_JSON)
                .build();
        // This is a new default client, not the shared one, so the TokenInterceptor and the
        // 10-second timeouts do not apply to the login request.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        try {
            Response resp = call.execute();
            if (null != resp && resp.isSuccessful()) {
                // The token arrives in the "token" response header. It is decoded with the static
                // account or the static userName plus OBS_KEY, not with the username argument.
                String src = resp.header("token");
                if (null != src && src.length() > 0) {
                    // This local variable shadows the static token field, so a successful login
                    // does not update that field; callers must store the returned value
                    // themselves.
                    String token;
                    if (account.length() > 0) {
                        token = ServerDataDecoder.decodeToken(src, account + OBS_KEY);
                    } else {
                        token = ServerDataDecoder.decodeToken(src, userName + OBS_KEY);
                    }
                    // A decoded value with no hyphen is treated as a failed decode and mapped to
                    // "".
                    if (token.contains("-")) {
                        return token;
                    } else {
                        return "";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Fire-and-forget variant: network failures and unparseable responses are dropped silently, so
     * the caller cannot tell when obsClient becomes usable.
     */
    public static void obs_auth() {
    
        if (TextUtils.isEmpty(ObsDevice.serverUrl)){
            return;
        }
        final Request request = new Request.Builder()
                .url(ObsDevice.serverUrl + "/indexes-server/api/v1/index/auth")
                .build();

        // OkHttp runs these callbacks on its own background thread, so obsClient and the endpoint
        // and bucket are assigned off the calling thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
 
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result;
                result = response.body().string();
                // If parseAuth returns null, obsClient, OBS_endPoint and OBS_bucket keep their
                // previous values.
                OBS_AUTH auth = ObsJsonParser.parseAuth(result);
                if (auth!=null) {
                    if (obsClient == null) {
                        obsClient = new ObsClient(auth.accesskey, auth.secretkey, auth.endpoint);
                        OBS_endPoint = auth.endpoint;
                        OBS_bucket = auth.bucket;
                    }
                }
            }

        });
    }
    
    /**
     * Sends the same auth request as the variant above but reports the outcome. onSuccess fires
     * whenever a parsed response leaves a client in place, whether new or earlier. onFail fires on
     * a network failure or a null parse. The early return for an empty server URL calls neither
     * callback.
     */
    public static void obs_auth(ObsInitListener listener) {
        if (TextUtils.isEmpty(ObsDevice.serverUrl)){
            return;
        }
        final Request request = new Request.Builder()
                .url(ObsDevice.serverUrl + "/indexes-server/api/v1/index/auth")
                .build();
    
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The listener is called on OkHttp's background thread, so UI work inside it has
                // to be posted to the main thread.
                listener.onFail();
            }
        
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result;
                result = response.body().string();
                OBS_AUTH auth = ObsJsonParser.parseAuth(result);
                if (auth!=null) {
                    if (obsClient == null) {
                        obsClient = new ObsClient(auth.accesskey, auth.secretkey, auth.endpoint);
                        OBS_endPoint = auth.endpoint;
                        OBS_bucket = auth.bucket;
                        listener.onSuccess();
                    }else{
                        listener.onSuccess();
                    }
                } else {
                    listener.onFail();
                }
            }
        
        });
    }

}
