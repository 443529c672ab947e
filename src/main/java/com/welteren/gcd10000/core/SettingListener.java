/*
 * Turns device replies, which arrive through the ISettingListener callbacks as JSON strings or raw
 * byte buffers, into Android ordered broadcasts. Each broadcast's action names the reply type, and
 * its extras carry the parsed fields plus, in most cases, the device id. All handlers share the
 * static mcontext captured by getInstance, so that call must come before any callback arrives.
 * Nearly every handler follows one path: parse the payload, copy selected keys into a fresh Intent
 * with optString (absent keys become empty strings), then hand it to the private sendBroadcast
 * helper, which stamps the serialNo. A payload that fails to parse as JSON is only logged and
 * produces no broadcast. Snapshot replies are also decoded or written as image files under the
 * app's external files directory, with appType choosing the folder.
 */
package com.welteren.gcd10000.core;

import app.base.common.util.check.HeaderChecker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.entity.EmailVO;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the static fields below, instances keep no state: every callback builds its own
 * Intent, so concurrent callbacks share only mcontext and appType.
 */
public class SettingListener implements ISettingListener {

    /**
     * Log tag used by most catch blocks; a few handlers print stack traces instead or log under
     * their own tags.
     */
    public static final String TAG = "SettingListener";
    /**
     * 截图图片的格式
     */
    private static final String IMAGE_TYPE = ".jpg";
    /**
     * 格式化时间
     */
    private static final String SNAPSHOT_TIME_FORMAT = "yyyy_MM_dd_HH_mm_ss";

    /**
     * The sole instance, created lazily by getInstance and never reset afterwards.
     */
    private static SettingListener manager = null;
    /**
     * Context captured on the first getInstance call only. Every broadcast, preference read and
     * file path in this class goes through it, so while it is still null any handler that reaches
     * sendBroadcast throws a NullPointerException, which the JSONException handlers do not catch.
     */
    public static Context mcontext;

    /**
     * Chooses the screenshot folder in getScreenShotByHttp and getScreenShotName: 0 selects
     * p2pviewcam, any other value selects P6SLite. It is public and mutable, so it must already
     * hold the intended value when those methods run.
     */
    public static int appType = 0;

    /**
     * Both the null check and the creation run while holding the class lock, so only one instance
     * is ever made. The Context passed on later calls is ignored, which means the first caller
     * fixes the Context used for all broadcasts and file paths.
     */
    public static SettingListener getInstance(Context context) {
        synchronized (SettingListener.class) {
            if (manager == null) {
                synchronized (SettingListener.class) {
                    mcontext = context;
                    manager = new SettingListener();
                }
            }
            return manager;
        }

    }


