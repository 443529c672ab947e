// Stand-in for the vendor SDK's record-file struct (the SDK itself can't be had here).
package com.lib.sdk.entity;

import java.util.Calendar;

/** A record file on a device: channel, stream and begin and end times. */
public class H264_DVR_FILE_DATA {
    public int st_0_ch;
    public int st_6_StreamType;
    public SDK_SYSTEM_TIME st_3_beginTime = new SDK_SYSTEM_TIME();
    public SDK_SYSTEM_TIME st_4_endTime = new SDK_SYSTEM_TIME();

    /** The begin time in seconds of its day (the playback screen seeks by it). */
    public long getLongStartTime() {
        SDK_SYSTEM_TIME t = st_3_beginTime;
        return t.st_4_hour * 3600 + t.st_5_minute * 60 + t.st_6_second;
    }

    /** A file of a channel and stream from start to end, in seconds since 1970. */
    public static H264_DVR_FILE_DATA of(int channel, int stream, long start, long end) {
        H264_DVR_FILE_DATA file = new H264_DVR_FILE_DATA();
        file.st_0_ch = channel;
        file.st_6_StreamType = stream;
        set(file.st_3_beginTime, start);
        set(file.st_4_endTime, end);
        return file;
    }

    private static void set(SDK_SYSTEM_TIME t, long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000L);
        t.st_0_year = c.get(Calendar.YEAR);
        t.st_1_month = c.get(Calendar.MONTH) + 1;
        t.st_2_day = c.get(Calendar.DATE);
        t.st_4_hour = c.get(Calendar.HOUR_OF_DAY);
        t.st_5_minute = c.get(Calendar.MINUTE);
        t.st_6_second = c.get(Calendar.SECOND);
    }

    public static class SDK_SYSTEM_TIME {
        public int st_0_year, st_1_month, st_2_day, st_4_hour, st_5_minute, st_6_second;
    }
}
