// Stand-in for the vendor SDK's record-search struct (the SDK itself can't be had here).
package com.lib.sdk.struct;

/** What a record search asks for: channel, stream type and a time span. */
public class H264_DVR_FINDINFO {
    public int st_0_nChannelN0;
    public int st_6_StreamType;
    public SDK_TIME st_2_startTime = new SDK_TIME();
    public SDK_TIME st_3_endTime = new SDK_TIME();

    public static class SDK_TIME {
        public int st_0_dwYear, st_1_dwMonth, st_2_dwDay, st_3_dwHour, st_4_dwMinute, st_5_dwSecond;
    }
}