    /**
     * Broadcasts the V1 authentication reply. The auth field becomes the result extra, and
     * DeviceShared and AutoBind are forwarded as the strings the device sent.
     */
    @Override
    public void retAuth(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject object = new JSONObject(in_strResult);
            // optString yields an empty string, never null, when a key is missing, so receivers of
            // this broadcast get "" for any absent field.
            String strAuthResult = object.optString("auth");

            //设备是否可以被共享
            String deviceShared = object.optString("DeviceShared");
            //设备是否需要自动绑定
            String autoBind = object.optString("AutoBind");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUTH");
            intent.putExtra("DID", in_strDID);
            intent.putExtra("result", strAuthResult);
            intent.putExtra("DeviceShared", deviceShared);
            intent.putExtra("AutoBind", autoBind);
            // The serialNo passed here is copied into the intent by sendBroadcast, so it reaches
            // receivers as the serialNo extra.
            sendBroadcast(mcontext, intent, serialNo);
            LogUtil.error("WifiAdd", "Core V1鉴权发送广播 cmdId: " + serialNo + ", result: " + strAuthResult);
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Same flow as retAuth for the V2 reply. AutoBind is not read; ScodeFailed and Token are added
     * instead, all as strings that are empty when absent.
     */
    @Override
    public void retAuthV2(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject object = new JSONObject(in_strResult);
            String strAuthResult = object.optString("auth");

            //设备是否可以被共享
            String deviceShared = object.optString("DeviceShared");
            String scodeFailed = object.optString("ScodeFailed");
            String token = object.optString("Token");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUTHV2");
            intent.putExtra("DID", in_strDID);
            intent.putExtra("result", strAuthResult);
            intent.putExtra("DeviceShared", deviceShared);
            intent.putExtra("ScodeFailed", scodeFailed);
            intent.putExtra("Token", token);
            sendBroadcast(mcontext, intent, serialNo);
            LogUtil.error("WifiAdd", "Core V2鉴权发送广播 cmdId: " + serialNo + ", result: " + strAuthResult);
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Forwards only the reply's result field. A malformed payload is printed and dropped, so
     * receivers waiting for this action hear nothing in that case.
     */
    @Override
    public void retMsgNotify(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            String errorCode = mRetJson.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MSG_NOTIFY");
            intent.putExtra("DID", in_strDID);
            intent.putExtra("result", errorCode);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void retModifyPwd(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            String strAuthResult = mRetJson.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MODIFY_PWD");
            intent.putExtra("DID", in_strDID);
            intent.putExtra("result", strAuthResult);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Identical in shape to retModifyPwd. Only the action string differs, so receivers tell the
     * two password replies apart by action alone.
     */
    @Override
    public void retModifyPwdByToken(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            String strAuthResult = mRetJson.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MODIFY_PWD_BY_TOKEN");
            intent.putExtra("DID", in_strDID);
            intent.putExtra("result", strAuthResult);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies a fixed set of known keys only when the device actually sent them. For an absent
     * field the receiver therefore finds no extra at all (getStringExtra returns null) rather than
     * an empty string. The whole reply is also attached under json, so fields not in the list
     * still reach receivers.
     */
    @Override
    public void retDeviceInfo(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_DEVICEINFO");

            // Keys not matched below are ignored by this loop; comparison is exact and
            // case-sensitive.
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("model".equals(next)){
                    intent.putExtra("model", mRetJson.optString("model"));
                }else if("verdor".equals(next)){
                    intent.putExtra("verdor", mRetJson.optString("verdor"));
                }else if("serial_no".equals(next)){
                    intent.putExtra("serial_no", mRetJson.optString("serial_no"));
                }else if("channel".equals(next)){
                    intent.putExtra("channel", mRetJson.optString("channel"));
                }else if("version".equals(next)){
                    intent.putExtra("version", mRetJson.optString("version"));
                }else if("limit".equals(next)){
                    intent.putExtra("limit", mRetJson.optString("limit"));
                }else if("dev_type".equals(next)){
                    intent.putExtra("dev_type", mRetJson.optString("dev_type"));
                }

            }
            // Added after the loop so the raw reply always travels with the broadcast, even when
            // none of the listed keys was present.
            intent.putExtra("json", mRetJson.toString());
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Capability flags follow the same present-only rule as retDeviceInfo. Unlike there, no json
     * extra carries the full reply, so a capability key not listed here never reaches receivers.
     */
    @Override
    public void retDeviceCap(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_DEVICECAP");
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("sd".equals(next)){
                    intent.putExtra("sd", mRetJson.optString("sd"));
                }else if("hdd".equals(next)){
                    intent.putExtra("hdd", mRetJson.optString("hdd"));
                }else if("wifi".equals(next)){
                    intent.putExtra("wifi", mRetJson.optString("wifi"));
                }else if("other".equals(next)){
                    intent.putExtra("other", mRetJson.optString("other"));
                }else if("audio".equals(next)){
                    intent.putExtra("audio", mRetJson.optString("audio"));
                }else if("two_way_audio".equals(next)){
                    intent.putExtra("two_way_audio", mRetJson.optString("two_way_audio"));
                }else if("ptz".equals(next)){
                    intent.putExtra("ptz", mRetJson.optString("ptz"));
                }else if("alarmin".equals(next)){
                    intent.putExtra("alarmin", mRetJson.optString("alarmin"));
                }else if("alarmout".equals(next)){
                    intent.putExtra("alarmout", mRetJson.optString("alarmout"));
                }else if("support_mask_for_realstream".equals(next)){
                    intent.putExtra("support_mask_for_realstream", mRetJson.optString("support_mask_for_realstream"));
                }else if("support_alarm_push".equals(next)){
                    intent.putExtra("support_alarm_push", mRetJson.optString("support_alarm_push"));
                }
            }
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The outcome may arrive under either result or open stream; both are written to the same
     * result extra. If both keys are present, the one the key iterator yields last overwrites the
     * other. channel is copied only when present.
     */
    @Override
    public void retOpenStream(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_OPENSTREAM");
            intent.putExtra("DID", in_strDID);
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", mRetJson.optString("channel"));
                }
                if("result".equals(next)){
                    intent.putExtra("result", mRetJson.optString("result"));
                }
                if("open stream".equals(next)){
                    intent.putExtra("result", mRetJson.optString("open stream"));
                }
            }
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors retOpenStream, with close stream as the alternative outcome key. The same
     * last-key-wins rule applies to the result extra.
     */
    @Override
    public void retCloseStream(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_CLOSESTREAM");
            intent.putExtra("DID", in_strDID);
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", mRetJson.optString("channel"));
                }
                if("close stream".equals(next)){
                    intent.putExtra("result", mRetJson.optString("close stream"));
                }
                if("result".equals(next)){
                    intent.putExtra("result", mRetJson.optString("result"));
                }
            }
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio start reply: open audio and result both feed the result extra, and the later key in
     * iteration order wins.
     */
    @Override
    public void retAudioStart(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUDIOSTART");
            intent.putExtra("DID", in_strDID);
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", mRetJson.optString("channel"));
                }
                if("open audio".equals(next)){
                    intent.putExtra("result", mRetJson.optString("open audio"));
                }
                if("result".equals(next)){
                    intent.putExtra("result", mRetJson.optString("result"));
                }
            }
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio stop reply, shaped like retAudioStart, with close audio as the alternative outcome
     * key.
     */
    @Override
    public void retAudioStop(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject mRetJson = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUDIOSTOP");
            intent.putExtra("DID", in_strDID);
            Iterator it = mRetJson.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", mRetJson.optString("channel"));
                }
                if("close audio".equals(next)){
                    intent.putExtra("result", mRetJson.optString("close audio"));
                }
                if("result".equals(next)){
                    intent.putExtra("result", mRetJson.optString("result"));
                }

            }

            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On an ok result, builds a Calendar from the reply's separate numeric fields and sends it; on
     * any other result, the time extra is null. The device id is sent twice, under deviceId and
     * under DID.
     */
    @Override
    public void retGetDeviceTime(String deviceId, String in_strResult, short serialNo) {

        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
            String result = json.optString("result");
            intent.putExtra("deviceId", deviceId);
            Calendar time = null;
            // On the ok path every field read below must hold a decimal integer. Integer.parseInt
            // throws NumberFormatException on an empty or non-numeric string, and that exception
            // is not caught by the JSONException handler.
            if ("ok".equals(result)) {
                time = Calendar.getInstance();

                String year = json.optString("year");
                String month = json.optString("month");
                String day = json.optString("day");
                String hour = json.optString("hour");
                String minute = json.optString("minute");
                String second = json.optString("second");
                String tz_offset = json.optString("tz_offset");
                // Calendar months are zero-based, hence month - 1: a device month of 3 becomes
                // index 2, which Calendar treats as March.
                time.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));

                // tz_offset 单位为秒
                TimeZone zone = time.getTimeZone();
                // The offset is multiplied by 1000 because setRawOffset takes milliseconds. For
                // example, 28800 becomes 28,800,000 ms, an eight-hour offset.
                zone.setRawOffset(Integer.parseInt(tz_offset) * 1000);
                time.setTimeZone(zone);
            }
            intent.putExtra("result", result);
            // Calendar is Serializable, so it goes through putExtra(String, Serializable);
            // receivers read null here when result was not ok.
            intent.putExtra("time", time);
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Acknowledgement of a time change: only result and DID are forwarded.
     */
    @Override
    public void retSetDeviceTime(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Always sends result, DID and channel. The ImageQualityVO and the nested video.quality string
     * are added only when result is ok.
     */
    @Override
    public void retGetDeviceQuality(String deviceId, String in_strResult, short serialNo) {

        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
            String result = json.optString("result");
            String channel = json.optString("channel");
            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            intent.putExtra("channel", channel);

            if ("ok".equals(result)) {
                // The object is built from the entire reply text, so FieldUtils.convertBeanByJson
                // sees result and channel as well as the quality fields.
                ImageQualityVO quality = FieldUtils.convertBeanByJson(ImageQualityVO.class, json.toString());
                intent.putExtra("imageQuality", quality);

                // Any exception here is swallowed, for example when the video object is missing
                // and video is null. The broadcast still goes out, just without the quality extra.
                try {
                    JSONObject video = json.optJSONObject("video");
                    String qualityValue = video.optString("quality");
                    intent.putExtra("quality", qualityValue);
                } catch (Exception e) {
                }
            }
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

    }

    /**
     * channel is forwarded only when the reply contains it. result is always forwarded and is
     * empty when absent.
     */
    @Override
    public void retSetDeviceQuality(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", deviceId);
            Iterator it = json.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", json.optString("channel"));
                }
            }

            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Status push with no serial number, so sendBroadcast gets 0. The status extra is reduced to
     * two values: 0 becomes 1 and every other code becomes 2. The named cases below give the same
     * 2 as default.
     */
    @Override
    public void vRetGetDeviceStatus(String deviceId, int status) {
        int tmp;
        boolean conn = true;
        // 小于 -6000 表示连接失败，还原出原始状态码
        if (status < -6000) {
            // Example: -6011 becomes -11 with conn false. The test is strict, so -6000 itself is
            // left unchanged and conn stays true.
            status = status + 6000;
            conn = false;
        }
        // tmp keeps the code after the offset is removed and before it is collapsed to 1 or 2, so
        // the precise code is still available through the tmp extra.
        tmp = status;
        switch (status) {
            case 0:
                status = 1;
                break;
            case -3:
                status = 2;
                break;
            case -11:
                status = 2;
                break;
            case -12:
                status = 2;
                break;
            case -5000:
                status = 2;
                break;
            default:
                status = 2;
                break;
        }
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        intent.putExtra("status", status);
        intent.putExtra("conn", conn);
        intent.putExtra("tmp", tmp);
        intent.putExtra("DID", deviceId);
        sendBroadcast(mcontext, intent, (short) 0);
    }

