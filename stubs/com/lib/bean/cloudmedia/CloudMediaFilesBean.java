// Stand-in for the vendor SDK's cloud-record list (the SDK and its cloud can't be had here).
package com.lib.bean.cloudmedia;

import com.lib.sdk.entity.H264_DVR_FILE_DATA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A day's records in cloud storage. No cloud is here, so the list holds what a caller puts in it. */
public class CloudMediaFilesBean {
    public final Calendar day;
    public List<CloudMediaFileInfoBean> fileList = new ArrayList<>();

    public CloudMediaFilesBean(Calendar day) {
        this.day = day;
    }

    public List<H264_DVR_FILE_DATA> cloudMediaInfoToH264FileData() {
        List<H264_DVR_FILE_DATA> files = new ArrayList<>();
        for (CloudMediaFileInfoBean info : fileList) {
            H264_DVR_FILE_DATA file = new H264_DVR_FILE_DATA();
            set(file.st_3_beginTime, info.startTime);
            set(file.st_4_endTime, info.endTime);
            files.add(file);
        }
        return files;
    }

    private static void set(H264_DVR_FILE_DATA.SDK_SYSTEM_TIME t, long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000L);
        t.st_0_year = c.get(Calendar.YEAR);
        t.st_1_month = c.get(Calendar.MONTH) + 1;
        t.st_2_day = c.get(Calendar.DATE);
        t.st_4_hour = c.get(Calendar.HOUR_OF_DAY);
        t.st_5_minute = c.get(Calendar.MINUTE);
        t.st_6_second = c.get(Calendar.SECOND);
    }
}
