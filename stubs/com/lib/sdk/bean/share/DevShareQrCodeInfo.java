// Stand-in for the vendor SDK's device-share QR content (the SDK itself can't be had here).
package com.lib.sdk.bean.share;

import org.json.JSONObject;

/** What a device-share QR code carries: device, its owner and login, and the time it was made. */
public class DevShareQrCodeInfo {
    private final JSONObject json;

    /** Reads the JSON that the sharer wrote: devId, devType, userId, loginName, pwd, shareTimes, permissions. */
    public DevShareQrCodeInfo(JSONObject json) {
        this.json = json;
    }

    public String getDevId() {
        return json.optString("devId");
    }

    public String getUserId() {
        return json.optString("userId");
    }

    public String getLoginName() {
        return json.optString("loginName");
    }

    public String getPwd() {
        return json.optString("pwd");
    }

    public int getDevType() {
        return json.optInt("devType");
    }

    public String getPermissions() {
        return json.optString("permissions");
    }

    /** Seconds since 1970 when the code was made. */
    public long getShareTimes() {
        return json.optLong("shareTimes");
    }
}