    @Override
    public void vRetGetWakeupStatus(String deviceId, int status) {

    }

    /**
     * Forwards the integer offline reason unchanged under offline, with serialNo 0 because the
     * callback has none.
     */
    @Override
    public void vRetGetDeviceServerOffline(String deviceId, int offlineReason) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.GET_DEVICES_SERVER_OFFLINE");
        intent.putExtra("offline", offlineReason);
        intent.putExtra("DID", deviceId);
        sendBroadcast(mcontext, intent, (short) 0);
    }

    /**
     * Maps the server status onto the same 1/2 scheme as vRetGetDeviceStatus, except that -6 and
     * -3 pass through untouched. Examples: 0 gives 1, 5 gives 2, -3 stays -3.
     */
    @Override
    public void vRetGetDeviceServerStatus(String deviceId, int status) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.GET_DEVICES_SERVER_STATE");
        // -6 和 -3 原样发送
        if (status != -6 && status != -3) {
            if (status == 0) {
                status = 1;
            } else {
                status = 2;
            }
        }
        intent.putExtra("status", status);
        intent.putExtra("DID", deviceId);
        sendBroadcast(mcontext, intent, (short) 0);
    }

    /**
     * Renames the device's snake_case keys to camelCase extras, for example ptz_support to
     * ptzSupport and max_preset_cnt to maxPresetCnt. All values stay strings. The broadcast
     * carries no DID extra.
     */
    @Override
    public void retPTZCap(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_CAP");
            String result = json.optString("result");
            String ptz_support = json.optString("ptz_support");
            String home_support = json.optString("home_support");
            String max_preset_cnt = json.optString("max_preset_cnt");
            String max_track_cnt = json.optString("max_track_cnt");
            String max_cruise_cnt = json.optString("max_cruise_cnt");
            intent.putExtra("result", result);
            intent.putExtra("ptzSupport", ptz_support);
            intent.putExtra("homeSupport", home_support);
            intent.putExtra("maxPresetCnt", max_preset_cnt);
            intent.putExtra("maxTrackCnt", max_track_cnt);
            intent.putExtra("maxCruiseCnt", max_cruise_cnt);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Plain PTZ reply: result is always sent, and channel only when the device included it.
     */
    @Override
    public void retPTZNormal(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
            intent.putExtra("result", json.optString("result"));
            Iterator it = json.keys();
            while (it.hasNext()) {
                String next = (String) it.next();
                if("channel".equals(next)){
                    intent.putExtra("channel", json.optString("channel"));
                }
            }
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Preset and track replies forward only result; serialNo is their only request-specific extra.
     */
    @Override
    public void retPTZPreset(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_PRESET");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPTZTrack(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_TRACK");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Unlike retPTZNormal, channel is put unconditionally here, as an empty string when absent.
     */
    @Override
    public void retPTZCruise(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * query_result is forwarded unparsed under queryResult as a plain string; receivers interpret
     * its contents themselves.
     */
    @Override
    public void retGetRecordInfoByMonth(String deviceId, String in_strResult, short serialNo) {

        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", deviceId);
            intent.putExtra("queryResult", json.optString("query_result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Parses one day's recordings, sorts them by start time and broadcasts them as an ArrayList of
     * RecordListVO. An empty list is still sent when count is missing or not positive.
     */
    @Override
    public void retGetRecordinfoByDay(String deviceId, String in_strResult, short serialNo) {
        try {
            //json数据开始位置
            int index = in_strResult.indexOf("{");
            // Anything before the first brace is dropped. If there is no brace at all, indexOf
            // returns -1, and substring throws StringIndexOutOfBoundsException, which leaves the
            // method because only JSONException is caught.
            String json_str = in_strResult.substring(index, in_strResult.length());
            JSONObject json = new JSONObject(json_str);

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
            String count = json.optString("count");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("count", count);

            // Created before the count check so that the no-record path can still send a non-null,
            // empty list. A count that is not a number makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();
            // 如果没有录像，直接发送广播
            if (TextUtils.isEmpty(count) || Integer.parseInt(count) <= 0) {
                intent.putExtra("recordList", recordList);
                sendBroadcast(mcontext, intent, serialNo);
                return;
            }
            // With a positive count, the reply must contain record_list; optJSONArray returns null
            // for a missing key, and lists.length() would then throw. The loop runs over the array
            // length, not over count, so a mismatch between the two neither drops nor pads
            // entries.
            JSONArray lists = json.optJSONArray("record_list");
            int length = lists.length();
            for (int i = 0; i < length; i++) {
                JSONObject record = lists.optJSONObject(i);
                RecordListVO vo = FieldUtils.convertBeanByJson(RecordListVO.class, record.toString());
                recordList.add(vo);
            }

            // 将录像数据从小到大进行排序
            if (!recordList.isEmpty() && recordList.size() > 1) {
                // Sorts ascending by convert(start_time). For example, start times 12:30:05 and
                // 09:15:00 become 123005 and 91500, so the second record moves first. Equal keys
                // compare as 0, and Collections.sort is stable, so such records keep the device's
                // order.
                Collections.sort(recordList, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String ls = lhs.getStart_time();
                        String rs = rhs.getStart_time();
                        long longLs = convert(ls);
                        long longRs = convert(rs);
                        if (longLs < longRs) {
                            return -1;
                        } else if (longLs > longRs) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
            intent.putExtra("recordList", recordList);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    /**
     * Same parsing and sorting as the broadcast version, but the outcome goes only to callback,
     * which must not be null. onSuccess receives the sorted list whenever result is ok, even if
     * the list is empty. Any other result string goes to onFail, and a JSON parse failure reports
     * "-1".
     */
    @Override
    public void retGetRecordinfoByDay(final String deviceId, String in_strResult, DevRetCallback.GetRecordInfoByDayListener callback) {
        try {
            //json数据开始位置
            int index = in_strResult.indexOf("{");
            String json_str = in_strResult.substring(index, in_strResult.length());
            JSONObject json = new JSONObject(json_str);

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
            String count = json.optString("count");
            String resultRet = json.optString("result");
            intent.putExtra("result", resultRet);
            intent.putExtra("count", count);

            // Declared outside the branches so that both the empty path and the filled path hand
            // the same list to onSuccess.
            final ArrayList<RecordListVO> recordList = new ArrayList<RecordListVO>();
            if (TextUtils.isEmpty(count) || Integer.parseInt(count) <= 0) {
                intent.putExtra("recordList", recordList);
            }else {
                JSONArray lists = json.optJSONArray("record_list");
                int length = lists.length();
                for (int i = 0; i < length; i++) {
                    JSONObject record = lists.optJSONObject(i);
                    RecordListVO vo = FieldUtils.convertBeanByJson(RecordListVO.class, record.toString());
                    recordList.add(vo);
                }

                // 将录像数据从小到大进行排序
                if (!recordList.isEmpty() && recordList.size() > 1) {
                    Collections.sort(recordList, new Comparator<RecordListVO>() {
                        @Override
                        public int compare(RecordListVO lhs, RecordListVO rhs) {
                            String ls = lhs.getStart_time();
                            String rs = rhs.getStart_time();
                            long longLs = convert(ls);
                            long longRs = convert(rs);
                            if (longLs < longRs) {
                                return -1;
                            } else if (longLs > longRs) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
                intent.putExtra("recordList", recordList);
            }

            if ("ok".equals(resultRet)) {
                callback.onSuccess(recordList);
            } else {
                callback.onFail(resultRet);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
            callback.onFail("-1");
        }
    }


    /**
     * Makes a start-time string sortable as a number by deleting spaces and colons and parsing the
     * remainder as a long. The numeric order matches time order only when every start_time uses
     * the same zero-padded layout. Any non-digit left over, or a null input, makes this throw, and
     * the exception propagates out of the sort.
     */
    private long convert(String dateStr) {
        String replace = dateStr.replace(" ", "").replace(":", "");
        return Long.parseLong(replace);
    }

    /**
     * The playback replies from here to retPlaybackCtl forward only result and attach neither DID
     * nor channel; serialNo is their only request-specific extra.
     */
    @Override
    public void retPlaybackStart(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_START");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackSpeed(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackManageChannel(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackSeek(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackClose(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    @Override
    public void retPlaybackInsert(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_INSERT");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackRemove(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_REMOVE");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retPlaybackCtl(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CTL");
            intent.putExtra("result", json.optString("result"));
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * One callback carries either a JSON reply or a binary snapshot frame. The bytes are first
     * read as UTF-8 text, and a leading brace selects the JSON path; otherwise snapshot parses the
     * binary header and may save an image. DID is added and the broadcast is sent on both paths,
     * even when snapshot returned early without setting result.
     */
    @Override
    public void retSnapshot(String deviceId, byte[] in_strResult, short serialNo) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SNAPSHOT");
            // Decoding arbitrary binary as UTF-8 does not throw: malformed sequences become
            // replacement characters, so only the first character matters for the test below.
            String value = new String(in_strResult, 0, in_strResult.length, "utf-8");
            if (value.startsWith("{")) {
                JSONObject json = new JSONObject(value);
                String json_str = json.optString("result");
                intent.putExtra("result", json_str);
            } else {
                snapshot(deviceId, in_strResult, intent);
            }

            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (Exception e) {
            // Reached by a malformed JSON reply, in which case no broadcast is sent; snapshot
            // catches its own failures and returns normally.
            e.printStackTrace();
        }
    }


    /**
     * Reads a fixed binary header: result in bytes 0-1, channel in bytes 2-3, the snapshot type in
     * bytes 6-7 and the payload size in bytes 12-15, with the payload starting at byte 48. Each
     * field is copied into a scratch array and converted with PublicFunction.getLong. Result and
     * channel extras are set at the end unless an early return or an exception skips them.
     */
    private void snapshot(String deviceId, byte[] in_strResult, Intent intent) {
        try {
            // This two-byte scratch array is reused for each short field; every arraycopy fully
            // overwrites the previous value.
            byte[] dstByte = new byte[2];
            //result
            System.arraycopy(in_strResult, 0, dstByte, 0, 2);
            int result = PublicFunction.getLong(dstByte, 0, dstByte.length - 1);

            //channel
            System.arraycopy(in_strResult, 2, dstByte, 0, 2);
            int channel = PublicFunction.getLong(dstByte, 0, dstByte.length - 1);

            // Bytes 4-5 and 8-11 of the header are not read.
            System.arraycopy(in_strResult, 6, dstByte, 0, 2);
            int snapshotType = PublicFunction.getLong(dstByte, 0, dstByte.length - 1);

            // The payload size spans four bytes, hence a separate scratch array.
            byte[] dstByte4 = new byte[4];

            //snapshot data size
            System.arraycopy(in_strResult, 12, dstByte4, 0, 4);
            int snapshot_datasize = PublicFunction.getLong(dstByte4, 0, dstByte4.length - 1);

            // Only type 2 reaches the decoder and the file save; any other type goes straight to
            // the result and channel extras.
            if (snapshotType == 2) {
                // Rejects a size that is negative or would read past the buffer. With a
                // 10,048-byte reply the payload may be at most 10,000 bytes, because it starts at
                // offset 48.
                if (snapshot_datasize < 0 || snapshot_datasize > in_strResult.length - 48) {
                    return;
                }
                byte[] dstByte_data = new byte[snapshot_datasize];
                System.arraycopy(in_strResult, 48, dstByte_data, 0, snapshot_datasize);
                int[] frameInfo = new int[4];
                // The decode target holds 1920 * 1080 * 2 = 4,147,200 bytes, one 1920x1080 frame
                // at two bytes per pixel, matching the RGB_565 bitmap built below.
                // FfmpegIF.DecodingNew fills it and writes into frameInfo, whose first two entries
                // are then used as width and height.
                byte[] in_pRawData = new byte[1920 * 1080 * 2];
                int decoderRet = FfmpegIF.DecodingNew(in_pRawData, dstByte_data, dstByte_data.length, frameInfo);
                // A negative decoder return ends the method with neither an image nor the result
                // and channel extras.
                if (decoderRet < 0) {
                    return;
                }
                // The product is computed as a long so that corrupt dimensions cannot overflow int
                // and pass the check. A 1280x720 frame needs 1,843,200 bytes and passes; anything
                // above 4,147,200 bytes is dropped.
                if (frameInfo[0] <= 0 || frameInfo[1] <= 0
                        || (long) frameInfo[0] * frameInfo[1] * 2 > in_pRawData.length) {
                    return;
                }

                // copyPixelsFromBuffer needs width * height * 2 bytes for an RGB_565 bitmap, so
                // exactly that many leading bytes of the decode buffer are copied.
                byte[] bmpData = new byte[frameInfo[0] * frameInfo[1] * 2];
                System.arraycopy(in_pRawData, 0, bmpData, 0, bmpData.length);
                Bitmap bmpLast = Bitmap.createBitmap(frameInfo[0], frameInfo[1], Bitmap.Config.RGB_565);

                ByteBuffer b = ByteBuffer.wrap(bmpData);
                bmpLast.copyPixelsFromBuffer(b);
                b.rewind();


                // Images are grouped by the USER_ID preference: unless HeaderChecker.isEmpty
                // rejects it, the value becomes an extra path segment under SCREENSHOT_DIR.
                // Otherwise the files go directly into SCREENSHOT_DIR.
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mcontext);
                String user_id = sp.getString("USER_ID", "");
                if(!HeaderChecker.isEmpty(user_id)){
                    user_id = "/" + user_id;
                }
                // The folder is created before saving. The file name is deviceId_channel.jpg, so
                // it depends only on device and channel and has no timestamp.
                // getExternalFilesDir(null) can return null when storage is unavailable; the
                // resulting exception is caught below.
                PublicFunction.createPath(mcontext.getExternalFilesDir(null).getAbsolutePath() + ConstantsCore.SCREENSHOT_DIR + user_id + "/");
                PublicFunction.saveImageToGallery(mcontext, bmpLast,  mcontext.getExternalFilesDir(null).getAbsolutePath() + ConstantsCore.SCREENSHOT_DIR + user_id + "/", deviceId + "_" + channel + IMAGE_TYPE);

            }
            // Set for every snapshot type, so frames that are not type 2 still report their result
            // and channel, both as decimal strings.
            intent.putExtra("result", String.valueOf(result));

            intent.putExtra("channel", String.valueOf(channel));


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike the other playback replies, this one also attaches DID.
     */
    @Override
    public void retPlaybackPause(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * A non-ok result is sent immediately with plain Context.sendBroadcast, so that reply is
     * unordered and carries no serialNo extra. An ok result goes through the ordered helper
     * together with channel, the switch and stream settings and the schedule map.
     */
    @Override
    public void retGetRecordSchedule(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
            String result = json.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            if (!"ok".equals(result)) {
                mcontext.sendBroadcast(intent);
                return;
            }
            intent.putExtra("channel", json.optString("channel"));

            // switch and streamformat are copied only when present. streamtype is skipped in the
            // loop because it is added unconditionally right after, as an empty string when
            // absent.
            Iterator it = json.keys();
            while (it.hasNext()) {
                String next = it.next().toString();
                if("switch".equals(next)){
                    intent.putExtra("switch", json.optString(next));
                }else if("streamformat".equals(next)){
                    intent.putExtra("streamformat", json.optString(next));
                }else if("streamtype".equals(next)){
                    continue;
                }
            }

            intent.putExtra("streamtype", json.optString("streamtype"));
            // On the ok path the reply must contain a schedule array. A missing one leaves array
            // null, and the NullPointerException from array.length() is not caught.
            JSONArray array = json.optJSONArray("schedule");
            HashMap<Integer, String> scheduleMap = new HashMap<Integer, String>();

            int length = array.length();


            for (int i = 0; i < length; i++) {
                JSONObject schedule = array.optJSONObject(i);
                String time = schedule.optString("time");
                String day = schedule.optString("day");
                // Entries are keyed by day parsed as an int, so two entries for the same day keep
                // only the later time string. A non-numeric day throws NumberFormatException.
                scheduleMap.put(Integer.parseInt(day), time);
            }
            // HashMap is Serializable, so the map travels through putExtra(String, Serializable).
            intent.putExtra("schedule", scheduleMap);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Schedule-save acknowledgement: result and channel are always put, empty when absent.
     */
    @Override
    public void retSetRecordSchedule(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Uses the same early, unordered broadcast for a non-ok result as retGetRecordSchedule. On ok,
     * channel and mode are forwarded, and the four hour and minute fields are joined into
     * startTime and endTime strings.
     */
    @Override
    public void retGetIRcutSetting(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
            String result = json.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            if (!"ok".equals(result)) {
                mcontext.sendBroadcast(intent);
                return;
            }
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("mode", json.optString("mode"));
            String start_hour = json.optString("start_hour");
            String start_min = json.optString("start_min");
            String stop_hour = json.optString("stop_hour");
            String stop_min = json.optString("stop_min");
            // Joined without padding: start_hour 7 and start_min 5 give 7:5, not 07:05. An absent
            // field leaves its side empty, so a reply with no start fields gives just ":".
            StringBuffer startTime = new StringBuffer();
            startTime.append(start_hour);
            startTime.append(":");
            startTime.append(start_min);

            StringBuffer endTime = new StringBuffer();
            endTime.append(stop_hour);
            endTime.append(":");
            endTime.append(stop_min);

            intent.putExtra("startTime", startTime.toString());
            intent.putExtra("endTime", endTime.toString());
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retSetIRcutSetting(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Non-ok replies take the early unordered path. On ok, the SD card fields are forwarded as the
     * device's raw strings with no unit conversion.
     */
    @Override
    public void retGetSDcardInfo(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
            String result = json.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            if (!"ok".equals(result)) {
                mcontext.sendBroadcast(intent);
                return;
            }
            intent.putExtra("sdcard_token", json.optString("sdcard_token"));
            intent.putExtra("sdcard_name", json.optString("sdcard_name"));
            intent.putExtra("total", json.optString("total"));
            intent.putExtra("available", json.optString("available"));
            intent.putExtra("status", json.optString("status"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retFormatSDcard(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The formatting progress is forwarded unparsed under process, alongside result and DID.
     */
    @Override
    public void retGetSDcardFormattingProcess(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("process", json.optString("process"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The result extra is taken from the device's error field, not from result.
     */
    @Override
    public void retTooManyClient(String deviceId, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
            intent.putExtra("result",  json.optString("error"));
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void retGetFirewareDescList(String in_strDID, String in_strResult, short serialNo) {
    }

    @Override
    public void startUpgrade(String in_strDID, String in_strResult, short serialNo) {

    }

    @Override
    public void stopUpgrade(String in_strDID, String in_strResult, short serialNo) {

    }

    @Override
    public void getUpgradeStatus(String in_strDID, String in_strResult, short serialNo) {
    }

    //恢复出厂设置
    @Override
    public void resumeFactory(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The start-talk, speak and stop-talk replies share this shape and differ only in action:
     * result and DID are forwarded.
     */
    @Override
    public void startTalk(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_START_TALK");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void speak(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SPEAK");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void stopTalk(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_STOP_TALK");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * mode is forwarded as the raw string the device sent, together with result and channel.
     */
    @Override
    public void getMirrorMode(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("mode", json.optString("mode"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setMirrorMode(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
            intent.putExtra("result", json.optString("result"));
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Needs both an email object and an action object in the reply; optJSONObject returns null for
     * a missing one, and the following optString call throws a NullPointerException that is not
     * caught. No result extra is added for this action.
     */
    @Override
    public void getEmailSetting(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");

            JSONObject email_object = json.optJSONObject("email");
            String enable = email_object.optString("enable");
            String host = email_object.optString("host");
            String port = email_object.optString("port");
            String auth_enable = email_object.optString("auth_enable");
            String security = email_object.optString("security");
            String sender_addr = email_object.optString("sender_addr");
            String sender_psw = email_object.optString("sender_psw");
            String receiver_1 = email_object.optString("receiver_1");
            String receiver_2 = email_object.optString("receiver_2");
            String receiver_3 = email_object.optString("receiver_3");

            JSONObject action_object = json.optJSONObject("action");
            String attach_snapshot = action_object.optString("attach_snapshot");
            String interval = action_object.optString("interval");

            // EmailVO arguments are positional: the ten email fields in the order read above,
            // followed by attach_snapshot and interval.
            EmailVO emailVO = new EmailVO(enable, host, port, auth_enable, security, sender_addr, sender_psw, receiver_1, receiver_2, receiver_3, attach_snapshot, interval);
            intent.putExtra("email", emailVO);

            intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setEmailSetting(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_EMAIL_SETTING");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void enterAPMode(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Reports the network card settings as a list of NetworkVO. A non-ok result is sent early
     * through the unordered Context.sendBroadcast, with DID but no serialNo.
     */
    @Override
    public void getNetcfg(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_NETCFG");

            // Unlike most handlers, result defaults to ok when the key is missing, because it is
            // overwritten only if the iterator yields that key; optString alone would have given
            // an empty string.
            String result = "ok";
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String next = it.next();
                if ("result".equals(next)) {
                    result = json.optString("result");
                }
            }
            intent.putExtra("result", result);
            if (!"ok".equals(result)) {
                intent.putExtra("DID", in_strDID);
                mcontext.sendBroadcast(intent);
                return;
            }
            // On the ok path the netcard array must be present. Null entries inside it are
            // skipped, so the list can be shorter than the array.
            JSONArray array = json.optJSONArray("netcard");

            ArrayList<NetworkVO> networkList = new ArrayList<NetworkVO>();
            int length = array.length();
            for (int i = 0; i < length; i++) {

                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                        String type = object.optString("type");
                        String dhcp = object.optString("dhcp");
                        String ip = object.optString("ip");
                        String netmask = object.optString("netmask");
                        String gw = object.optString("gw");
                        String mac = object.optString("mac");
                        String dns1 = object.optString("dns1");
                        String dns2 = object.optString("dns2");
                    // NetworkVO arguments are positional: type, dhcp, ip, netmask, gw, mac, dns1,
                    // dns2.
                    NetworkVO networkVO = new NetworkVO(type, dhcp, ip, netmask, gw, mac, dns1, dns2);
                    networkList.add(networkVO);
                }
            }
            intent.putExtra("network", networkList);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setNetcfg(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_NETCFG");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void message(String in_strDID, String in_strResult, short serialNo) {
    }

    @Override
    public void messageEx(String in_strDID, String in_strResult, short serialNo) {

    }

    /**
     * Forwards result, mac, ssid and random exactly as received, with ssid as plain text.
     */
    @Override
    public void getWifiInfo(String in_strDID, String in_strResult, short serialNo) {

        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String mac = json.optString("mac");
            String random = json.optString("random");
            String ssid = json.optString("ssid");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }


    }

    /**
     * Echoes the same four fields as getWifiInfo; ssid here is the plain string, unlike in
     * setWifiInfoV2.
     */
    @Override
    public void setWifiInfo(String in_strDID, String in_strResult, short serialNo) {

        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String mac = json.optString("mac");
            String ssid = json.optString("ssid");
            String random = json.optString("random");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Same fields as setWifiInfo, except that ssid arrives Base64-encoded and is decoded to UTF-8
     * text before broadcasting.
     */
    @Override
    public void setWifiInfoV2(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String mac = json.optString("mac");
            String ssid = "";
            try {
                // ssid 为 Base64 编码
                String ssid_base64 = json.optString("ssid");
                // Any decode failure is swallowed, including the IllegalArgumentException that
                // Base64.decode throws on invalid input, and ssid then stays the empty string. A
                // missing ssid key decodes to an empty string as well.
                ssid = new String(Base64.decode(ssid_base64, Base64.DEFAULT), "UTF-8");
            } catch (Exception e2) {
            }

            String random = json.optString("random");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_WIFI_INFO_V2");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Builds the list of access points from ap_list. The reply must contain that array with object
     * entries, since neither the array nor its elements are null-checked.
     */
    @Override
    public void getAPList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            JSONArray array = json.optJSONArray("ap_list");

            ArrayList<APListVO> apList = new ArrayList<APListVO>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                String ssid = object.optString("ssid");
                String signal = object.optString("signal");
                // Entries with an empty ssid are dropped; signal is kept as the raw string, even
                // when empty.
                if (!TextUtils.isEmpty(ssid)) {
                    APListVO apVO = new APListVO(ssid, signal);
                    apList.add(apVO);
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_AP_LIST");
            intent.putExtra("result",result);
            intent.putExtra("DID",in_strDID);
            intent.putExtra("apList",apList);
            sendBroadcast(mcontext,intent,serialNo);

        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void remoteReboot(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
            intent.putExtra("result",result);
            intent.putExtra("DID",in_strDID);
            sendBroadcast(mcontext,intent,serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Renames netcard_type to netcardType and AP_mode to apMode; the values stay raw strings.
     */
    @Override
    public void getNetcardInfo(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String netcard_type = json.optString("netcard_type");
            String ap_mode = json.optString("AP_mode");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
            intent.putExtra("result", result);
            intent.putExtra("netcardType", netcard_type);
            intent.putExtra("apMode", ap_mode);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * sensitivity is forwarded as the device's raw string, together with result and channel.
     */
    @Override
    public void getMotion(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");
            String sensitivity = json.optString("sensitivity");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_MOTION");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("sensitivity", sensitivity);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setMotion(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_MOTION");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Copies all thirteen rule fields regardless of result, so on a failed reply they arrive as
     * empty strings.
     */
    @Override
    public void getDST(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DST");

            intent.putExtra("begin_month",json.optString("begin_month"));
            intent.putExtra("begin_week",json.optString("begin_week"));
            intent.putExtra("begin_week_day",json.optString("begin_week_day"));
            intent.putExtra("begin_hour",json.optString("begin_hour"));
            intent.putExtra("begin_minute",json.optString("begin_minute"));
            intent.putExtra("begin_second",json.optString("begin_second"));
            intent.putExtra("end_month",json.optString("end_month"));
            intent.putExtra("end_week",json.optString("end_week"));
            intent.putExtra("end_week_day",json.optString("end_week_day"));
            intent.putExtra("end_hour",json.optString("end_hour"));
            intent.putExtra("end_minute",json.optString("end_minute"));
            intent.putExtra("end_second",json.optString("end_second"));
            intent.putExtra("adjust_minutes",json.optString("adjust_minutes"));

            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setDST(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DST");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * All OSD fields, including coordinates, are forwarded as strings whatever the result, so a
     * failed reply yields empty values.
     */
    @Override
    public void getOSD(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_OSD");
            intent.putExtra("osd_name_show",json.optString("osd_name_show"));
            intent.putExtra("osd_name_text",json.optString("osd_name_text"));
            intent.putExtra("osd_name_x",json.optString("osd_name_x"));
            intent.putExtra("osd_name_y",json.optString("osd_name_y"));
            intent.putExtra("osd_time_show",json.optString("osd_time_show"));
            intent.putExtra("osd_time_x",json.optString("osd_time_x"));
            intent.putExtra("osd_time_y",json.optString("osd_time_y"));
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setOSD(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_OSD");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The video settings come from the nested video object and are added only when
     * HeaderChecker.isEmpty does not reject it. which_stream, result and channel are always sent.
     */
    @Override
    public void getCodecCfg(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");
            String which_stream = json.optString("which_stream");


            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_CODEC_CFG");
            JSONObject object = json.optJSONObject("video");
            if (!HeaderChecker.isEmpty(object)) {
                intent.putExtra("codec",object.optString("codec"));
                intent.putExtra("only_video", object.optString("only_video"));
                intent.putExtra("resolution",object.optString("resolution"));
                intent.putExtra("fps",object.optString("fps"));

                intent.putExtra("bitrate_type",object.optString("bitrate_type"));
                intent.putExtra("picture_quality_when_vbr",object.optString("picture_quality_when_vbr"));
                intent.putExtra("bitrate_when_cbr",object.optString("bitrate_when_cbr"));
            }
            intent.putExtra("which_stream", which_stream);
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setCodecCfg(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String channel = json.optString("channel");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_CODEC_CFG");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void getVencPrompt(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
            String swit = json.optString("switch");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
            intent.putExtra("result", result);
            intent.putExtra("switch",swit);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setVencPrompt(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_VENC_PROMPT");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Version and update flags are forwarded as raw strings; no comparison of versions happens
     * here.
     */
    @Override
    public void getDeviceVersion(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.GET_DEVICE_VERSION");
            intent.putExtra("result", result);
            intent.putExtra("isSTAmode", json.optString("isSTAmode"));
            intent.putExtra("boardVersion", json.optString("boardVersion"));
            intent.putExtra("serverVersion",json.optString("serverVersion"));
            intent.putExtra("isUpdate", json.optString("isUpdate"));
            intent.putExtra("random",json.optString("random"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setDeviceUpdate(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_DEVICE_UPDATE");
            String result = json.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Light state: switch and channel are forwarded raw, whatever the result.
     */
    @Override
    public void getLight(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.GET_LIGHT");
            intent.putExtra("result", result);
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("switch",json.optString("switch"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setLight(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);

            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_LIGHT");
            intent.putExtra("channel", json.optString("channel"));
            intent.putExtra("result",json.optString("result"));
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Each list entry becomes a ChannalInfo whose channel number is its 1-based position in the
     * array, not the ch value the device sent: the third entry gets "3". Every entry is built with
     * the literal disabled as its last constructor argument, and the five extra fields are set
     * afterwards. Unlike getChanelStatusList, this method does not skip null array entries.
     */
    @Override
    public void getChannelList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            List<ChannalInfo> channelList = new ArrayList<ChannalInfo>();

            JSONArray jsonArray = json.optJSONArray("list");
            int jsonArrayLength = jsonArray.length();

            for(int i=0;i<jsonArrayLength;i++){
                JSONObject mJsonObject = jsonArray.optJSONObject(i);
                String uid = mJsonObject.optString("uid");
                String ip = mJsonObject.optString("ipc_address");
                String ch = mJsonObject.optString("ch");
                String port = mJsonObject.optString("port");
                String username = mJsonObject.optString("username");
                String password = mJsonObject.optString("password");
                String proto = mJsonObject.optString("proto");

                // nvr add
                String nvrDevType = mJsonObject.optString("DevType");
                String nvrSoftwareVersion = mJsonObject.optString("SoftwareVersion");
                String nvrTutkEnable = mJsonObject.optString("TutkEnable");
                String nvrTutkStatus = mJsonObject.optString("TutkStatus");
                String nvrSubnetMask = mJsonObject.optString("SubnetMask");


                // String.valueOf(i+1) turns the zero-based index into the 1-based channel string,
                // so index 0 gives "1".
                ChannalInfo channalInfo = new ChannalInfo((String.valueOf(i+1))/*当前通道号*/,
                        uid,
                        ip,
                        ch,
                        port,
                        username,
                        password,
                        proto,
                        "disabled");
                channalInfo.setDevType(nvrDevType);
                channalInfo.setSoftwareVersion(nvrSoftwareVersion);
                channalInfo.setTutkEnable(nvrTutkEnable);
                channalInfo.setTutkStatus(nvrTutkStatus);
                channalInfo.setSubnetMask(nvrSubnetMask);
                channelList.add(channalInfo);

            }

            Intent intent = new Intent();
            // The cast is needed because putExtra has no List overload; the ArrayList behind the
            // variable is Serializable.
            intent.putExtra("list",(Serializable) channelList);
            intent.putExtra("result",result);
            intent.putExtra("DID", in_strDID);
            intent.setAction("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST");

            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void setChannelList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");


            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
            intent.putExtra("result", result);
            intent.putExtra("DID", in_strDID);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    /**
     * Pairs each ch with its status string. list must be present, since jsonArray is not
     * null-checked.
     */
    @Override
    public void getChanelStatusList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            List<ChannelStatus> channelStatusList = new ArrayList<ChannelStatus>();

            JSONArray jsonArray = json.optJSONArray("list");
            int jsonArrayLength = jsonArray.length();

            for(int i=0;i<jsonArrayLength;i++){
                JSONObject mJsonObject = jsonArray.optJSONObject(i);
                // Null entries are logged and skipped, so positions in the result list can differ
                // from array indices.
                if(mJsonObject!=null){
                    String ch = mJsonObject.optString("ch");
                    String status = mJsonObject.optString("status");

                    ChannelStatus channelStatus = new ChannelStatus(ch,status);
                    channelStatusList.add(channelStatus);

                }else{
                    Log.e("Test_getChannelStatus2"," "+i+"is  null");
                }

            }

            Intent intent = new Intent();
            intent.putExtra("list",(Serializable) channelStatusList);
            intent.putExtra("DID", in_strDID);
            intent.setAction("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST");
            sendBroadcast(mcontext, intent, serialNo);

        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void getDetectedDeviceList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    /**
     * Notification without a device or payload, sent with serialNo 0.
     */
    @Override
    public void retLocalPlaybackFinish() {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH");
        sendBroadcast(mcontext, intent, (short) 0);
    }

    /**
     * Passes the whole reply text under all as well as the parsed result, so receivers can read
     * fields not extracted here.
     */
    @Override
    public void retEventSub(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.putExtra("all", in_strResult);
            intent.putExtra("result",result);
            intent.putExtra("DID", in_strDID);
            intent.setAction("com.welteren.gcd10000.RET_EVENT_SUB");
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    /**
     * Same shape as retEventSub: the raw reply goes under all, beside result and DID.
     */
    @Override
    public void retEventUnSub(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.putExtra("all", in_strResult);
            intent.putExtra("result",result);
            intent.putExtra("DID", in_strDID);
            intent.setAction("com.welteren.gcd10000.RET_EVENT_UNSUB");
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Same shape again; the stream list itself is left unparsed inside the all extra.
     */
    @Override
    public void retClientStreamList(String in_strDID, String in_strResult, short serialNo) {
        try {
            JSONObject json = new JSONObject(in_strResult);
            String result = json.optString("result");

            Intent intent = new Intent();
            intent.putExtra("all", in_strResult);
            intent.putExtra("result",result);
            intent.putExtra("DID", in_strDID);
            intent.setAction("com.welteren.gcd10000.CLIENT_STREAM_LIST");
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }


    /**
     * Does no parsing: result is always ok, the raw response goes under http, and the device id
     * uses the deviceId key rather than DID.
     */
    @Override
    public void getSetConfigByHttp(String deviceId, String in_strResult, short serialNo){
        Intent intent = new Intent();
        intent.putExtra("result","ok");
        intent.putExtra("deviceId",deviceId);
        intent.putExtra("http", in_strResult);
        intent.setAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        sendBroadcast(mcontext, intent, serialNo);
    }

    /**
     * task_id and file_size are forwarded as strings. The reply is also logged in full under a
     * separate tag before parsing.
     */
    @Override
    public void retStartDownload(String deviceId, String in_strResult, short serialNo) {
        Log.e("test_fileDownload","retStartDownload  "+deviceId+"  "+in_strResult+"  ");

        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.START_DOWNLOAD");
            String result = json.optString("result");
            String task_id = json.optString("task_id");
            String file_size = json.optString("file_size");

            intent.putExtra("result", result);
            intent.putExtra("task_id", task_id);
            intent.putExtra("file_size", file_size);
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e2) {
            Log.e(TAG, e2.toString(), e2);
        }

    }

    /**
     * Only result is taken from the reply; the payload itself is logged, not forwarded.
     */
    @Override
    public void retDownload(String deviceId, String in_prdData, short serialNo) {
        Log.e("test_fileDownload","retDownload  "+deviceId+"  "+in_prdData+"  ");
        try {
            JSONObject json = new JSONObject(in_prdData);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.DOWNLOAD");
            String result = json.optString("result");

            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e2) {
            Log.e(TAG, e2.toString(), e2);
        }

    }

    /**
     * Stop acknowledgement: result and DID only.
     */
    @Override
    public void retStopDownload(String deviceId, String in_strResult, short serialNo) {
        Log.e("test_fileDownload","retStopDownload  "+deviceId+"  "+in_strResult+"  ");
        try {
            JSONObject json = new JSONObject(in_strResult);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.STOP_DOWNLOAD");
            String result = json.optString("result");

            intent.putExtra("result", result);
            intent.putExtra("DID", deviceId);
            sendBroadcast(mcontext, intent, serialNo);
        } catch (JSONException e2) {
            Log.e(TAG, e2.toString(), e2);
        }

    }

    /**
     * Notification without a device or payload, sent with serialNo 0.
     */
    @Override
    public void retRemoteImageDownloadFinish() {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH");
        sendBroadcast(mcontext, intent, (short) 0);
    }
    /**
     * 保存设备发送的截图，并删除该设备之前的截图
     *
     * @param  deviceId   设备的DeviceID
     * @param   in_prdData  截图数据
     * @param  offset 数据起始位置
     * @param  imageLength 图片数据长度
     * @param  serialNo   序列号
     */
    @Override
    public  void getScreenShotByHttp(String deviceId, byte[] in_prdData, int offset, int imageLength,short serialNo){
            // Both branches run the same steps and differ only in folder:
            // p2pviewcam/screenshotByDevice for appType 0 and P6SLite/screenshotByDevice
            // otherwise. This is the same choice getScreenShotName makes, so deletion and writing
            // target one folder.
            if (appType == 0) {
                  //删除相同DID的截图文件
                       String[] allsFiles = (new File((mcontext).getExternalFilesDir(null).getAbsolutePath()+"/p2pviewcam/"+"screenshotByDevice/")).list();
                       // list() returns null while the folder does not exist yet, for example
                       // before the first screenshot. Deletion is then skipped, and
                       // getScreenShotName creates the folder.
                       if(allsFiles!=null){
                            for (String fileName : allsFiles) {
                                // Matching is by prefix and stops at the first hit, so only one
                                // old file is removed. For deviceId ABC, a file belonging to
                                // device ABCD would also match.
                                if(fileName.startsWith(deviceId)){
                                      deleteImageByPath((mcontext).getExternalFilesDir(null).getAbsolutePath()+"/p2pviewcam/"+"screenshotByDevice/"+fileName);
                                  break;
                               }
                        }
                 }
                  BufferedOutputStream bufferedOutputStream = null;
                   try {
             //保存指定目录
                           bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(getScreenShotName(mcontext,(deviceId)),false));
                            // Writes bytes offset through offset + imageLength - 1 of in_prdData.
                            // The file name carries a timestamp to the second and append is false,
                            // so a second screenshot within the same second overwrites the first.
                            // A range beyond the array throws IndexOutOfBoundsException, which the
                            // IOException handlers do not catch.
                            bufferedOutputStream.write(in_prdData,offset,imageLength);
                           bufferedOutputStream.flush();
                        } catch (FileNotFoundException e) {
                  e.printStackTrace();
                        } catch (IOException e){
                        e.printStackTrace();
                   } finally {
                       // Closing runs even when writing failed; a failed close is only printed.
                       if (bufferedOutputStream != null) {
                           try {
                               bufferedOutputStream.close();
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                        }
                    }
                  //接口回调
                  Intent intent = new Intent();
                 // Sent whether or not the write succeeded. It carries only DID; the saved file's
                 // path is not included.
                 intent.setAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
               intent.putExtra("DID",deviceId);
              sendBroadcast(mcontext, intent, serialNo);
           } else {
                  // p6 lite
                  String[] allsFiles = (new File((mcontext).getExternalFilesDir(null).getAbsolutePath()+"/P6SLite/"+"screenshotByDevice/")).list();
                 if(allsFiles!=null){
                       for (String fileName : allsFiles) {
                            if(fileName.startsWith(deviceId)){
                                    deleteImageByPath((mcontext).getExternalFilesDir(null).getAbsolutePath()+"/P6SLite/"+"screenshotByDevice/"+fileName);
                                  break;
                             }
                      }
                 }
                  BufferedOutputStream bufferedOutputStream = null;
                   try {
                       //保存指定目录
                      bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(getScreenShotName(mcontext,(deviceId)),false));
                       bufferedOutputStream.write(in_prdData,offset,imageLength);
                      bufferedOutputStream.flush();
                   } catch (FileNotFoundException e) {
                       e.printStackTrace();
                    } catch (IOException e){
                        e.printStackTrace();
                  } finally {
                       if (bufferedOutputStream != null) {
                           try {
                               bufferedOutputStream.close();
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                   }
                   }
                  //接口回调
                   Intent intent = new Intent();
                   intent.setAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
                  intent.putExtra("DID",deviceId);
                  sendBroadcast(mcontext, intent, serialNo);
            }
     }
    /**
     *功能说明：目录不存在时创建目录
     * 入参： 目录
     * 返回参数：该目录的绝对路径
     */
    private static final String getParentPath(String path) {
        File parentDir = new File(path);
        // mkdirs also creates missing parent folders. The absolute path is returned whether or not
        // creation succeeded.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return parentDir.getAbsolutePath();
    }
    /**
     *功能说明：创建截图文件名称
     *入参： Context
     *deviceId
     *返回参数：截图文件的完整路径和名称
     */
    private static String getScreenShotName(Context context, String deviceId) {
        // The parent folder is resolved through getParentPath, which also creates it, so callers
        // can open the returned file path directly.
        String parentPath;
        if (appType == 0) {
            parentPath = getParentPath(context.getExternalFilesDir(null).getAbsolutePath()+"/p2pviewcam/"+"screenshotByDevice/");
        } else {
            parentPath = getParentPath(context.getExternalFilesDir(null).getAbsolutePath()+"/P6SLite/"+"screenshotByDevice/");
        }
        // File normalises away the trailing slash of the parent path, hence the explicit
        // separator. For device ABC the name is ABC_snapshot followed by the SNAPSHOT_TIME_FORMAT
        // timestamp and .jpg.
        String fileName = parentPath + "/" + deviceId +"_snapshot"+ snapshotTimestamp()+IMAGE_TYPE;
        return fileName;
    }
    /**
     *功能说明：格式化当前时间，精确到秒
     *返回参数：当前时间字符串
     */
    private static final String snapshotTimestamp() {
        // A new formatter on every call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(SNAPSHOT_TIME_FORMAT,
                Locale.ENGLISH);
        String time = format.format(new Date());
        return time;
    }
    /**
     * The boolean from delete is not checked; a file that cannot be removed stays in place next to
     * the new screenshot.
     */
    private static final void deleteImageByPath(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Every broadcast passed to this helper carries serialNo as a short extra; callbacks without a
     * serial number pass 0. sendOrderedBroadcast with a null permission delivers to matching
     * receivers one at a time in priority order, and any receiver may abort further delivery.
     */
    private static void sendBroadcast(Context context, Intent intent, short serialNo) {
        intent.putExtra("serialNo", serialNo);
        context.sendOrderedBroadcast(intent, null);
    }

}
