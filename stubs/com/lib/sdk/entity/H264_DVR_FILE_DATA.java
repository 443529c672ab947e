// Stand-in for the vendor SDK's record-file struct (the SDK itself can't be had here).
package com.lib.sdk.entity;

import com.lib.FunSDK;

/** A record file on a device: channel, stream and begin and end times. */
public class H264_DVR_FILE_DATA {
    public int st_0_ch;
    public int st_6_StreamType;
    public SDK_SYSTEM_TIME st_3_beginTime = new SDK_SYSTEM_TIME();
    public SDK_SYSTEM_TIME st_4_endTime = new SDK_SYSTEM_TIME();

    /** The begin time in seconds since 1970. */
    public long getLongStartTime() {
        SDK_SYSTEM_TIME t = st_3_beginTime;
        return FunSDK.ToTimeType(new int[]{t.st_0_year, t.st_1_month, t.st_2_day, t.st_4_hour, t.st_5_minute, t.st_6_second});
    }

    public static class SDK_SYSTEM_TIME {
        public int st_0_year, st_1_month, st_2_day, st_3_wday, st_4_hour, st_5_minute, st_6_second;
    }
}
